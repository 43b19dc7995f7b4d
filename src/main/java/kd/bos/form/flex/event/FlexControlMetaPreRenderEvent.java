/*
 * Carries the data of a flex-field render event: the form ID, the flex field key, the base data
 * object and the flex property IDs being drawn, plus a list of control maps that a handler
 * attaches with setItems. The three setters walk that list and change in place each control map
 * whose "id" is in the given key list. They do nothing until items has been set.
 */
package kd.bos.form.flex.event;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 弹性域绘制事件
 **/
public class FlexControlMetaPreRenderEvent extends EventObject {
    private static final long serialVersionUID = 2942546494695690273L;

    String formId;
    String flexFieldKey;
    DynamicObject baseData;
    //绘制的控件内容
    List<Map<String, Object>> items;
    //此次绘制包含的弹性域属性ID
    List<Long> flexPropertyIds;

    public FlexControlMetaPreRenderEvent(Object source, String formId, String flexFieldKey, DynamicObject baseData, List<Long> flexPropertyIds) {
        super(source);
        this.formId = formId;
        this.flexFieldKey = flexFieldKey;
        this.baseData = baseData;
        this.flexPropertyIds = flexPropertyIds;
    }

    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
    }

    public List<Map<String, Object>> getItems() {
        return this.items;
    }

    /**
     * 根据传入的flex字段key过滤控件,设置弹性域字段的隐藏和显示
     */
    public void setVisable(boolean value,List<String> ctlKeys){
        // True writes 0x3F to "vi" and false writes 0; controls whose id is not in ctlKeys keep
        // their value.
        int val = 0;
        if(value){
            val=0x3F;
        }
        if (items == null) {
            return;
        }
        for (Map<String, Object> entry : items) {
            String id = (String)entry.get("id");
            if(ctlKeys.contains(id))
            {
                entry.put("vi",val);
            }
        }
    }

    /**
     * 根据传入的flex字段key过滤控件,设置弹性域字段的只读属性
     */
    public void setEnable(boolean value,List<String> ctlKeys){
        if (items == null) {
            return;
        }
        for (Map<String, Object> entry : items) {
            String id = (String)entry.get("id");
            if(ctlKeys.contains(id))
            {
                // The mapping is the reverse of setVisable: true writes 0 to "l" and false writes
                // 0x3F.
                if(value)
                    entry.put("l",0);
                else
                    entry.put("l",0x3F);
            }
        }
    }

    /**
     * 根据传入的flex字段key过滤控件,设置弹性域字段的必录属性
     */
    public void setMustInput(boolean value,List<String> ctlKeys){
        if (items == null) {
            return;
        }
        for (Map<String, Object> entry : items) {
            String id = (String)entry.get("id");
            if(ctlKeys.contains(id))
            {
                // Each matching control must hold its metadata map under "item"; "mi" is set on
                // that inner map, not on the control map itself.
                Map<String, Object> itemMeta =(Map<String, Object>) entry.get("item");
                itemMeta.put("mi",value);
            }
        }
    }
}
