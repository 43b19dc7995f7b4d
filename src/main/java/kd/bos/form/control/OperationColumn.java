/*
 * Entry grid column that holds operation items and turns them into the cell value sent to the
 * client for each row.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.operatecol.OperationColItem;

/**
 * 分录操作列：每行显示一组操作项
 */
public class OperationColumn extends Container {

	private List<OperationColItem> operationColItems = new ArrayList<>();

	public List<OperationColItem> getOperationColItems() {
		return operationColItems;
	}

	public void setOperationColItems(List<OperationColItem> operationColItems) {
		this.operationColItems = operationColItems;
	}

	/**
	 * 行单元格的值：可见的操作项，每项 {k: 操作标识, v: 名称, l: 锁定}
	 */
	public List<Map<String, Object>> getBindingOperationColItems(List<OperationColItem> items) {
		// Hidden items are left out, so the result can be shorter than the input; for example,
		// three items with one invisible give two maps.
		List<Map<String, Object>> cell = new ArrayList<>(items.size());
		for (OperationColItem item : items) {
			if (!item.isVisible()) {
				continue;
			}
			// Each map carries the operation key, name and lock flag under single-letter keys.
			Map<String, Object> map = new HashMap<>(3);
			map.put("k", item.getOperationKey());
			map.put("v", item.getOperationName());
			map.put("l", item.isLocked());
			cell.add(map);
		}
		return cell;
	}
}
