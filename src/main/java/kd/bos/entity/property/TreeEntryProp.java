/*
 * Tree entry property plus a check used when dragging rows. isHasSameParentNode reads each row's
 * "pid" through parentId. It requires all dragged rows, and the target row when one is given, to
 * share one parent.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.TreeEntryType;

/**
 * 树形分录：行以 "pid" 指向父行主键。
 */
public class TreeEntryProp extends EntryProp {

	public TreeEntryProp(String name, TreeEntryType itemType) {
		super(name, itemType);
	}

	/**
	 * 拖动的行与目标行是否在同一父节点下：各行的 "pid" 相同；目标行为 -1（移到最前）时只比较拖动的行。
	 *
	 * @param entryEntity 分录行
	 * @param rowIndexs   拖动的行号
	 * @param toIndex     目标行号，-1 为最前
	 */
	public static boolean isHasSameParentNode(DynamicObjectCollection entryEntity, int[] rowIndexs, int toIndex) {
		if (entryEntity == null || rowIndexs == null || rowIndexs.length == 0) {
			return false;
		}
		// The first dragged row's parent is the reference value that every other row and the
		// target must equal.
		String pid = parentId(entryEntity, rowIndexs[0]);
		for (int row : rowIndexs) {
			// Out-of-range dragged rows return false rather than being skipped.
			if (row < 0 || row >= entryEntity.size() || !pid.equals(parentId(entryEntity, row))) {
				return false;
			}
		}
		if (toIndex >= 0) {
			// A target outside the collection returns false instead of throwing.
			return toIndex < entryEntity.size() && pid.equals(parentId(entryEntity, toIndex));
		}
		// A negative toIndex, such as -1 for the front, skips the target comparison entirely.
		return true;
	}

	private static String parentId(DynamicObjectCollection rows, int index) {
		DynamicObject row = rows.get(index);
		Object pid = row.containsProperty("pid") ? row.get("pid") : null;
		// Rows without a "pid" property, or with a null one, count as parent "0", so two such rows
		// are treated as siblings.
		return pid == null ? "0" : pid.toString();
	}
}
