package kd.bos.form.control;

/**
 * 专业版表单设计器：回传内容外多包一层（formmeta.formmeta、formmeta.entitymeta、listmeta.formmeta）
 */
public class ProFormDesigner extends FormDesigner {
}
