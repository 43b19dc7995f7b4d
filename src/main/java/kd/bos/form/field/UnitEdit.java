package kd.bos.form.field;

import kd.bos.script.annotations.KSObject;

/**
 * 计量单位字段：物料变化时其行格式（单位精度）随之刷新
 */
@KSObject
public class UnitEdit extends BasedataEdit {
}
