/*
 * Tests entry grid editing on the example bill: floating totals and the header total, server-side
 * filter and sort, Enter on the last row, the row menu, and checking a whole column. setUp adds a
 * Boolean "chk" property to the entry before the view is made, so the column-check tests have a
 * field to set, and binds data once so each test starts from the example's two rows. Totals are
 * computed lazily, so most tests call view.flushLazySummary before reading the last
 * setFloatButtomData the proxy received; the helpers only read that record or build client
 * payloads.
 */
package kd.bos.form.control;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.example.Example;
import kd.bos.form.BinderMap;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.events.EntryFilterChangedEvent;
import kd.bos.form.control.events.EntryFilterChangedListener;
import kd.bos.form.control.events.EntryGridColAllCheckedEvent;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.control.events.EntryGridFilterEntryEvent;
import kd.bos.form.control.events.EntryGridFilterEntryListener;
import kd.bos.form.field.DecimalEdit;
import kd.bos.inte.api.IInteService;
import kd.bos.inte.api.InteServiceStub;
import kd.bos.orm.ORM;
import kd.bos.service.ServiceFactory;
import kd.bos.stub.StubBillView;
import kd.bos.stub.StubClientViewProxy;
import kd.bos.stub.StubDataModel;

/** Entry grid editing jobs E3, E4, E7, E8, E9 on the example's bill view. */
public class EntryGridEditingTest {

	private static final String ENTRY = Example.ENTRY;
	private static final String INVOKE = StubClientViewProxy.INVOKE;

	private StubBillView view;
	private StubDataModel model;
	private StubClientViewProxy proxy;
	private EntryGrid grid;

	@BeforeEach
	void setUp() {
		ORM.clearRows();
		BillEntityType bill = Example.registerMetadata();
		((EntityType) bill.getAllEntities().get(ENTRY)).registerProperty(new DynamicProperty("chk", Boolean.class));
		Example.putMaterials();
		view = Example.createView();
		model = (StubDataModel) view.getModel();
		view.bindData();
		grid = view.getControl(ENTRY);
		proxy = view.getClientProxy();
	}

	/**
	 * Strips trailing zeros so values of different scale compare equal: 12.00 and 12 both become
	 * 12; null stays null.
	 */
	private static BigDecimal dec(Object v) {
		return v == null ? null : new BigDecimal(v.toString()).stripTrailingZeros();
	}

	/**
	 * Returns null when the grid never got that client method, which lets tests assert that
	 * nothing was sent.
	 */
	private Map<?, ?> lastArg(String method) {
		StubClientViewProxy.Action a = proxy.last(INVOKE, ENTRY, method);
		return a == null ? null : (Map<?, ?>) a.getargs()[0];
	}

	@SuppressWarnings("unchecked")
	private List<List<Object>> sentRows() {
		Map<String, Object> data = (Map<String, Object>) proxy.last("setEntryProperty", ENTRY, "data").getargs()[0];
		return (List<List<Object>>) data.get("rows");
	}

	/**
	 * Takes alternating keys and values; keys must be Strings, and an odd count fails with an
	 * index error on the last key.
	 */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * Builds one client filter entry as the grid reads it, with FieldName, Compare and Value each
	 * as a list; the value list is mutable.
	 */
	private static List<Map<String, List<Object>>> filter(String field, String compare, Object... values) {
		Map<String, List<Object>> m = new HashMap<>();
		m.put("FieldName", Collections.singletonList(field));
		m.put("Compare", Collections.singletonList(compare));
		m.put("Value", new ArrayList<>(Arrays.asList(values)));
		return Collections.singletonList(m);
	}

	// ---------------------------------------------------------------- E3 totals

	@Test
	void totalsWriteTheHeaderFieldAndFollowEdits() {
		// The example's rows start with a total amount of 7; setting row 1 to 5 gives 12, so row 1
		// held no amount before.
		assertEquals(dec(7), dec(model.getValue("totalamount")));
		model.setValue("amount", new BigDecimal("5"), 1);
		// The header total changes only once the pending lazy summary is flushed.
		view.flushLazySummary();
		assertEquals(dec(12), dec(model.getValue("totalamount")));
		assertEquals(dec(12), dec(grid.getSum("amount")));
		// The sums are also kept as JSON in the page cache under the entry key plus
		// ".gridsummary".
		assertTrue(view.getPageCache().get(ENTRY + ".gridsummary").contains("\"amount\":12"));
	}

