package kd.bos.form;

/**
 * 移动端界面
 */
public interface IMobileView extends IFormView {
}
