/*
 * Adds one untyped primary-key value to the form show parameters. BillLayoutScheme copies it when
 * it builds a parameter for another layout.
 */
package kd.bos.base;

import kd.bos.form.FormShowParameter;

/**
 * 打开基础资料（或单据）界面的参数：在表单参数之上带数据主键
 */
public class BaseShowParameter extends FormShowParameter {
	private Object pkId;

	public Object getPkId() {
		return this.pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}
}