	@Test
	void amountTotalsFollowTheFormatOfTheCurrentUser() {
		// A currency with sign and amount precision is registered and tied to the amount column
		// through the header field hcurr, so the float total is formatted by that currency.
		BasedataEntityType cur = Example.registerBasedata("bd_currency");
		cur.registerProperty(new TextProp("sign"));
		cur.registerProperty(new DynamicProperty("amtprecision", Integer.class));
		DynamicObject cny = new DynamicObject(cur);
		cny.set("id", 1L);
		cny.set("sign", "¥");
		cny.set("amtprecision", 2);
		ORM.putRows("bd_currency", cny);
		BillEntityType bill = Example.registerMetadata();
		bill.registerProperty(new CurrencyProp("hcurr", "bd_currency"));
		((AmountProp) ((EntityType) bill.getAllEntities().get(ENTRY)).getProperty("amount")).setControlPropName("hcurr");
		// The view is built again so it includes hcurr.
		view = Example.createView();
		view.getModel().setValue("hcurr", 1L);
		// Row 1 gets 1227.5; with row 0's 7 the sum is 1234.5, shown with sign, two decimals and
		// the current user's separators as ¥1,234.50.
		view.getModel().setValue("amount", new BigDecimal("1227.5"), 1);
		view.bindData();
		grid = view.getControl(ENTRY);
		proxy = view.getClientProxy();
		((DecimalEdit) view.getControl("amount")).setSummary(1);
		grid.summary();
		view.flushLazySummary();
		assertEquals("¥1,234.50", lastArg("setFloatButtomData").get("amount"));

		// the next request on this thread is another user's, with other separators
		InteServiceStub inte = new InteServiceStub();
		// User 2 writes "," for decimals and "." for grouping, so the same sum must come out as
		// ¥1.234,50, showing the format is looked up per request user rather than kept from the
		// first call.
		Map<String, Object> number = map("decimalSeparator", ",", "groupingSeparator", ".", "groupingSize", 3,
				"groupingUsed", true, "minimumFractionDigits", 2);
		inte.setUserFormat(2L, number, map("timeFormat", "HH:mm"), number, "dd.MM.yyyy");
		ServiceFactory.register(IInteService.class, inte);
		long user = RequestContext.get().getCurrUserId();
		RequestContext.get().setCurrUserId(2L);
		try {
			grid.summary();
			view.flushLazySummary();
			assertEquals("¥1.234,50", lastArg("setFloatButtomData").get("amount"));
		} finally {
			// The user id is restored even if the assertion fails, so later tests on this thread
			// run as the first user.
			RequestContext.get().setCurrUserId(user);
		}
	}

	@Test
	void eachSummaryTypeSendsItsFloatingValue() {
		model.setValue("qty", new BigDecimal("5"), 1);
		DecimalEdit qty = view.getControl("qty");
		// Rows hold qty 2 and 5, so types 1 to 5 give sum 7, maximum 5, minimum 2, average 3.5 and
		// count 2; only the count is sent without two decimals and without the client-format flag.
		String[] expected = { "7.00", "5.00", "2.00", "3.50", "2" };
		for (int type = 1; type <= 5; type++) {
			qty.setSummary(type);
			grid.summary();
			view.flushLazySummary();
			Map<?, ?> sent = lastArg("setFloatButtomData");
			assertEquals(expected[type - 1], sent.get("qty"), "summary type " + type);
			assertEquals(type == 5 ? null : Boolean.TRUE, sent.get("__cilentFormat"));
		}
		// an edit updates the cached maximum; lowering the maximum computes it again from the rows
		qty.setSummary(2);
		// No flush here: raising a row above the cached maximum sends the new maximum at once.
		model.setValue("qty", new BigDecimal("9"), 0);
		assertEquals("9.00", lastArg("setFloatButtomData").get("qty"));
		model.setValue("qty", new BigDecimal("1"), 0);
		view.flushLazySummary();
		// After row 0 drops from 9 to 1, the maximum is taken again from the rows, 1 and 5, giving
		// 5.00.
		assertEquals("5.00", lastArg("setFloatButtomData").get("qty"));
		// a value set by a plug-in is not overwritten by the pending lazy summary
		grid.summary();
		// The plug-in value is set between summary and flush; the flush must leave it as sent.
		grid.setFloatButtomData(Collections.singletonMap("qty", "x"));
		view.flushLazySummary();
		assertEquals("x", lastArg("setFloatButtomData").get("qty"));
	}

