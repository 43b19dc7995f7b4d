package kd.bos.list;

/**
 * 列表列组配置（组内各列随组冻结）
 */
public interface IListColumnGroupConfig extends IListColumnConfig {
}
