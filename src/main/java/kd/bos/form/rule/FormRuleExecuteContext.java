/*
 * Holds the view that form rule actions act on; the reference is fixed at construction.
 */
package kd.bos.form.rule;

import kd.bos.form.IFormView;

/**
 * 表单规则的执行上下文：规则动作通过视图修改界面
 */
public class FormRuleExecuteContext {

	private final IFormView view;

	public FormRuleExecuteContext(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}
}