	@Test
	void totalsReachEditsBoundThroughTheBinderMap() {
		view = Example.createView();
		view.getFormShowParameter().setFormId("binder_bill");
		FormConfig config = new FormConfig();
		config.setHasBinderMap(true);
		view.getFormShowParameter().setFormConfig(config);
		BinderMap binderMap = new BinderMap();
		// Field qty is bound to the control qty2, so totals for qty are sent under qty2's key.
		binderMap.getMap().put("qty", Collections.singletonList("qty2"));
		FormMetadataCache.registerControl("binder_bill", "_bindermap_", binderMap);
		DecimalEdit qty2 = new DecimalEdit();
		qty2.setKey("qty2");
		qty2.setFieldKey("qty");
		qty2.setSummary(1);
		((EntryGrid) view.getControl(ENTRY)).addItem(qty2);
		view.addControl(qty2);
		view.bindData();
		// a second load registers no second totals listener, else the change would count twice
		view.bindData();
		// Rows 2 and 5 sum to 7, sent on the edit itself without a flush.
		view.getModel().setValue("qty", new BigDecimal("5"), 1);
		Map<?, ?> sent = (Map<?, ?>) view.getClientProxy().last(INVOKE, ENTRY, "setFloatButtomData").getargs()[0];
		assertEquals("7.00", sent.get("qty2"));
	}

	@Test
	void clientFilterLimitsTheTotalsUntilReset() {
		model.setValue("qty", new BigDecimal("5"), 1);
		model.setValue("amount", new BigDecimal("5"), 1);
		((DecimalEdit) view.getControl("qty")).setSummary(1);
		// With sum-with-filter on, totals cover only the rows the client filter shows.
		grid.setSumWithFilter(true);
		List<EntryFilterChangedEvent> seen = new ArrayList<>();
		grid.addFilterChangedListener(new EntryFilterChangedListener() {
			@Override
			public void entryFilterChanged(EntryFilterChangedEvent e) {
				seen.add(e);
			}
		});

		// The client shows only row 1, whose qty and amount are 5, so both the float total and the
		// header total become 5.
		grid.entryFilterChanged(Collections.singletonList(map("reset", false, "rk", Arrays.asList(1))));
		view.flushLazySummary();
		assertEquals("5.00", lastArg("setFloatButtomData").get("qty"));
		assertEquals(dec(5), dec(model.getValue("totalamount")));

		// A reset with an empty row list restores totals over both rows: qty 2 + 5 and amount 7 +
		// 5.
		grid.entryFilterChanged(Collections.singletonList(map("reset", true, "rk", new ArrayList<>())));
		view.flushLazySummary();
		assertEquals("7.00", lastArg("setFloatButtomData").get("qty"));
		assertEquals(dec(12), dec(model.getValue("totalamount")));
		// The listener saw both the filter and the reset.
		assertEquals(2, seen.size());

		// a listener that cancels the sum leaves the filter state and the totals alone
		grid.addFilterChangedListener(new EntryFilterChangedListener() {
			@Override
			public void entryFilterChanged(EntryFilterChangedEvent e) {
				e.setCancelSum(true);
			}
		});
		// Cleared so the null check below sees only what this third change sends.
		proxy.clear();
		grid.entryFilterChanged(Collections.singletonList(map("reset", false, "rk", Arrays.asList(0))));
		view.flushLazySummary();
		assertNull(lastArg("setFloatButtomData"));
		// The entry state's filter-changed flag stays false because the cancelled change was not
		// applied.
		assertEquals(Boolean.FALSE, grid.getEntryState().getEntryFilter().get("entryFilterChanged"));

		grid.setFilterStatus(Collections.singletonList(map("hasFilter", true)));
		assertEquals(Boolean.TRUE, grid.getEntryState().getEntryFilterStatus().get("hasFilter"));
	}

	// ---------------------------------------------------------------- E4 server filter and sort

