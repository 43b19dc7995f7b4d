/*
 * The same contract for column configuration: field key and freeze setting.
 */
package kd.bos.list;

/**
 * 列表列配置
 */
public interface IListColumnConfig {

	String getListFieldKey();

	void setFixed(boolean fixed);
}
