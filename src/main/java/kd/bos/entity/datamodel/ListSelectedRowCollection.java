/*
 * List of selected rows carrying a clear flag, with a helper that pulls out each row's bill key.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/**
 * 列表选中行集合；clearFlag 表示用户选择了清空
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

	private static final long serialVersionUID = 1L;

	private boolean clearFlag;

	public boolean isClearFlag() {
		return clearFlag;
	}

	public void setClearFlag(boolean clearFlag) {
		this.clearFlag = clearFlag;
	}

	/** 选中行的单据主键，按选中顺序 */
	public Object[] getPrimaryKeyValues() {
		// The array length equals size(), so an empty selection gives an empty array, and repeated
		// keys are kept.
		Object[] pks = new Object[size()];
		for (int i = 0; i < pks.length; i++) {
			pks[i] = get(i).getPrimaryKeyValue();
		}
		return pks;
	}
}