	@Test
	void serverFilterAndSortNarrowAndOrderTheRows() {
		model.setValue("qty", new BigDecimal("5"), 1);
		// Compare type 12 with value 3 keeps one row, the one with qty 5, and puts the model into
		// filter-and-sort mode.
		grid.getGridDataByFilter(filter("qty", "12", "3"));
		assertTrue(model.isFilterAndSortModel(ENTRY));
		assertEquals(1, sentRows().size());
		assertEquals(2, sentRows().get(0).get(1));
		// The query is cached under "entryQueryParam." plus the entry key, and resetFilter tells
		// the client which field is filtered.
		assertNotNull(view.getPageCache().get("entryQueryParam." + ENTRY));
		List<?> reset = (List<?>) proxy.last(INVOKE, ENTRY, "resetFilter").getargs()[0];
		assertEquals("qty", ((Map<?, ?>) reset.get(0)).get("k"));

		// With no values the filter drops out, the model leaves filter-and-sort mode and both rows
		// are sent again.
		grid.getGridDataByFilter(filter("qty", "12"));
		assertFalse(model.isFilterAndSortModel(ENTRY));
		assertEquals(2, sentRows().size());

		// Sort type 2 on qty puts qty 5 before qty 2, so the second cells read 2 then 1, and the
		// client gets the sort in setGridSorting.
		grid.setRowSort("qty", 2);
		assertEquals(Arrays.asList(2, 1), Arrays.asList(sentRows().get(0).get(1), sentRows().get(1).get(1)));
		assertEquals(Collections.singletonMap("qty", 2), lastArg("setGridSorting"));
		// Sort type 0 clears the sort, and with no filter left the model leaves filter-and-sort
		// mode.
		grid.setRowSort("qty", 0);
		assertFalse(model.isFilterAndSortModel(ENTRY));

		SimpleFilterRow row = new SimpleFilterRow();
		row.setFieldName("qty");
		row.setCompareType("14");
		FilterValue value = new FilterValue();
		value.setValue("3");
		row.setValue(Collections.singletonList(value));
		// A default filter row of compare 14 and value 3 also leaves one row, both in the model's
		// filtered count and in the rows sent.
		grid.getGridDataByDefaultFilterRow(Collections.singletonList(row));
		assertEquals(1, model.getFilterEntryRowCount(ENTRY));
		assertEquals(1, sentRows().size());
	}

	@Test
	void filterListenersCancelOrReplaceTheQuery() {
		model.setValue("qty", new BigDecimal("5"), 1);
		// The listener cancels a query without sort items, which is the filter call below, and
		// replaces the sort query with a qty filter of compare 14 and value 3.
		grid.addFilterEntryListener(new EntryGridFilterEntryListener() {
			@Override
			public void beforeFilterEntry(EntryGridFilterEntryEvent e) {
				if (e.getQueryParam().getSortItems().isEmpty()) {
					e.setCancel(true);
				} else {
					EntryQueryParam other = new EntryQueryParam();
					other.getFilterItems().add(new EntryFilterItemInfo("qty", "3", "14"));
					e.setQueryParam(other);
				}
			}
		});
		grid.getGridDataByFilter(filter("qty", "12", "3"));
		assertFalse(model.isFilterAndSortModel(ENTRY));
		// The cancelled filter still resets the client: resetFilter and setGridSorting are sent
		// with empty arrays.
		assertEquals(0, ((Object[]) proxy.last(INVOKE, ENTRY, "resetFilter").getargs()[0]).length);
		assertEquals(0, ((Object[]) proxy.last(INVOKE, ENTRY, "setGridSorting").getargs()[0]).length);

		grid.setRowSort("qty", 1);
		// The sort runs the replaced query, so the model holds the listener's filter, and the
		// cached query names compare 14.
		assertEquals(1, model.getFilterEntryRowCount(ENTRY));
		assertEquals("qty", model.getEntryQueryParam(ENTRY).getFilterItems().get(0).getPropName());
		assertTrue(view.getPageCache().get("entryQueryParam." + ENTRY).contains("\"14\""));
	}

	@Test
	void serverFilterModeComesFromTheModel() {
		assertFalse(grid.isServerFilterModle());
		// Filter mode is read from this model context variable.
		model.putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", Boolean.TRUE);
		assertTrue(grid.isServerFilterModle());
		grid.bindData(null);
		// Binding in that mode sends a setPageConfig action to the view.
		assertNotNull(proxy.last(StubClientViewProxy.ACTION, null, "setPageConfig"));
	}

	// ---------------------------------------------------------------- E7 next row, E8 row menu

