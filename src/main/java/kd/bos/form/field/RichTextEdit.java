/*
 * Rich text field editor that decodes client-posted values with KDEncodeUtil before the normal
 * field postback, and can ask the client to focus a given row.
 */
package kd.bos.form.field;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.utils.KDEncodeUtil;

@KSObject
public class RichTextEdit extends FieldEdit{
    @Override
    public void postBack(Object value, int rowIndex, int parentRowIndex) {
        // Null or empty posts are stored as an empty string; only non-empty values are decoded.
        String newValue = "";
        if(StringUtils.isNotEmpty((String)value)){
            newValue = KDEncodeUtil.kdDecoding(value.toString());
        }
        super.postBack(newValue, rowIndex, parentRowIndex);
    }

    @KSMethod
    public void setFocus(int rowIndex){
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.invokeControlMethod(this.getKey(), "setFocus", rowIndex);
    }
}
