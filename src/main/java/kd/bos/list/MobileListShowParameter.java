/*
 * Adds a must-input flag for mobile selection to the list parameters; it is false by default.
 */
package kd.bos.list;

/**
 * 移动端列表界面的参数
 */
public class MobileListShowParameter extends ListShowParameter {
	private boolean mustInput;

	/** 必录时选择界面不提供清空 */
	public boolean isMustInput() {
		return this.mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}
}
