package kd.bos.form.container;

/**
 * 表单根容器
 */
public class FormRoot extends Container {
}
