package kd.bos.form.mcontrol.mobtable.tablecolumn;

/**
 * 金额列：行数据另带其币别字段的数据
 */
public class AmountMobTableColumn extends MobTableColumn {
}
