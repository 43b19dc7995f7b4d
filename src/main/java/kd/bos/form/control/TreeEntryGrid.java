/*
 * Tree entry grid whose column index places an extra isGroupNode column after pid, built once and
 * cached in dataIndex.
 */
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.field.FieldEdit;

/**
 * 树形单据体表格：行数据在 pid 之后多一列 isGroupNode
 */
public class TreeEntryGrid extends EntryGrid {

	@Override
	public Map<String, Integer> getDataIndex() {
		// Built on the first call only; later control changes are not reflected.
		if (dataIndex == null) {
			dataIndex = buildTreeDataIndex(this);
		}
		return dataIndex;
	}

	/**
	 * 列序：rk, seq, id, pid, isGroupNode, 各非平铺字段与操作列, l, s, vi, cprop
	 */
	static Map<String, Integer> buildTreeDataIndex(EntryGrid grid) {
		Map<String, Integer> index = new HashMap<>();
		index.put("rk", 0);
		index.put("seq", 1);
		index.put("id", 2);
		index.put("pid", 3);
		index.put("isGroupNode", 4);
		// Field columns start at 5 and flat fields are skipped. For example, non-flat fields a and
		// b give a=5 and b=6, then l=7, s=8, vi=9 and cprop=10.
		int i = 5;
		for (Control ctl : grid.getControls()) {
			if ((ctl instanceof FieldEdit && !((FieldEdit) ctl).isFlatField()) || ctl instanceof OperationColumn) {
				index.put(ctl.getKey(), i++);
			}
		}
		index.put("l", i);
		index.put("s", i + 1);
		index.put("vi", i + 2);
		index.put("cprop", i + 3);
		return index;
	}
}
