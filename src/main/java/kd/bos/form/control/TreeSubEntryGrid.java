/*
 * Tree sub-entry grid that reuses the tree column layout, built once and cached.
 */
package kd.bos.form.control;

import java.util.Map;

/**
 * 树形子单据体表格
 */
public class TreeSubEntryGrid extends SubEntryGrid {

	@Override
	public Map<String, Integer> getDataIndex() {
		if (dataIndex == null) {
			dataIndex = TreeEntryGrid.buildTreeDataIndex(this);
		}
		return dataIndex;
	}
}
