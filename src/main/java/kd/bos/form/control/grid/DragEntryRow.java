/*
 * Moves one or more selected entry rows to a new position, either in an ordinary entry grid or in
 * a tree entry grid. invokeOperation first checks the request, then asks the data model to move
 * the rows. If the move succeeds, it rebinds the grid and maps the old selection onto the new row
 * order. The remapping relies on getMoveAfterRowKeysList, which rebuilds the order only for the
 * span between the smallest and largest involved index.
 */
package kd.bos.form.control.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeSubEntryGrid;

/**
 * 分录行拖拽移动实现类
 * 
 */
public class DragEntryRow {
	/**
	 * Resource project name passed to every ResManager.loadKDString call for the tip texts.
	 */
	private static final String BOS_FORM_METADATA = "bos-form-metadata";
	// 分录标识
	private String entryKey;
	// 控件标识（可能是普通分录grid，也可能是树形分录treeentrygrid和treesubentrygrid。）
	private String key;

	private IFormView view;
	private IDataModel model;
	private int[] formIndexs;
	// 目标分录行（表格纵向位置的行索引，从0开始，如果传-1表示移动到首行）
	int toIndex;

	public DragEntryRow() {
	}

	/**
	 * Reads the model from the view right away, so view must not be null.
	 */
	public DragEntryRow(String entryKey, String key, IFormView view, int[] formIndexs, int toIndex) {
		this.entryKey = entryKey;
		this.key = key;
		this.view = view;
		this.formIndexs = formIndexs;
		this.toIndex = toIndex;
		this.model = view.getModel();
	}

	public void invokeOperation() {
		if (isAllowDragEntryRow(model, formIndexs, toIndex)) {
			// The move is done by the model; the grid below is refreshed only when it reports
			// success.
			boolean result = model.togetherMoveEntryRow(entryKey,formIndexs, toIndex);

			// 移动后重新选中并绑定数据
			if (result) {
				EntryGrid entryGrid = (EntryGrid)view.getControl(key);
				// The selection is captured before bindData, so the selected rows from before the
				// move are still available for remapping.
				int[] rowIndexs = entryGrid.getEntryState().getSelectedRows();
				entryGrid.bindData(null);
				//恢复选择行
				this.resetSelectRows(entryGrid,rowIndexs);
			}
		}
	}

	/**
	 *校验调整行操作合法性
	 */
	private boolean isAllowDragEntryRow(IDataModel model, int[] formIndexs, int toIndex) {
		// try-with-resources closes the trace span on every return path; locale tags are added
		// only when the span is realtime.
		try (EntityTraceSpan span = EntityTracer.create("DragEntryRow", "isAllowDragEntryRow")) {

			if (span.isRealtime()) {
				span.addLocaleTag("formIndexs", formIndexs);
				span.addLocaleTag("toIndex", toIndex);
			}
			// 如果没有选中任何分录行，不能拖动。
			if (formIndexs.length <= 0) {
				view.showTipNotification(ResManager.loadKDString("请选择要拖拽的分录行。", "DragEntryRow_0", BOS_FORM_METADATA,
						new Object[0]), 3000);
				return false;
			}
			// 如果没有拖放到合适的目标位置，不能拖动
			if (toIndex < -1) {
				// -1 is allowed and means "before the first row"; anything lower is rejected.
				view.showTipNotification(ResManager.loadKDString("请选择要拖拽的目标分录行。", "DragEntryRow_1", BOS_FORM_METADATA,
						new Object[0]), 3000);
				return false;
			}
			// 树形分录拖拽时两边的参数校验
			Control entry = view.getControl(key);
			if (entry instanceof TreeEntryGrid || entry instanceof TreeSubEntryGrid) {
				DynamicObjectCollection entryEntity = model.getEntryEntity(entryKey);
				if (span.isRealtime()) {
					span.addLocaleTag("entryEntity.size", entryEntity == null ? 0 : entryEntity.size());
				}
				// For tree grids, the entry must be non-empty and larger than toIndex and than the
				// first and last entries of formIndexs before the parent check runs.
				if (entryEntity != null && entryEntity.size() > 0 && entryEntity.size() > toIndex && entryEntity.size() > formIndexs[0] && entryEntity.size() > formIndexs[formIndexs.length - 1]) {
					if (!TreeEntryProp.isHasSameParentNode(entryEntity, formIndexs, toIndex)) {
						view.showTipNotification(ResManager.loadKDString("请选择同一父节点的行进行拖拽。", "DragEntryRow_3",
								BOS_FORM_METADATA, new Object[0]), 3000);
						return false;
					}
				} else {
					view.showTipNotification(ResManager.loadKDString("请检查行拖拽参数是否有误。", "DragEntryRow_2",
							BOS_FORM_METADATA, new Object[0]), 3000);
					return false;
				}
			}
			// 分录已排序或过滤时不允许拖拽
			EntryQueryParam queryParam = model.getEntryQueryParam(entryKey);
			// A sorted or filtered entry is rejected, because grid positions would not match model
			// row indexes.
			if(queryParam != null && queryParam.needFilterAndSort()){
				if (span.isRealtime()) {
					span.addLocaleTag("queryParam", SerializationUtils.toJsonString(queryParam));
				}
				view.showTipNotification(ResManager.loadKDString("请取消分录排序、过滤后再进行行拖拽操作。",
						"DragEntryRow_4",
						BOS_FORM_METADATA, new Object[0]), 3000);
				return false;
			}

		}
		// Reached only when no check failed, including for non-tree grids that skip the tree
		// checks.
		return true;
	}

