/*
 * Groups an entity's operations by type, reading the operation list from entity metadata and
 * mapping each type to its operation keys in list order.
 */
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

public class OperateUtils {

  public static Map<String, List<String>>  getAllOperate(String entityId){
    Map<String, List<String>>  operateTypes = new HashMap<>();

    List<Map<String, Object>> allOperates = EntityMetadataCache.getDataEntityOperate(entityId);
    for (Map<String, Object> operate : allOperates){
      String operateType = (String)operate.get("type");
      String operateKey = (String)operate.get("key");
      // Creates the list the first time a type appears, so each type maps to one shared list.
      List<String> operates = operateTypes.computeIfAbsent(operateType,k->new ArrayList<>());
      operates.add(operateKey);
    }
    return operateTypes;
  }
}
