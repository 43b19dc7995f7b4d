/*
 * Exercises a FilterGrid control hosted on a stub bill view, from the filter rows it receives to
 * the calls it pushes back to the client. Each test feeds rows in through post, postBack or
 * SetValue, or triggers a click and then closes the shown form with a result. It checks the
 * outcome through the grid's own state, the last form the view showed, or the stub proxy's most
 * recent invokeControlMethod call. State meant to outlive a request is checked on a fresh control
 * built by reopened, which shares only the view's page cache.
 */
package kd.bos.form.control;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.*;
import kd.bos.example.Example;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.PermissionServiceStub;
import kd.bos.service.InteTimeZone;
import kd.bos.service.ServiceFactory;
import kd.bos.stub.StubBillView;
import kd.bos.stub.StubClientViewProxy;

class FilterGridTest {
	/**
	 * Both fields are rebuilt by setUp before every test, so no grid state carries over between
	 * tests.
	 */
	private StubBillView view;
	private FilterGrid grid;

	@BeforeEach
	void setUp() {
		// Clears rows that earlier tests put into the ORM stub, such as bos_org and demo_bill
		// records, so lookups by id start from nothing.
		ORM.clearRows();
		// permOrgs later casts the registered service back to PermissionServiceStub, so the stub
		// must be registered here and not replaced.
		ServiceFactory.register(PermissionService.class, new PermissionServiceStub());
		Example.registerMetadata();
		Example.putMaterials();
		// The view is created only after metadata and material rows are in place; the grid is then
		// fetched by its key.
		view = Example.createView();
		grid = view.getControl("filtergrid");
	}

	/** fg_bill: main org, org-zoned date time, date, text, ref bill to demo_bill, item class with its type field. */
	private static void registerFgBill() {
		Example.registerBasedata("bos_org");
		// The status property on bd_customer is what the item-class branch of f7Click is expected
		// to filter the customer list on.
		Example.registerBasedata("bd_customer").registerProperty(new BillStatusProp("status"));
		BillEntityType t = new BillEntityType("fg_bill");
		t.registerProperty(new LongProp("id"));
		t.registerProperty(new TextProp("billno"));
		t.setBillNo("billno");
		t.registerProperty(new MainOrgProp("org", "bos_org"));
		t.setMainOrg("org");
		// The time-zone conversion setting on biztime is why a main-org pick resends this column
		// with a timeZone entry.
		t.registerProperty(new DateTimeProp("biztime")).setTimeZoneTransType(2);
		t.registerProperty(new DateProp("bizdate"));
		t.registerProperty(new RefBillProp("srcbill", Example.BILL));
		t.registerProperty(new ItemClassTypeProp("itemtype"));
		// The item field names itemtype as its type field, and that row's value later picks the
		// entity that f7Click lists.
		t.registerProperty(new ItemClassProp("item", "itemtype"))
				.setComplexType(EntityMetadataCache.getDataEntityType(Example.MATERIAL));
		// Registered per test because setUp reloads only the example metadata;
		// setEntityNumber("fg_bill") relies on this lookup.
		EntityMetadataCache.registerDataEntityType(t);
	}

	/**
	 * Builds one row in the shape the client posts: id equal to the field name, empty brackets,
	 * logic "0". The values go into a mutable list; row("billno", "40") yields an empty value
	 * list.
	 */
	private static Map<String, Object> row(String field, String compare, Object... values) {
		Map<String, Object> m = new HashMap<>();
		m.put("id", field);
		m.put("leftBracket", "");
		m.put("compareType", compare);
		m.put("fieldName", field);
		m.put("rightBracket", "");
		m.put("logic", "0");
		m.put("value", new ArrayList<>(Arrays.asList(values)));
		return m;
	}

	/**
	 * Wraps each primary key as a selected row; with no arguments it gives the empty collection
	 * used for the clear-flag case.
	 */
	private static ListSelectedRowCollection picked(Object... pks) {
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		for (Object pk : pks) {
			rows.add(new ListSelectedRow(pk));
		}
		return rows;
	}