	@Test
	void enterOnTheLastRowAddsARowAndEditsIt() {
		// Row 2 is past the last of the two rows, so a row is added, focused and put into edit.
		grid.handleGotoNextRow(map("r", 2));
		assertEquals(3, model.getEntryRowCount(ENTRY));
		assertEquals(2, grid.getEntryState().getFocusRow());
		assertEquals(2, lastArg("cellStartEdit").get("r"));

		// With auto-add off in the page cache, Enter past the last row adds nothing.
		view.getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
		grid.handleGotoNextRow(map("r", 3));
		assertEquals(3, model.getEntryRowCount(ENTRY));
	}

	@Test
	void rowMenuInsertsAboveTheFocusRowAndDeletesIt() {
		// Selection and focus are posted as the client would post them.
		view.post(ENTRY, map("selRows", Arrays.asList(1), "focusRow", 1));
		model.setValue("amount", new BigDecimal("5"), 1);
		// Insert goes above focus row 1: the new row 1 has amount 0, the edited row moves to 2,
		// and the selection stays on index 1, now the new row.
		grid.seqOperationClick("insertentry");
		assertEquals(3, model.getEntryRowCount(ENTRY));
		assertEquals(dec(0), dec(model.getValue("amount", 1)));
		assertEquals(dec(5), dec(model.getValue("amount", 2)));
		assertArrayEquals(new int[] { 1 }, grid.getSelectRows());

		// Delete removes focus row 1, the inserted row, so the row with amount 5 is back at index
		// 1.
		grid.seqOperationClick("deleteentry");
		assertEquals(2, model.getEntryRowCount(ENTRY));
		assertEquals(dec(5), dec(model.getValue("amount", 1)));

		// with a client filter the selection is kept apart from the deleted focus row
		view.post(ENTRY, map("selRows", Arrays.asList(0, 1), "focusRow", 0));
		grid.setFilterStatus(Collections.singletonList(map("hasFilter", true)));
		// Rows 0 and 1 are selected and 0 is focused; deleting row 0 leaves one row, and the
		// client is told one row stays selected.
		grid.seqOperationClick("deleteentry");
		assertEquals(1, model.getEntryRowCount(ENTRY));
		assertEquals(1, lastArg("setSelectedDataInfo").get("selectedRowsCount"));
		assertArrayEquals(new int[] { 1 }, grid.getEntryState().getSelectedRows());

		// no focus row: a new row at the end
		view.post(ENTRY, map("selRows", new ArrayList<>(), "focusRow", -1));
		// Focus -1 means no focus row, so the row is appended and focused at index 1.
		grid.seqOperationClick("insertentry");
		assertEquals(2, model.getEntryRowCount(ENTRY));
		assertEquals(1, grid.getEntryState().getFocusRow());
	}

	// ---------------------------------------------------------------- E9 column check

	@Test
	void columnCheckSetsEveryRowUnlessCancelled() {
		List<EntryGridColAllCheckedEvent> seen = new ArrayList<>();
		grid.addColAllCheckedListener(new EntryGridColAllCheckedListener() {
			@Override
			public void entryGridColAllChecked(EntryGridColAllCheckedEvent e) {
				seen.add(e);
				// The listener cancels only unchecking, so checking goes through and unchecking is
				// refused.
				e.setCancel(!e.isChecked());
			}
		});
		grid.setColAllChecked("chk", true);
		assertEquals(Boolean.TRUE, model.getValue("chk", 0));
		assertEquals(Boolean.TRUE, model.getValue("chk", 1));
		// Checking sets chk on both rows and sends the column value to the client.
		assertEquals(map("c", "chk", "v", true), lastArg("setGridColAllValue"));

		proxy.clear();
		// Unchecking is cancelled: row 1 stays true and nothing is sent, though the listener still
		// ran.
		grid.setColAllChecked("chk", false);
		assertEquals(Boolean.TRUE, model.getValue("chk", 1));
		assertNull(lastArg("setGridColAllValue"));
		assertEquals(2, seen.size());
	}

	@Test
	void columnCheckUnderAServerFilterSetsTheShownRows() {
		model.setValue("qty", new BigDecimal("5"), 1);
		// Under the server filter only row 1 is shown, so only it gets chk; row 0 is not set to
		// true.
		grid.getGridDataByFilter(filter("qty", "12", "3"));
		grid.setColAllChecked("chk", true);
		assertEquals(Boolean.TRUE, model.getValue("chk", 1));
		assertFalse(Boolean.TRUE.equals(model.getValue("chk", 0)));
	}
}
