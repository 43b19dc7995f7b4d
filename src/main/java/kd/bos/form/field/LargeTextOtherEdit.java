package kd.bos.form.field;

import kd.bos.script.annotations.KSObject;

/**
 * 大文本字段：全文保存在“字段标识_tag”属性中，字段本身只存摘要
 */
@KSObject
public class LargeTextOtherEdit extends FieldEdit {
}