	/**
	 * Returns null when the grid never invoked that method, so lastMeta and sentColumns require
	 * the call to have happened.
	 */
	private Object[] lastArgs(String method) {
		StubClientViewProxy.Action a = view.getClientProxy().last("invokeControlMethod", "filtergrid", method);
		return a == null ? null : a.getargs();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> lastMeta(String method) {
		return (Map<String, Object>) lastArgs(method)[0];
	}

	@SuppressWarnings("unchecked")
	private Map<String, Map<String, Object>> sentColumns() {
		// A LinkedHashMap keeps the order in which columns were sent, which the first test
		// compares as a list; a repeated fieldName keeps its first position but the last map.
		Map<String, Map<String, Object>> columns = new java.util.LinkedHashMap<>();
		for (Map<String, Object> c : ((Map<String, List<Map<String, Object>>>) lastArgs("createFilterColumns")[0])
				.get("filterColumns")) {
			columns.put((String) c.get("fieldName"), c);
		}
		return columns;
	}

	/** The same control as the next request builds it: state only in the page cache. */
	private FilterGrid reopened() {
		// Only the key and view are set, so anything this instance reads back must come from the
		// view's page cache.
		FilterGrid g = new FilterGrid();
		g.setKey("filtergrid");
		g.setView(view);
		return g;
	}

	/**
	 * Sets the current user's permitted orgs for fg_bill.org; a single org becomes a column's
	 * defaultOrgId, and several become the org list filter.
	 */
	private void permOrgs(Long... orgIds) {
		((PermissionServiceStub) ServiceFactory.getService(PermissionService.class)).setFieldPermOrgs(
				kd.bos.context.RequestContext.get().getCurrUserId(), "fg_bill", "org", Arrays.asList(orgIds));
	}

	@Test
	void bindDataSendsTheEntityColumnsAndFollowsAChangedEntity() {
		// Keys are lowercased when sent: "BILLNO" goes out as "billno".
		grid.setFilterFieldKeys(Arrays.asList("BILLNO", "entryentity.qty"));
		List<Map<String, Object>> fieldColumns = Arrays.asList(Collections.singletonMap("fieldName", "qty"));
		grid.setFieldColumns(fieldColumns);
		view.bindData();
		assertEquals(Arrays.asList("billno", "entryentity.qty"), new ArrayList<>(sentColumns().keySet()));
		// Field columns are passed to the client by identity, not copied.
		assertSame(fieldColumns, ((Map<?, ?>) lastArgs("createFilterColumns")[0]).get("fieldColumns"));

		registerFgBill();
		permOrgs(5L);
		// Clearing the explicit keys and switching entity makes bindData derive every column from
		// fg_bill.
		grid.setFilterFieldKeys(new ArrayList<>());
		grid.setEntityNumber("fg_bill");
		grid.bindData(null);
		Map<String, Map<String, Object>> columns = sentColumns();
		assertTrue(columns.keySet().containsAll(Arrays.asList("org.name", "biztime", "srcbill.billno")));
		assertFalse(columns.containsKey("entryentity.qty"));
		assertEquals(5L, columns.get("org.name").get("defaultOrgId"), "the only permitted org is preset");
		// Date columns carry a today value for the client.
		assertNotNull(columns.get("bizdate").get("today"));
	}

	@Test
	void columnsAreCachedInBatchesOfTenAndReadBack() {
		List<Map<String, Object>> columns = new ArrayList<>();
		for (int i = 0; i < 23; i++) {
			columns.add(Collections.singletonMap("fieldName", "f" + i));
		}
		// Columns go to the page cache in chunks of ten; 23 columns make 10 + 10 + 3, so the
		// stored count is "3".
		grid.setFilterColumns(columns);
		assertEquals("3", view.getPageCache().get("filtergrid_filterColumns"));

		FilterGrid next = reopened();
		assertEquals(23, next.getFilterColumns().size());
		assertEquals("f22", next.getFilterColumns().get(22).get("fieldName"));
	}
	private List<SimpleFilterRow> stateRows() {
		return grid.getFilterGridState().getFilterCondition().getFilterRow();
	}

	@Test
	void postedRowsBecomeTheFilterCondition() {
		Map<String, Object> material = row("entryentity.material.name", "30", "螺栓", "垫圈");
		material.put("baseDataIds", Arrays.asList(1001L, 1003L));
		// The posted JSON's second row has only an empty string as its value and is dropped,
		// leaving the billno row alone.
		view.post("filtergrid", "[" + "{\"id\":\"r1\",\"compareType\":\"20\",\"fieldName\":\"billno\",\"value\":[\"A1\"]},"
				+ "{\"id\":\"r2\",\"compareType\":\"13\",\"fieldName\":\"entryentity.qty\",\"value\":[\"\"]}]");
		assertEquals(1, stateRows().size());
		assertEquals("A1", stateRows().get(0).getValue().get(0).getValue());

		// postBack replaces the earlier condition rather than appending to it, so the material row
		// ends up at index 1.
		grid.postBack(Arrays.asList(row("billno", "40"), row("entryentity.qty", "12", " "), material));
		assertEquals(2, stateRows().size(), "qty > blank is skipped, billno is null needs no value");
		SimpleFilterRow r = stateRows().get(1);
		assertEquals("30", r.getCompareType());
		// baseDataIds are kept per row in posted order, so index 1 is 1003.
		assertEquals(1003L, ((Number) r.getBaseDataIds().get(1).getValue()).longValue());

		FilterGrid next = reopened();
		assertEquals("entryentity.material.name",
				next.getFilterGridState().getFilterCondition().getFilterRow().get(1).getFieldName());

		// An unknown field path fails the whole post, naming the field in the message.
		KDBizException e = assertThrows(KDBizException.class, () -> grid.postBack(Arrays.asList(row("nosuch", "10", "x"))));
		assertTrue(e.getMessage().contains("nosuch"), e.getMessage());
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void setValueLoadsTheRowsOnTheClient() {
		List rows = Arrays.asList(row("billno", "10", "B7"));
		// The raw list is forwarded as is to loadCommonConditions and also parsed into the grid's
		// state.
		grid.SetValue(rows);
		assertSame(rows, lastArgs("loadCommonConditions")[0]);
		assertEquals("B7", stateRows().get(0).getValue().get(0).getValue());

		FilterValue v = new FilterValue();
		v.setValue("5");
		FilterCondition fc = new FilterCondition();
		fc.addFilterRow(new SimpleFilterRow("x", "(", "12", "entryentity.qty", ")", "1", Arrays.asList(v)));
		// A FilterCondition is converted to client maps whose value is the list of plain strings,
		// with its brackets kept; the condition also reaches the page cache.
		grid.SetValue(fc);
		Map<String, Object> sent = ((List<Map<String, Object>>) lastArgs("loadCommonConditions")[0]).get(0);
		assertEquals("entryentity.qty", sent.get("fieldName"));
		assertEquals(Arrays.asList("5"), sent.get("value"));
		assertEquals("(", sent.get("leftBracket"));
		FilterGrid next = reopened();
		assertEquals("12", next.getFilterGridState().getFilterCondition().getFilterRow().get(0).getCompareType());
	}

	@Test
	void customCompareTypesAreUsedWhenRowsAreRead() {
		grid.addCustomCompareTypes("billno", new CompareType("91", "本月", "", false, false));
		// The list overload adds to the same field's existing custom types.
		grid.addCustomCompareTypes("billno", Arrays.asList(new CompareType("92", "前缀", "", false, true)));
		// Registered on the basedata field itself, yet it applies to a row on its name sub-field.
		grid.addCustomCompareTypes("entryentity.material", new CompareType("93", "常用", "", false, false));

		FilterGrid next = reopened();
		// Of the two rows using type 92, whose last constructor flag is true, only the one with a
		// value survives. Rows of types 91 and 93 survive without a value, giving three rows.
		next.postBack(Arrays.asList(row("billno", "91"), row("billno", "92"), row("billno", "92", "A"),
				row("entryentity.material.name", "93")));
		List<SimpleFilterRow> rows = next.getFilterGridState().getFilterCondition().getFilterRow();
		assertEquals(3, rows.size());
		assertEquals(Arrays.asList("91", "92", "93"),
				Arrays.asList(rows.get(0).getCompareType(), rows.get(1).getCompareType(), rows.get(2).getCompareType()));
		// A custom type is valid only on the field it was added for.
		assertThrows(KDBizException.class, () -> next.postBack(Arrays.asList(row("entryentity.qty", "91"))));
	}

	@Test
	void flexDimensionsResolveOnlyThroughAddedFlexFields() {
		FlexEntityType flex = new FlexEntityType("fg_flexaux");
		flex.registerProperty(new LongProp("id"));
		flex.registerProperty(new TextProp("color"));
		EntityMetadataCache.registerDataEntityType(flex);
		BillEntityType bill = (BillEntityType) EntityMetadataCache.getDataEntityType(Example.BILL);
		((EntryType) bill.getAllEntities().get(Example.ENTRY)).registerProperty(new FlexProp("auxflex", "fg_flexaux"));

		List<Map<String, Object>> posted = Arrays.asList(row("auxflex.color", "10", "red"));
		// The flex dimension is rejected until its flex field is added to the grid.
		assertThrows(KDBizException.class, () -> grid.postBack(posted));
		grid.addFlexField("auxflex");
		grid.postBack(posted);
		assertEquals("auxflex.color", stateRows().get(0).getFieldName());
		// a text dimension opens the multi-line text form like any text row
		grid.fieldValueClick(null, "auxflex.color", "10", 1, 0);
		// The row's current values are handed to the text form as its params.
		assertEquals(Arrays.asList("red"), view.getLastShownForm().getCustomParam("params"));
	}

	@Test
	void f7ClickOpensTheBasedataListWithTheRowValues() {
		Map<String, Object> material = row("entryentity.material.name", "30", "螺母");
		material.put("baseDataIds", Arrays.asList(1002L));
		// Row 1 carries the material id 1002 that the list should open with preselected.
		grid.postBack(Arrays.asList(row("billno", "10", "A"), material));
		List<BeforeFilterF7SelectEvent> seen = new ArrayList<>();
		grid.addBeforeF7SelectListener(evt -> {
			seen.add(evt);
			evt.addCustomQFilter(new QFilter("number", "like", "M%"));
		});
		grid.f7Click(Example.MATERIAL, "entryentity.material.name", "30", 1, 1);

		ListShowParameter p = (ListShowParameter) view.getLastShownForm();
		assertEquals(Example.MATERIAL, p.getBillFormId());
		assertArrayEquals(new Object[] { 1002L }, p.getSelectedRows());
		assertEquals("number", p.getListFilterParameter().getQFilters().get(0).getProperty());
		// The action id joins form id, the two position arguments, the sub-field, the full field
		// path and an empty entity slot. Compare the redirected case, where that slot holds
		// fg_bill.
		assertEquals("bd_material$1$1$name$entryentity.material.name$", p.getCloseCallBack().getActionId());
		// Compare type 30 makes the event report multi-select, while the plug-in's 93 below does
		// not.
		assertTrue(seen.get(0).isMulti());
		assertEquals(1, seen.get(0).getRowIndex());
		// a plug-in's compare type on the basedata field also opens the list
		grid.addCustomCompareTypes("entryentity.material", new CompareType("93", "常用", "", false, true));
		grid.f7Click(Example.MATERIAL, "entryentity.material.name", "93", 1, 1);
		assertFalse(seen.get(1).isMulti());
	}

	@Test
	void f7ClickBranchesRefBillItemClassMainOrgAndListeners() {
		registerFgBill();
		// A list form config must exist for its caption to be used as the ref-bill list caption.
		FormMetadataCache.registerListFormConfig(Example.BILL, new FormConfig());
		FormConfig cfg = FormMetadataCache.getListFormConfig(Example.BILL);
		cfg.setCaption(new LocaleString("演示单列表"));
		grid.setEntityNumber("fg_bill");
		permOrgs(1L, 2L);

		// A ref-bill field opens bos_listf7 instead of the bill's own list, with a
		// RefBill-prefixed action id ending in the setF7Value method.
		grid.f7Click(Example.BILL, "srcbill.billno", "30", 1, 2);
		ListShowParameter p = (ListShowParameter) view.getLastShownForm();
		assertEquals("bos_listf7", p.getFormId());
		assertEquals("演示单列表", p.getCaption());
		assertEquals("RefBill$demo_bill$1$2$billno$setF7Value$srcbill.billno", p.getCloseCallBack().getActionId());

		// item class: the type row below the clicked (still empty, so skipped) row names the entity listed
		grid.postBack(Arrays.asList(row("item.name", "10"), row("itemtype", "10", "bd_customer")));
		// The form id passed in is ignored here; the listed entity comes from the itemtype row's
		// value.
		grid.f7Click(Example.MATERIAL, "item.name", "10", 1, 0);
		p = (ListShowParameter) view.getLastShownForm();
		assertEquals("bd_customer", p.getBillFormId());
		assertEquals("status", p.getListFilterParameter().getQFilters().get(0).getProperty());

		grid.f7Click("bos_org", "org.name", "10", 1, 3);
		p = (ListShowParameter) view.getLastShownForm();
		assertEquals("bos_org", p.getBillFormId());
		// The org list is limited to the permitted orgs 1 and 2 set above.
		assertEquals(Arrays.asList(1L, 2L), p.getListFilterParameter().getQFilters().get(0).getValue());
		assertEquals(false, p.getCustomParam("islockfunc"));

		int shown = view.getShownForms().size();
		// Either listener type can cancel; both cancelled clicks must leave the shown-form count
		// unchanged.
		grid.addBeforeF7SelectListener(evt -> evt.setCancel("org.name".equals(evt.getFieldName())));
		grid.f7Click("bos_org", "org.name", "10", 1, 3);
		grid.addFilterGridF7ClickEvents(evt -> evt.setCancel("srcbill.billno".equals(evt.getFieldName())));
		grid.f7Click(Example.BILL, "srcbill.billno", "30", 1, 2);
		assertEquals(shown, view.getShownForms().size());
		assertThrows(KDBizException.class, () -> grid.f7Click(Example.MATERIAL, "nosuch.name", "10", 1, 0));
	}

	@Test
	void aListenerRedirectsTheFieldToAnotherEntity() {
		registerFgBill();
		// Redirecting resolves org.name against fg_bill, and that entity number is appended to the
		// close action id.
		grid.addFilterGridF7ClickEvents(evt -> evt.setEntityNumber("fg_bill"));
		grid.postBack(Arrays.asList(row("org.name", "10", "HQ")));
		assertEquals("org.name", stateRows().get(0).getFieldName());
		grid.f7Click("bos_org", "org.name", "10", 0, 0);
		assertEquals("bos_org$0$0$name$org.name$fg_bill", view.getLastShownForm().getCloseCallBack().getActionId());
	}

	@Test
	void pickedBasedataGoesBackToTheClickedRow() {
		grid.f7Click(Example.MATERIAL, "entryentity.material.name", "30", 1, 0);
		FormShowParameter shown = view.getLastShownForm();
		// Closing the list resolves names for the picked ids and sends them to row 0 with string
		// ids, in picked order.
		view.closeForm(shown, picked(1001L, 1003L));
		Map<String, Object> meta = lastMeta("setF7Value");
		assertEquals(0, meta.get("rowIndex"));
		assertEquals(1, meta.get("clientType"));
		assertEquals(Arrays.asList("1001", "1003"), meta.get("id"));
		assertEquals(Arrays.asList("螺栓", "垫圈"), meta.get("value"));

		// A cancelling close listener replaces the values sent and suppresses the ids.
		grid.addFilterGridF7CloseCallBackListeners(evt -> {
			evt.setCancel(true);
			evt.setValues(Arrays.asList("X"));
		});
		view.closeForm(shown, picked(1002L));
		meta = lastMeta("setF7Value");
		assertEquals(Arrays.asList("X"), meta.get("value"));
		assertNull(meta.get("id"));
	}

	@Test
	void mainOrgPickSendsTheOrgTimeZoneToDateTimeColumns() {
		registerFgBill();
		grid.setEntityNumber("fg_bill");
		// Orgs 1 and 2 share a zone and org 3 differs, which drives the success and failure cases
		// below.
		InteTimeZone.setOrgTimeZone(1L, "Asia/Shanghai");
		InteTimeZone.setOrgTimeZone(2L, "Asia/Shanghai");
		InteTimeZone.setOrgTimeZone(3L, "Europe/London");
		// Org rows must exist in the ORM stub for their names to be read back after the pick.
		for (long i = 1; i <= 3; i++) {
			DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
			org.set("id", i);
			org.set("name", new LocaleString("org" + i));
			ORM.putRows("bos_org", org);
		}
		grid.f7Click("bos_org", "org.name", "30", 1, 0);
		FormShowParameter shown = view.getLastShownForm();
		// Picking orgs 1 and 2 resends the columns, and biztime carries the shared zone formatted
		// as "(UTC+08:00)Asia/Shanghai".
		view.closeForm(shown, picked(1L, 2L));
		Map<String, Object> biztime = sentColumns().get("biztime");
		assertEquals("(UTC+08:00)Asia/Shanghai", biztime.get("timeZone"));
		assertNotNull(biztime.get("today"));
		assertEquals(Arrays.asList("org1", "org2"), lastMeta("setF7Value").get("value"));

		// Orgs in different time zones cannot be picked together.
		assertThrows(KDBizException.class, () -> view.closeForm(shown, picked(1L, 3L)));
	}

	@Test
	void refBillPickAndClearFlag() {
		BillEntityType bill = (BillEntityType) EntityMetadataCache.getDataEntityType(Example.BILL);
		DynamicObject b = new DynamicObject(bill);
		b.set("id", 7L);
		b.set("billno", "DB-007");
		ORM.putRows(Example.BILL, b);
		registerFgBill();
		FormMetadataCache.registerListFormConfig(Example.BILL, new FormConfig());
		FormMetadataCache.getListFormConfig(Example.BILL).setCaption(new LocaleString("list"));
		grid.setEntityNumber("fg_bill");
		grid.f7Click(Example.BILL, "srcbill.billno", "30", 1, 2);
		FormShowParameter shown = view.getLastShownForm();

		// A ref-bill pick sends the bill number as the value and the id as a string to the clicked
		// row 2.
		view.closeForm(shown, picked(7L));
		Map<String, Object> meta = lastMeta("setF7Value");
		assertEquals(2, meta.get("rowIndex"));
		assertEquals(Arrays.asList("DB-007"), meta.get("value"));
		assertEquals(Arrays.asList("7"), meta.get("id"));

		ListSelectedRowCollection clear = picked();
		clear.setClearFlag(true);
		// An empty selection with the clear flag set still reaches row 2, with an empty value
		// list.
		view.closeForm(shown, clear);
		meta = lastMeta("setF7Value");
		assertEquals(2, meta.get("rowIndex"));
		assertEquals(Collections.emptyList(), meta.get("value"));
	}

	@Test
	void textRowOpensTheMultiLineFormAndGetsLinesBack() {
		grid.postBack(Arrays.asList(row("entryentity.qty", "10", "1"), row("billno", "30", "A1")));
		// A number field opens nothing.
		grid.fieldValueClick(null, "entryentity.qty", "10", 1, 0);
		assertNull(view.getLastShownForm(), "a number row has no text form");
		grid.fieldValueClick(null, "billno", "30", 1, 1);
		FormShowParameter shown = view.getLastShownForm();
		assertEquals("bos_multitext", shown.getFormId());
		assertEquals(Arrays.asList("A1"), shown.getCustomParam("params"));
		// The text form's action id is "text", the row index and the field.
		assertEquals("text$1$billno", shown.getCloseCallBack().getActionId());

		// The returned text is trimmed and split on commas and newlines: " A1,B2\nC3 " becomes
		// three entries.
		view.closeForm(shown, " A1,B2\nC3 ");
		Map<String, Object> meta = lastMeta("setFieldValue");
		assertEquals(1, meta.get("rowIndex"));
		assertArrayEquals(new String[] { "A1", "B2", "C3" }, (String[]) meta.get("value"));
		// Whitespace-only text is sent as an empty string, not as an array.
		view.closeForm(shown, "  ");
		assertEquals("", lastMeta("setFieldValue").get("value"));
	}

	@Test
	void valueClickAndClientPushes() {
		List<Integer> clicked = new ArrayList<>();
		grid.addFilterGridValueClickListener(evt -> clicked.add(evt.getRow()));
		// The value-click listener receives the row index passed in.
		grid.filterGridValueClick(2);
		assertEquals(Arrays.asList(2), clicked);

		grid.setBtnStatus();
		assertEquals(true, lastArgs("setAddBtnStatus")[0]);
		grid.setEncoding();
		assertEquals(Collections.singletonMap("default", ""), lastArgs("setEncodingKeys")[0]);
		StubClientViewProxy proxy = view.getClientProxy();
		List<String> fields = Arrays.asList("billno");
		grid.setFilterFields(fields);
		grid.setCompareFilterFields(fields);
		// setEnabled(false) goes out as the "eb" field property with value false.
		grid.setEnabled(false);
		assertSame(fields, proxy.last("setFieldProperty", "filtergrid", "setFilterFields").getargs()[0]);
		assertSame(fields, proxy.last("setFieldProperty", "filtergrid", "setCompareFilterFields").getargs()[0]);
		assertEquals(false, proxy.last("setFieldProperty", "filtergrid", "eb").getargs()[0]);
	}
}
