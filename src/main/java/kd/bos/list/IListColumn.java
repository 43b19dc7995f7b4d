/*
 * Contract a list column offers: its field key and freezing.
 */
package kd.bos.list;

/**
 * 列表列
 */
public interface IListColumn {

	String getListFieldKey();

	void setFixed(boolean fixed);
}
