package kd.bos.form;

/**
 * 打开移动端表单的参数
 */
public class MobileFormShowParameter extends FormShowParameter {
}
