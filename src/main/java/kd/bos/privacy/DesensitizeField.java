/*
 * Mutable holder that pairs an entity number and field name, given at construction, with optional
 * per-record context (id, operation type, dynamic object) filled in afterwards through setters.
 */
package kd.bos.privacy;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 描述当前脱敏运营中的字段信息
 */
public class DesensitizeField {
    // 业务实体标识
    private String entityNumber;
    // 字段标识
    private String propName;
    // 当前单据的主键标识
    private String localId;
    // 记录当前运营的类型
    private String operateType;
    // 当前单据的动态实体对象
    private DynamicObject dynamicObject;

    public DynamicObject getDynamicObject(){
        return this.dynamicObject;
    }
    public void setDynamicObject(DynamicObject dynamicObject){
        this.dynamicObject = dynamicObject;
    }

    /**
     * Only the two identifiers are set here, so getLocalId, getOperateType and getDynamicObject
     * return null until their setters run.
     */
    public DesensitizeField(String entityNumber, String propName){
        this.entityNumber = entityNumber;
        this.propName = propName;
    }

    public String getEntityNumber(){
        return this.entityNumber;
    }
    public void setEntityNumber(String entityNumber){
        this.entityNumber = entityNumber;
    }
    public String getPropName(){
        return this.propName;
    }
    public void setPropName(String propName){
        this.propName = propName;
    }
    public String getLocalId() {
        return localId;
    }
    public void setLocalId(String localId){
        this.localId = localId;
    }
    public String getOperateType(){
        return this.operateType;
    }

    /**
     * Stores the given string as is, with no check on its value, so null is accepted.
     */
    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }
}
