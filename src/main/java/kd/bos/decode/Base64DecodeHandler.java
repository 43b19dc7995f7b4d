/*
 * Decodes the encoded fields of offline designer metadata maps in place. The decode overloads pull
 * the form, entity and list sections out of the incoming map and pass each one to toDecode.
 * toDecode walks the section's Items list and replaces each encoded string field with its parsed
 * JSON list or map. It then recurses into nested mobile and list metadata. Both decodeContent and
 * the single-string decode call KDEncodeUtil.kdDecoding to do the actual decoding.
 */
package kd.bos.decode;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.ProFormDesigner;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.utils.KDEncodeUtil;

/**
 * base64算法的实现
 *
 */
public class Base64DecodeHandler implements IDecodeHandler {

    private static Log logger = LogFactory.getLog(Base64DecodeHandler.class);

    private static final String ENCODE_HEADER = "kdbase64:";

    /**
     * 离线meta类型模型解析
     *
     * @see IDecodeHandler#decode(Map, FormDesigner)
     */
    @Override
    public void decode(Map<String, Object> value, FormDesigner control) {
        // Each section is optional. A missing key yields null, and that section is then skipped
        // below.
        Map<String, Object> formmeta = (Map<String, Object>) value.get("formmeta");
        Map<String, Object> entitymeta = (Map<String, Object>) value.get("entitymeta");
        Map<String, Object> listmeta = (Map<String, Object>) value.get("listmeta");
        if (formmeta != null) {
            // For ProFormDesigner, the formmeta value is itself a wrapper that holds both formmeta
            // and entitymeta. So entitymeta is taken from inside it and replaces any top-level
            // entitymeta. When formmeta is absent, the top-level entitymeta is still used.
            if (control instanceof ProFormDesigner) {
                entitymeta = (Map<String, Object>) formmeta.get("entitymeta");
                formmeta = (Map<String, Object>) formmeta.get("formmeta");
            }
            this.toDecode(formmeta);
        }
        if (entitymeta != null) {
            this.toDecode(entitymeta);
        }
        if (listmeta != null) {
            // For ProFormDesigner, listmeta is likewise a wrapper, and the actual list form
            // metadata sits under its own formmeta key.
            if (control instanceof ProFormDesigner) {
                listmeta = (Map<String, Object>) listmeta.get("formmeta");
            }
            this.toDecode(listmeta);
        }

    }

    @Override
    public String decode(String value) {

        // Unlike decodeContent, this passes the value straight to kdDecoding without a blank
        // check.
        return KDEncodeUtil.kdDecoding(value);
    }

    @Override
    public void decode(Map<String, Object> value) {
        // Only the entity section is decoded here. A null entitymeta is accepted because toDecode
        // returns at once on null.
        Map<String, Object> entitymeta = (Map<String, Object>) value.get("entitymeta");
        this.toDecode(entitymeta);

    }

    /**
     * Rewrites the maps it is given, so callers see the decoded values in the same objects; every
     * Items entry must therefore be a mutable map.
     */
    private void toDecode(Map<String, Object> metaData) {
        if (metaData == null) {
            return;
        }
        // Only the Items list is walked. A null or empty list ends the call with nothing changed.
        List<Map<String, Object>> metaList = (List<Map<String, Object>>) metaData.get("Items");
        // 对items中的加密字段进行解密
        if (CollectionUtils.isEmpty(metaList)) {
            return;
        }
        for (Map<String, Object> map : metaList) {
            if (map == null) {
                continue;
            }
            Object rules = map.get("Rules");
            // The instanceof String check skips a field that has already been replaced by a parsed
            // list, so decoding the same metadata twice does not decode it again.
            if (rules instanceof String) {
                // 有可能不存在，需要判空
                String decodeStr = decodeContent(rules.toString());
                List<Object> ruleList = (List<Object>) SerializationUtils.fromJsonString(decodeStr, List.class);
                map.put("Rules", ruleList);
            }

            Object clientRules = map.get("ClientRules");
            if (clientRules instanceof String) {
                // 有可能不存在，需要判空
                String decodeStr = decodeContent(clientRules.toString());
                List<Object> ruleList = (List<Object>) SerializationUtils.fromJsonString(decodeStr, List.class);
                map.put("ClientRules", ruleList);
            }
            Object operations = map.get("Operations");
            if (operations instanceof String) {
                // 有可能不存在，需要判空
                String decodeStr = decodeContent(operations.toString());
                List<Object> operationList = (List<Object>) SerializationUtils.fromJsonString(decodeStr, List.class);
                map.put("Operations", operationList);
            }
            // MustInputCondition and Filter decode to JSON objects and are parsed as Map, whereas
            // Rules, ClientRules and Operations decode to JSON arrays and are parsed as List.
            Object mustInputCondition = map.get("MustInputCondition");
            if (mustInputCondition instanceof String) {
                // 有可能不存在，需要判空
                String decodeStr = decodeContent(mustInputCondition.toString());
                Map<String, String> mustInputConditionMap = (Map<String, String>) SerializationUtils
                        .fromJsonString(decodeStr, Map.class);
                map.put("MustInputCondition", mustInputConditionMap);
            }
            Object filter = map.get("Filter");
            if (filter instanceof String) {
                // 有可能不存在，需要判空
                String decodeStr = decodeContent(filter.toString());
                Map<String, Object> filterMap = (Map<String, Object>) SerializationUtils.fromJsonString(decodeStr,
                        Map.class);
                map.put("Filter", filterMap);
            }
            // 递归解密移动端列表元数据
            Map<String, Object> mobListMeta = (Map<String, Object>) map.get("MobListMeta");
            // Nested metadata has the same Items structure, so the same routine applies
            // recursively. Each call returns at once when its key is absent.
            this.toDecode(mobListMeta);
            // 递归解密移动端元数据
            Map<String, Object> mobMeta = (Map<String, Object>) map.get("MobMeta");
            this.toDecode(mobMeta);
            // 递归解密列表元数据
            Map<String, Object> listMeta = (Map<String, Object>) map.get("ListMeta");
            this.toDecode(listMeta);
        }
    }

    private String decodeContent(String content) {
        // Blank input, such as "" or whitespace, is returned unchanged instead of being passed to
        // kdDecoding.
        if (StringUtils.isBlank(content)) {
            return content;
        }
        return KDEncodeUtil.kdDecoding(content);
    }
}
