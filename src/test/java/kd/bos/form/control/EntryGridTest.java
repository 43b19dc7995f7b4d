/*
 * Tests the entry grid's binding and client commands: row packing with format hooks, paging over a
 * loaded entry and over batches fetched on demand, tree rows, column and row formats from
 * currency, unit and org values, plug-in UI commands with nested stops, and how nested controls,
 * operation columns and sub-entry grids are wired in. The helpers read the last payload the
 * StubClientViewProxy received, while base and put register basedata types and rows for the format
 * tests. Some tests add properties and call Example.createView again, so the view, grid and proxy
 * fields are replaced midway.
 */
package kd.bos.form.control;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.property.*;
import kd.bos.example.Example;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.PagerClickEvent;
import kd.bos.form.control.events.PagerClickListener;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.orm.ORM;
import kd.bos.stub.StubBillView;
import kd.bos.stub.StubClientViewProxy;
import kd.bos.stub.StubDataModel;

class EntryGridTest {
	private static final String E = Example.ENTRY;
	private BillEntityType bill;
	private EntryType entry;
	private StubBillView view;
	private EntryGrid grid;
	private StubClientViewProxy proxy;

	@BeforeEach
	void setUp() {
		ORM.clearRows();
		bill = Example.registerMetadata();
		entry = (EntryType) bill.getAllEntities().get(E);
		Example.putMaterials();
		view = Example.createView();
		grid = view.getControl(E);
		proxy = view.getClientProxy();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> sent(String prop) {
		StubClientViewProxy.Action a = proxy.last("setEntryProperty", E, prop);
		return a == null ? null : (Map<String, Object>) a.getargs()[0];
	}

	@SuppressWarnings("unchecked")
	private List<List<Object>> rows() {
		return (List<List<Object>>) sent("data").get("rows");
	}

	/**
	 * Returns all arguments of the last invokeControlMethod call on the grid, or null when it was
	 * not called.
	 */
	private Object[] icm(String method) {
		StubClientViewProxy.Action a = proxy.last(StubClientViewProxy.INVOKE, E, method);
		return a == null ? null : a.getargs();
	}

	/**
	 * Registers a basedata type with id, number and the given text properties, so put can store
	 * rows of it.
	 */
	private static BasedataEntityType base(String name, String... props) {
		BasedataEntityType t = new BasedataEntityType(name);
		t.registerProperty(new LongProp("id"));
		t.registerProperty(new TextProp("number"));
		for (String p : props) {
			t.registerProperty(new TextProp(p));
		}
		EntityMetadataCache.registerDataEntityType(t);
		return t;
	}

	/**
	 * Values come as name and value pairs; the object is stored in ORM under the type's name and
	 * returned.
	 */
	private static DynamicObject put(BasedataEntityType t, long id, String number, Object... values) {
		DynamicObject o = new DynamicObject(t);
		o.set("id", id);
		o.set("number", number);
		for (int i = 0; i < values.length; i += 2) {
			o.set((String) values[i], values[i + 1]);
		}
		ORM.putRows(t.getName(), o);
		return o;
	}

	@Test
	void bindDataSendsRowsAndFormatsThroughHooks() {
		// The hook targets qty on row 1 only: it replaces the shown value and marks the row as not
		// selectable.
		grid.addPackageDataListener(e -> {
			if ("qty".equals(((Control) e.getSource()).getKey()) && e.getRowIndex() == 1) {
				e.setFormatValue("n/a");
				e.setCanSelectRow(false);
			}
		});
		view.bindData();
		Map<String, Object> data = sent("data");
		// Two rows, with the pager hidden because the grid is not split into pages.
		assertEquals(2, data.get("rowcount"));
		assertEquals(Boolean.TRUE, data.get("phide"));
		assertEquals(Boolean.FALSE, data.get("isSplitPage"));
		// qty is cell 5 of a packed row.
		assertEquals(5, grid.getDataIndex().get("qty"));
		List<Object> row0 = rows().get(0);
		// Row 0 begins with its index 0, seq 1 and two empty cells; the material cell carries the
		// id as text, the name and the number.
		assertEquals(Arrays.asList(0, 1, null, null), row0.subList(0, 4));
		assertEquals(Arrays.asList("1001", "螺栓", "M001"), row0.get(4));
		assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) row0.get(5)));
		// Twelve cells per row; cell 11 is where row 1's disabled flag appears below.
		assertEquals(12, row0.size());
		// the hook's value and its "row not selectable" (set on a column that is not the last one) reach the client
		List<Object> row1 = rows().get(1);
		assertEquals("n/a", row1.get(5));
		assertEquals(Collections.singletonMap("disabled", true), row1.get(11));
		// The amount column's precision of 2 goes out in the column formats.
		assertEquals(2, ((Map<?, ?>) ((Map<?, ?>) sent("fmtinfo").get("colfmt")).get("amount")).get("amtprecision"));

		// a bind-data listener changes the rows and has them packed again
		grid.addDataBindListener(new EntryGridBindDataListener() {
			@Override
			public void entryGridBindData(EntryGridBindDataEvent e) {
				e.getRows().remove(0);
				e.setReloadRows(true);
			}
		});
		// The listener drops the first row and asks for a repack, so one row is sent and its first
		// cell is 1, the index of the remaining row.
		grid.bindData(null);
		assertEquals(1, rows().size());
		assertEquals(1, rows().get(0).get(0));
	}

	@Test
	void pagingMovesBetweenPages() {
		view.bindData();
		// Page rows are ignored while paging is off; both rows are still sent.
		grid.setPageRows(1);
		assertEquals(2, rows().size(), "an unpaged grid ignores page rows");
		grid.setSplitPage(true);
		List<Integer> clicks = new ArrayList<>();
		grid.addPagerClickListener(new PagerClickListener() {
			@Override
			public void pagerClick(PagerClickEvent e) {
				clicks.add(e.getPageRows());
			}
		});
		// With paging on, the pager listener gets the new page size, and two rows at one per page
		// give two pages with the pager shown.
		grid.setPageRows(1);
		assertEquals(Collections.singletonList(1), clicks);
		Map<String, Object> data = sent("data");
		assertEquals(2, data.get("pagecount"));
		assertEquals(Boolean.FALSE, data.get("phide"));
		assertEquals(0, rows().get(0).get(0));
		// The page index in the payload counts from 1: page 2 holds row index 1.
		grid.next();
		assertEquals(2, sent("data").get("pageindex"));
		assertEquals(1, rows().get(0).get(0));
		grid.previous();
		assertEquals(0, rows().get(0).get(0));
		// An index past the last page is clamped to page 2.
		grid.setPageIndex(9);
		assertEquals(2, sent("data").get("pageindex"), "past the last page shows the last page");
	}

	@Test
	void bigEntryPagesAskBeforeDroppingUnsavedEdits() {
		DynamicObject billObj = (DynamicObject) bill.createInstance();
		List<DynamicObject> all = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			DynamicObject r = new DynamicObject(entry);
			r.set("seq", i + 1);
			r.set("qty", new BigDecimal(i + 1));
			all.add(r);
		}
		DynamicObjectCollection coll = billObj.getDynamicObjectCollection(E);
		coll.addAll(all.subList(0, 2));
		// Only the first two of four rows are loaded; the loader returns n rows from start s,
		// capped at the list end, when a later batch is needed.
		coll.setEntryRowsLoader((s, n) -> new ArrayList<>(all.subList(s, Math.min(s + n, all.size()))));
		billObj.getDataEntityState().setSplitPage(true);
		billObj.getDataEntityState().getEntryInfos().put(E, new EntryInfo(4, 0, 2));
		StubDataModel model = new StubDataModel(bill, billObj);
		// Table cache off and a batch size of 2 make each two-row page a batch fetched through the
		// loader.
		model.setUseTableCache(false);
		model.setEntryPageSize(2);
		view.setModel(model);
		view.bindData();
		grid.setPageRows(2);
		assertEquals(2, sent("data").get("pagecount"));

		grid.next(); // nothing unsaved: the next batch is fetched
		// Page 2 holds rows 2 and 3; the first has qty 3.
		assertEquals(Arrays.asList(2, 3), Arrays.asList(rows().get(0).get(0), rows().get(1).get(0)));
		assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) rows().get(0).get(5)));

		// Editing row 2 leaves unsaved changes in the current batch.
		model.setValue("qty", new BigDecimal("9"), 2);
		proxy.clear();
		grid.previous();
		assertNull(sent("data"), "stays on the page");
		// Going back asks for confirmation with callback id cp1 instead of loading.
		assertEquals("cp1", view.getConfirms().get(0).getListener().getCallBackId());
		// Cancel keeps page 2 and resends pagination for page 2 of 4 rows, so the client pager
		// stays in step.
		view.answerConfirm(MessageBoxResult.Cancel);
		@SuppressWarnings("unchecked")
		Map<String, Object> info = (Map<String, Object>) icm("updatePaginationInfo")[0];
		assertEquals(2, info.get("pageindex"));
		assertEquals(4, info.get("datacount"));

		grid.previous();
		// Yes drops the edits and loads page 1, whose first qty is 1.
		view.answerConfirm(MessageBoxResult.Yes);
		assertEquals(1, sent("data").get("pageindex"));
		assertEquals(0, new BigDecimal("1").compareTo((BigDecimal) rows().get(0).get(5)));
		assertFalse(model.getDataChanged(), "the edits of the dropped batch are gone");
	}

	@Test
	void treeEntryRowsCarryIdParentAndGroupNode() {
		TreeEntryType tree = new TreeEntryType("treeentry");
		tree.registerProperty(new LongProp("id"));
		tree.registerProperty(new LongProp("pid"));
		tree.registerProperty(new DynamicProperty("isGroupNode", Boolean.class));
		tree.registerProperty(new QtyProp("tqty"));
		bill.registerProperty(new TreeEntryProp("treeentry", tree));
		StubDataModel model = new StubDataModel(bill);
		// Two tree rows: 11 is a group node, and 12 is its child with pid 11 and qty 4.
		model.batchCreateNewEntryRow("treeentry", 2);
		model.getEntryEntity("treeentry").get(0).set("id", 11L);
		model.setValue("isGroupNode", true, 0);
		model.getEntryEntity("treeentry").get(1).set("id", 12L);
		model.setValue("pid", 11L, 1);
		model.setValue("tqty", new BigDecimal("4"), 1);
		view.setModel(model);
		TreeEntryGrid tg = new TreeEntryGrid();
		tg.setKey("treeentry");
		tg.setEntryKey("treeentry");
		DecimalEdit q = new DecimalEdit();
		q.setKey("tqty");
		tg.addItem(q);
		view.addControl(tg);
		tg.bindData(null);
		@SuppressWarnings("unchecked")
		List<List<Object>> rows = (List<List<Object>>) ((Map<String, Object>) proxy.last("setEntryProperty", "treeentry", "data").getargs()[0]).get("rows");
		// Tree rows begin with row index, seq, id and parent id as text and the group flag, so
		// field cells still start at 5.
		assertEquals(Arrays.asList(1, 2, "12", "11", false), rows.get(1).subList(0, 5));
		assertEquals(5, tg.getDataIndex().get("tqty"));
		assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) rows.get(1).get(5)));
	}

	// ---------------------------------------------------------------- E13 formats

	private BasedataEntityType addFormatFields() {
		// Currency, unit and org types, then row and header fields; qty takes its precision from
		// the row's unit, which is tied to the material field matl.
		BasedataEntityType cur = base("bd_currency", "sign");
		cur.registerProperty(new DynamicProperty("amtprecision", Integer.class));
		BasedataEntityType unit = base("bd_measureunits");
		unit.registerProperty(new DynamicProperty("precision", Integer.class));
		base("bos_org", "timezone");
		entry.registerProperty(new CurrencyProp("curr", "bd_currency"));
		entry.registerProperty(new OrgProp("org", "bos_org"));
		entry.registerProperty(new MaterielProp("matl", Example.MATERIAL));
		UnitProp u = entry.registerProperty(new UnitProp("unit", "bd_measureunits"));
		u.setMaterielField("matl");
		((DecimalProp) entry.getProperties().get("qty")).setControlPropName("unit");
		bill.registerProperty(new CurrencyProp("hcurr", "bd_currency"));
		bill.registerProperty(new UnitProp("hunit", "bd_measureunits"));
		// The view is built again so the grid includes the new fields.
		view = Example.createView();
		grid = view.getControl(E);
		proxy = view.getClientProxy();
		return unit;
	}

	private IDataEntityProperty prop(String name) {
		return view.getModel().getProperty(name);
	}

	@Test
	void formatsRefreshAfterValueChanges() {
		addFormatFields();
		DynamicObject usd = put((BasedataEntityType) EntityMetadataCache.getDataEntityType("bd_currency"), 1L, "USD", "sign", "$", "amtprecision", 4);
		view.bindData();
		// After binding, a currency value sends its sign keyed by the currency number, USD.
		grid.setFmtInfo(prop("curr"), usd);
		@SuppressWarnings("unchecked")
		Map<String, Object> cur = (Map<String, Object>) sent("fmtinfo").get("currencyfmt");
		assertEquals("$", ((Map<?, ?>) cur.get("USD")).get("sign"));
		grid.updateColFmt("amount");
		assertArrayEquals(new Object[] {"amount"}, icm("updateColFmt"));
		// The cell refresh goes out as a map from row index to the fields to refresh.
		grid.updateCellFmt("amount", 1);
		assertEquals(Collections.singletonMap(1, Collections.singletonList("amount")), proxy.last("updateCellFmt", E, null).getargs()[0]);
	}

	@Test
	void headerAndRowFormats() {
		BasedataEntityType unitType = addFormatFields();
		BasedataEntityType curType = (BasedataEntityType) EntityMetadataCache.getDataEntityType("bd_currency");
		DynamicObject cny = put(curType, 1L, "CNY", "sign", "¥", "amtprecision", 2);
		DynamicObject org = put((BasedataEntityType) EntityMetadataCache.getDataEntityType("bos_org"), 7L, "ORG1", "timezone", "Asia/Tokyo");
		DynamicObject pcs = put(unitType, 5L, "PCS", "precision", 3);

		// before the first bind: the formats go out as pre-invoked client methods, once per value
		grid.setFmtInfo(prop("curr"), cny);
		grid.setFmtInfo(prop("curr"), cny);
		List<StubClientViewProxy.Action> pre = proxy.find(StubClientViewProxy.PRE_INVOKE, E, "setCurrencyFmtInfo");
		assertEquals(1, pre.size());
		// The pre-invoke carries the currency number as its first argument.
		assertEquals("CNY", pre.get(0).getargs()[0]);

		view.bindData();
		grid.setFmtInfo(prop("hcurr"), cny); // header currency: one format for the column
		grid.setFmtInfo(prop("org"), org); // row org: time zone by org number
		Map<String, Object> fmt = sent("fmtinfo");
		assertEquals("¥", ((Map<?, ?>) ((Map<?, ?>) fmt.get("colfmt")).get("hcurr")).get("sign"));
		assertEquals("Asia/Tokyo", ((Map<?, ?>) ((Map<?, ?>) fmt.get("timezonefmt")).get("ORG1")).get("timezone"));
		// A header unit, given row -1, sets one precision for the hunit column.
		grid.setRowFmtInfo(prop("hunit"), pcs, -1);
		assertEquals(Collections.singletonMap("precision", 3), ((Map<?, ?>) fmt.get("colfmt")).get("hunit"));

		// a row's unit on page 2 of an entry bigger than a batch: the client row is the row within the page
		StubDataModel model = (StubDataModel) view.getModel();
		// Row 1 gets unit PCS with precision 3.
		model.setValue("unit", 5L, 1);
		model.setEntryPageSize(1);
		grid.setPageRows(1);
		// With batches and pages of one row, page 2 shows only row 1.
		grid.setPageIndex(2);
		proxy.clear();
		grid.setRowFmtInfo(prop("unit"), (DynamicObject) model.getValue("unit", 1), 1);
		Object[] args = icm("setCustomProperties");
		// Row 1 on page 2 is client row 1 - (2 - 1) × 1 = 0; the unit format is keyed by qty, the
		// field the unit controls.
		assertEquals(0, args[1]);
		assertEquals(Collections.singletonMap("unitfmt", Collections.singletonMap("qty", Collections.singletonMap("precision", 3))),
				((Map<?, ?>) args[2]).get("fmtinfo"));
		proxy.clear();
		grid.setUnitRowFmtInfo((MaterielProp) prop("matl"), -1);
		// The material field's unit format, with row -1, also goes to client row 0.
		assertEquals(0, icm("setCustomProperties")[1]);
	}

	// ---------------------------------------------------------------- E14 UI commands

	@Test
	void pluginUiCommands() {
		view.bindData();
		grid.setRowLock(true, new int[] {0, 1});
		Map<?, ?> lock = (Map<?, ?>) icm("rowlock")[0];
		// Row lock sends an empty o, the lock flag and the rows.
		assertEquals("", lock.get("o"));
		assertEquals(true, lock.get("l"));
		assertArrayEquals(new int[] {0, 1}, (int[]) lock.get("r"));
		grid.fullScreen();
		assertNotNull(icm("gridFullScreen"));
		grid.switchGridView(EntryViewType.Card);
		assertArrayEquals(new Object[] {"card"}, icm("switchGridView"));
		grid.suppressSelectAll();
		grid.setTotalType("page");
		// An unknown total type sends nothing, so the four calls yield three metadata updates:
		// suppressSelectAll, totalType page and safi.
		grid.setTotalType("nonsense");
		grid.showAllFieldInput(true);
		List<StubClientViewProxy.Action> meta = proxy.find(StubClientViewProxy.ACTION, null, "updateControlMetadata");
		assertEquals(3, meta.size());
		assertEquals(Arrays.asList(E, Collections.singletonMap("suppressSelectAll", true)), meta.get(0).getargs()[0]);
		assertEquals(Arrays.asList(E, Collections.singletonMap("totalType", "page")), meta.get(1).getargs()[0]);
		assertEquals(Arrays.asList(E, Collections.singletonMap("safi", true)), meta.get(2).getargs()[0]);

		// stops nest: the grid neither binds nor selects until every stop is lifted
		grid.setStopUpdateCell(true);
		grid.setStopUpdateCell(true);
		// Two stops and one lift leave cell updates stopped; a select stop is added on top.
		grid.setStopUpdateCell(false);
		grid.setStopSelectRow(true);
		proxy.clear();
		grid.bindData(null);
		grid.selectRows(1);
		// While stopped, bind and select send nothing.
		assertTrue(proxy.getActions().isEmpty());
		grid.setStopUpdateCell(false);
		grid.setStopSelectRow(false);
		// Lifting the last stop tells the client to resume cell updates.
		assertEquals(false, proxy.last("stopUpdateGridCell", E, null).getargs()[0]);
		grid.bindData(null);
		assertNotNull(sent("data"));
	}

	// ---------------------------------------------------------------- E15 queries and wiring

	@Test
	void queriesEndInitAndSubEntryRefresh() {
		SubEntryType subType = new SubEntryType("subentry");
		subType.registerProperty(new LongProp("id"));
		subType.registerProperty(new QtyProp("subqty"));
		// A sub-entry under the entry; the view is built again to include it.
		entry.registerProperty(new SubEntryProp("subentry", subType));
		view = Example.createView();
		grid = view.getControl(E);
		proxy = view.getClientProxy();
		view.getModel().batchCreateNewEntryRow("subentry", 1);
		SubEntryGrid sub = new SubEntryGrid();
		sub.setKey("subentry");
		sub.setEntryKey("subentry");
		// The entry grid names subentry as its sub-entry grid, so a posted focus change refreshes
		// it.
		grid.setSubEntryGrids(Collections.singletonList("subentry"));
		view.addControl(sub);
		Container panel = new Container();
		panel.setKey("panel");
		DecimalEdit loose = new DecimalEdit();
		loose.setKey("price2");
		panel.addItem(loose);
		// price2 sits inside a container, not directly in the grid.
		grid.addItem(panel);
		OperationColumn op = new OperationColumn();
		op.setKey("opcol");
		OperationColItem item = new OperationColItem();
		item.setOperationKey("del");
		item.setOperationName(new LocaleString("删除"));
		item.setVisible(true);
		op.getOperationColItems().add(item);
		grid.addItem(op);

		view.bindData();
		// Binding gives the nested edit the entry key and the grid key.
		assertEquals(E, loose.getEntryKey());
		assertEquals(E, loose.getEntryControlKey());
		List<FieldEdit> edits = grid.getFieldEdits();
		// getFieldEdits reaches the edit inside the container, for five in all.
		assertEquals(5, edits.size());
		assertTrue(edits.contains(loose));
		assertTrue(grid.getControls().contains(op));
		// The operation column is cell 9, holding its visible items under key k.
		assertEquals(9, grid.getDataIndex().get("opcol"));
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> opCell = (List<Map<String, Object>>) rows().get(0).get(9);
		assertEquals("del", opCell.get(0).get("k"));
		assertEquals(2, grid.getEntryData().getEndIndex());

		Map<String, Object> post = new HashMap<>();
		post.put("selRows", Arrays.asList(0, 1));
		post.put("focusRow", 1);
		// Posting selection and focus sets the selected rows, both within the page and as longs
		// over the whole entry, and refreshes the sub-entry grid.
		view.post(E, post);
		assertArrayEquals(new int[] {0, 1}, grid.getSelectRows());
		assertArrayEquals(new long[] {0, 1}, grid.getAllSelectRows());
		assertEquals(Collections.singletonList("subentry"), view.getUpdatedViews());
		@SuppressWarnings("unchecked")
		Map<String, Object> subData = (Map<String, Object>) proxy.last("setEntryProperty", "subentry", "data").getargs()[0];
		// The refreshed sub-entry data reports pr 1 and no rows.
		assertEquals(1, subData.get("pr"));
		assertEquals(0, subData.get("rowcount"));
	}
}
