/*
 * Amount field that adds one designer property, voucherEditor, to the decimal field it extends;
 * the flag is exposed as a simple property attribute.
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.script.annotations.KSObject;

/**
 * 金额字段，按币别格式化
 */
@KSObject
public class AmountEdit extends DecimalEdit {
	/**
	 * False by default, so amounts show in the normal style until it is set.
	 */
	private boolean voucherEditor;

	/** 凭证式金额显示：不使用千分位 */
	@SimplePropertyAttribute
	public boolean isVoucherEditor() {
		return this.voucherEditor;
	}

	public void setVoucherEditor(boolean voucherEditor) {
		this.voucherEditor = voucherEditor;
	}
}