	/**
	 * 获取拖拽改变后数据在表格中的现实顺序
	 */
	public List<Integer> getMoveAfterRowKeysList(int[] formIndexs, int toIndex, int minIndex, int maxIndex) {

		// Lists the indexes from minIndex to maxIndex in their current order. For example, with
		// formIndexs {1,2}, toIndex 4, min 1 and max 4, rows start as [1,2,3,4].
		List<Integer> rows = new ArrayList<Integer>(maxIndex - minIndex + 1);

		for (int i = minIndex; i <= maxIndex; i++)
			rows.add(Integer.valueOf(i));

		//处理被拖拽对象在原来位置移除
		Arrays.sort(formIndexs);
		// Sorts formIndexs in place, which also changes the caller's array. Removes from the
		// highest index down so earlier positions stay valid, and lowers toIndex for each removed
		// row at or before it. In the example this gives [3,4] with toIndex 2.
		for (int i = formIndexs.length - 1; i >= 0; i--){
			rows.remove(formIndexs[i] - minIndex);

			if (formIndexs[i] <= toIndex)
				toIndex--;
		}
		//处理被拖拽对象在目标位置插入
		for (int i = formIndexs.length - 1; i >= 0; i--)
			rows.add(toIndex - minIndex + 1, Integer.valueOf(formIndexs[i]));

		// Each re-insert goes at toIndex-minIndex+1, highest first, so the dragged rows end up in
		// ascending order. In the example this gives [3,4,1,2].
		return rows;
	}
	

	/**
	 * Uses the toIndex field, which stays unchanged, because getMoveAfterRowKeysList lowers only
	 * its own parameter copy.
	 */
	private void resetSelectRows(EntryGrid entryGrid, int[] rowIndexs) {

		// The span covers toIndex as well. When toIndex is -1, minIndex becomes -1, and the
		// placeholder -1 keeps the offset right: dragging {2} gives [-1,2,0,1], so row 2 lands at
		// -1+1=0.
		int minIndex = toIndex, maxIndex =  toIndex;
		for(int i=0;i<formIndexs.length;i++){
			minIndex = Math.min(minIndex,formIndexs[i]);
			maxIndex = Math.max(maxIndex,formIndexs[i]);
		}

		List<Integer> moveAfterRowKeysList= getMoveAfterRowKeysList(formIndexs,toIndex,minIndex,maxIndex);
		// 恢复选择的行时，被选中的行需要处理
		int[] newSelectIndexs = new int[rowIndexs.length];
		for (int i = 0; i < rowIndexs.length; i++) {
			int rowIndex = rowIndexs[i];
			// Only selected rows inside the moved span change position; each one's new index is
			// minIndex plus its place in the new order.
			if (rowIndex >= minIndex && rowIndex <= maxIndex) {
				newSelectIndexs[i] = minIndex+ moveAfterRowKeysList.indexOf(rowIndexs[i]);
			} else {
				// 所有未拖动的，但被选中的行恢复原样
				newSelectIndexs[i] = rowIndexs[i];
			}
		}

		// 恢复选择的焦点行
		int focusRowIndex = minIndex + moveAfterRowKeysList.indexOf(formIndexs[0]);
		// formIndexs was sorted by the earlier call, so the focus goes to the new position of the
		// lowest dragged row.
		entryGrid.selectRows(newSelectIndexs, focusRowIndex);
	}
	
	

}
