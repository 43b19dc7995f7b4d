/*
 * Tests moving entry rows of the example bill through EntryGrid.dragRows and directly through
 * DragEntryRow. The amounts 1, 2 and 3 are written to rows 0 to 2 and identify each row after a
 * move. amounts reads the current order, lastTip reads the latest notification text, and select
 * posts a client selection before a drag. A refused drag must leave the order unchanged and leave
 * a tip.
 */
package kd.bos.form.control.grid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.example.Example;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.ORM;
import kd.bos.stub.StubBillView;
import kd.bos.stub.StubClientViewProxy;
import kd.bos.stub.StubDataModel;

/** E5: dragging entry rows through EntryGrid.dragRows and DragEntryRow. */
public class DragEntryRowTest {

	private static final String ENTRY = Example.ENTRY;

	private StubBillView view;
	private StubDataModel model;
	private EntryGrid grid;

	@BeforeEach
	void setUp() {
		ORM.clearRows();
		BillEntityType bill = Example.registerMetadata();
		((EntityType) bill.getAllEntities().get(ENTRY)).registerProperty(new DynamicProperty("pid", Long.class));
		Example.putMaterials();
		view = Example.createView();
		model = (StubDataModel) view.getModel();
		model.createNewEntryRow(ENTRY);
		for (int i = 0; i < 3; i++) {
			model.setValue("amount", new BigDecimal(i + 1), i);
		}
		view.bindData();
		grid = view.getControl(ENTRY);
	}

	private int[] amounts() {
		int[] a = new int[model.getEntryRowCount(ENTRY)];
		for (int i = 0; i < a.length; i++) {
			a[i] = ((BigDecimal) model.getValue("amount", i)).intValue();
		}
		return a;
	}

	private String lastTip() {
		// Returns null when there is no notification; otherwise the second element, the text, of
		// the latest one.
		return view.getNotifications().isEmpty() ? null : view.getNotifications().get(view.getNotifications().size() - 1)[1];
	}

	private void select(Object... rows) {
		Map<String, Object> post = new HashMap<>();
		post.put("selRows", Arrays.asList(rows));
		// The first given row becomes the focus row.
		post.put("focusRow", rows[0]);
		view.post(ENTRY, post);
	}

	@Test
	void dragMovesTheRowsAndKeepsThemSelected() {
		select(2);
		// Dragging row 2 to target -1 moves it to the top: [1,2,3] becomes [3,1,2]. Seq is
		// renumbered so that row 0 has seq 1, and the client is told to select row 0 with focus on
		// 0.
		grid.dragRows(Arrays.asList(2), -1);
		assertArrayEquals(new int[] { 3, 1, 2 }, amounts());
		assertEquals(1, model.getValue("seq", 0));
		StubClientViewProxy.Action sel = view.getClientProxy().last(StubClientViewProxy.INVOKE, ENTRY, "selectRows");
		assertArrayEquals(new int[] { 0 }, (int[]) sel.getargs()[0]);
		assertEquals(0, sel.getargs()[1]);

		select(0, 1);
		// Rows given out of order, 1 then 0, and dropped at 2: [3,1,2] becomes [2,3,1], and the
		// moved rows, now at 1 and 2, stay selected.
		grid.dragRows(Arrays.asList(1, 0), 2);
		assertArrayEquals(new int[] { 2, 3, 1 }, amounts());
		assertArrayEquals(new int[] { 1, 2 }, grid.getSelectRows());
	}

	@Test
	void refusedDragsTellWhyAndMoveNothing() {
		// An empty row list is refused, and so is a target of -2.
		grid.dragRows(Collections.emptyList(), 1);
		assertEquals("请选择要拖拽的分录行。", lastTip());
		new DragEntryRow(ENTRY, ENTRY, view, new int[] { 0 }, -2).invokeOperation();
		assertEquals("请选择要拖拽的目标分录行。", lastTip());

		// With a row sort set on amount the drag is refused and the order stays [1,2,3];
		// setRowSort with 0 lifts the sort, so the later drags can succeed.
		grid.setRowSort("amount", 2);
		grid.dragRows(Arrays.asList(0), 1);
		assertEquals("请取消分录排序、过滤后再进行行拖拽操作。", lastTip());
		assertArrayEquals(new int[] { 1, 2, 3 }, amounts());
		grid.setRowSort("amount", 0);

		TreeEntryGrid tree = new TreeEntryGrid();
		tree.setKey("tree");
		tree.setEntryKey(ENTRY);
		view.addControl(tree);
		// Only row 1 gets pid 7, so rows 0 and 1 have different parents and dragging them together
		// is refused. Target 3 is past the last row and is refused too, while target 2 moves row 0
		// to the end: [2,3,1].
		model.setValue("pid", 7L, 1);
		new DragEntryRow(ENTRY, "tree", view, new int[] { 0, 1 }, -1).invokeOperation();
		assertEquals("请选择同一父节点的行进行拖拽。", lastTip());
		new DragEntryRow(ENTRY, "tree", view, new int[] { 0 }, 3).invokeOperation();
		assertEquals("请检查行拖拽参数是否有误。", lastTip());
		assertArrayEquals(new int[] { 1, 2, 3 }, amounts());
		new DragEntryRow(ENTRY, "tree", view, new int[] { 0 }, 2).invokeOperation();
		assertArrayEquals(new int[] { 2, 3, 1 }, amounts());
	}
}
