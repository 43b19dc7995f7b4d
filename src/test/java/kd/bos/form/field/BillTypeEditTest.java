/*
 * Tests BillTypeEdit against stub views and rows seeded through the ORM stub. A click opens the
 * bos_billtype list filtered to the current form. The status handed over follows billstatus and
 * whether the entity was loaded from the database. Picking another type asks for confirmation,
 * then either sets the value or reopens the bill in the type's layout form. setUp registers three
 * entity types, seeds form metadata and four bill types, and registers a form config with one
 * dynamic and one static plugin, so each test starts from bill type 1 on a new bill.
 */
package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.*;

import kd.bos.base.BillLayoutSchemeStore;
import kd.bos.bill.*;
import kd.bos.dataentity.entity.*;
import kd.bos.entity.*;
import kd.bos.entity.datamodel.*;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.*;
import kd.bos.form.*;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.*;

class BillTypeEditTest {
	private StubBillView view;
	private StubDataModel model;
	private BillTypeEdit edit;

	@BeforeEach
	void setUp() {
		// Empties the row store, so only the rows seeded below are visible to the test.
		ORM.clearRows();
		BasedataEntityType meta = new BasedataEntityType("bos_formmeta");
		meta.registerProperty(new TextProp("id")).setPrimaryKey(true);
		meta.registerProperty(new TextProp("number"));
		BasedataEntityType type = new BasedataEntityType("bos_billtype");
		type.registerProperty(new LongProp("id"));
		type.registerProperty(new TextProp("number"));
		type.registerProperty(new TextProp("name"));
		type.registerProperty(new BasedataProp("billformid", "bos_formmeta"));
		type.registerProperty(new TextProp("layoutsolution"));
		type.setNumberProperty("number");
		type.setNameProperty("name");
		BillEntityType bill = new BillEntityType("bt_bill");
		bill.registerProperty(new LongProp("id"));
		bill.registerProperty(new BillStatusProp("billstatus"));
		bill.registerProperty(new TextProp("remark"));
		bill.registerProperty(new BasedataProp("billtype", "bos_billtype"));
		bill.registerProperty(new MulBasedataProp("types", "bos_billtype"));
		EntityMetadataCache.registerDataEntityType(meta);
		EntityMetadataCache.registerDataEntityType(type);
		EntityMetadataCache.registerDataEntityType(bill);
		// Form metadata rows are keyed by id; only L3 has a number different from its id,
		// bt_bill_l3, which the layout tests expect as the reopened form id.
		for (String f : new String[] {"bt_bill", "L3", "other"}) {
			DynamicObject o = new DynamicObject(meta);
			o.set("id", f);
			o.set("number", f.equals("L3") ? "bt_bill_l3" : f);
			ORM.putRows("bos_formmeta", o);
		}
		// Each entry is id, form metadata id and layout solution. Types 1 to 3 belong to bt_bill
		// and type 4 to the form other, and only type 3 has a layout solution, L3.
		for (String[] t : new String[][] {{"1", "bt_bill", null}, {"2", "bt_bill", null}, {"3", "bt_bill", "L3"}, {"4", "other", null}}) {
			DynamicObject o = new DynamicObject(type);
			o.set("id", Long.valueOf(t[0]));
			o.set("number", "BT" + t[0]);
			o.set("name", "Type " + t[0]);
			o.set("billformid", ORM.getStoredRow("bos_formmeta", t[1]));
			o.set("layoutsolution", t[2]);
			ORM.putRows("bos_billtype", o);
		}
		// Only my.Dyn is flagged dynamic, and it alone is expected in the plugin list of the
		// reopened layout form.
		Plugin plugin = new Plugin("my.Dyn");
		plugin.setDynamicPlugin(true);
		FormConfig config = new FormConfig();
		config.setPlugins(Arrays.asList(plugin, new Plugin("my.Static")));
		FormMetadataCache.registerFormConfig("bt_bill", config);

		model = new StubDataModel(bill);
		// Status A with type 1 on an entity not loaded from the database is the case
		// eachBillStatus maps to ADDNEW.
		model.setValue("billstatus", "A");
		model.setValue("billtype", 1L);
		view = new StubBillView("bt_bill");
		view.setModel(model);
		edit = new BillTypeEdit();
		edit.setKey("billtype");
		edit.setDisplayName(new LocaleString("单据类型"));
		view.addControl(edit);
	}

	@Test
	void clickOpensBillTypesOfThisBill() {
		edit.click();
		// Closing the list with a selected row of pk 2 runs the close callback, which writes type
		// 2 into the model.
		ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
		assertEquals("bos_billtype", shown.getBillFormId());
		// The single filter keeps only bill types whose billformid is bt_bill, which leaves type 4
		// out.
		assertEquals(Collections.singletonList(new QFilter("billformid", "=", "bt_bill")),
				shown.getListFilterParameter().getQFilters());
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		rows.add(new ListSelectedRow(2L));
		view.closeForm(shown, rows);
		assertEquals(2L, pk());
	}

	private Object pk() {
		return ((DynamicObject) model.getValue("billtype")).getPkValue();
	}

	@Test
	void eachBillStatus() {
		// Each case is billstatus, fromDatabase flag and expected status: A gives ADDNEW on a new
		// entity and EDIT on a loaded one, B gives SUBMIT and C gives AUDIT.
		Object[][] cases = {{"A", false, BillOperationStatus.ADDNEW}, {"A", true, BillOperationStatus.EDIT},
				{"B", false, BillOperationStatus.SUBMIT}, {"C", false, BillOperationStatus.AUDIT}};
		for (Object[] c : cases) {
			model.setValue("billstatus", c[0]);
			model.getDataEntity().getDataEntityState().setFromDatabase((Boolean) c[1]);
			int shown = view.getShownForms().size();
			edit.click();
			assertEquals(c[2], ((BillShowParameter) view.getFormShowParameter()).getBillStatus());
			// Only ADDNEW opens the list straight away; every other status shows one confirmation
			// and opens no form.
			assertEquals(c[2] == BillOperationStatus.ADDNEW ? 0 : 1, view.getConfirms().size());
			assertEquals(c[2] == BillOperationStatus.ADDNEW ? shown + 1 : shown, view.getShownForms().size());
			// Cleared each round so the next case counts its own confirmation from zero.
			view.getConfirms().clear();
		}
		model.setValue("billstatus", "A");
		// A VIEW show status overrides billstatus A: the bill status becomes VIEW and the
		// confirmation uses YesNo, where switching types elsewhere uses OKCancel.
		view.getFormShowParameter().setStatus(OperationStatus.VIEW);
		edit.click();
		assertEquals(BillOperationStatus.VIEW, ((BillShowParameter) view.getFormShowParameter()).getBillStatus());
		assertEquals(MessageBoxOptions.YesNo, view.getConfirms().get(0).getOptions());
	}

	@Test
	void setItemByNumberOnlyFindsThisBillsTypes() {
		edit.setItemByNumber("BT2", -1);
		assertEquals(2L, pk());
		// BT4 belongs to the form other, so no type is found. The value stays 2 and a notification
		// quoting the display name from setUp is posted.
		edit.setItemByNumber("BT4", -1);
		assertEquals(2L, pk());
		assertEquals("“单据类型”的值不能为空。", view.getNotifications().get(0)[1]);
	}

	@Test
	void switchToSameFormSetsValue() {
		// Type 2 uses bt_bill with no layout, so answering Yes only sets the value and opens no
		// form.
		edit.setItemByIdFromClient(Arrays.asList((Object) 2L));
		assertEquals(MessageBoxOptions.OKCancel, view.getConfirms().get(0).getOptions());
		view.answerConfirm(MessageBoxResult.Yes);
		assertEquals(2L, pk());
		assertTrue(view.getShownForms().isEmpty());
	}

	@Test
	void switchToLayoutFormReopensOrCancelRestores() {
		// Type 3 carries layout L3. Cancel keeps type 1 and pushes its id, name and number back to
		// the client field.
		edit.setItemByIdFromClient(Arrays.asList((Object) "3"));
		view.answerConfirm(MessageBoxResult.Cancel);
		assertEquals(Arrays.asList("1", "Type 1", "BT1"),
				view.getClientProxy().last("setFieldProperty", "billtype", "v").getargs()[0]);
		assertTrue(view.getShownForms().isEmpty());
		edit.setItemByIdFromClient(Arrays.asList((Object) "3"));
		// Yes reopens the bill in the current form as bt_bill_l3 with bill type 3, a call source
		// tag and only the dynamic plugin. The model still holds 1 because the new form takes
		// over.
		view.answerConfirm(MessageBoxResult.Yes);
		BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
		assertEquals("bt_bill_l3", shown.getFormId());
		assertEquals("3", shown.getBillTypeId());
		assertEquals(ShowType.InCurrentForm, shown.getOpenStyle().getClientShowType());
		assertEquals("billType_showLayoutForm", shown.getCustomParam("bos_call_source_type"));
		assertEquals(Arrays.asList("my.Dyn"), shown.getCustPlugins());
		assertEquals(1L, pk());
	}

	@Test
	void switchWithoutBillTypeLayoutFollowsAssignedScheme() {
		// With this property set to false, the type's own layout solution is not used. The scheme
		// assigned for type 2 picks bt_bill_l2, while type 3, whose L3 is ignored, just becomes
		// the value without a new form.
		System.setProperty("kd.bos.billtype.layout", "false");
		try {
			BillLayoutSchemeStore.assign(0L, 2L, 77L, "bt_bill_l2");
			edit.setItemByIdFromClient(Arrays.asList((Object) "2"));
			view.answerConfirm(MessageBoxResult.Yes);
			BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
			assertEquals("bt_bill_l2", shown.getFormId());
			assertEquals("2", shown.getBillTypeId());
			edit.setItemByIdFromClient(Arrays.asList((Object) "3"));
			view.answerConfirm(MessageBoxResult.Yes);
			assertEquals(1, view.getShownForms().size());
			assertEquals(3L, pk());
		} finally {
			System.clearProperty("kd.bos.billtype.layout");
			BillLayoutSchemeStore.clear();
		}
	}

	@Test
	void bindRedirectsToLayoutOrCarriesValues() {
		model.setValue("billtype", 3L);
		// Binding with type 3 already selected redirects to its layout form.
		view.bindData();
		assertEquals("bt_bill_l3", view.getShownForms().get(0).getFormId());

		// A second view carries a dataEntity map for bt_bill. Binding copies remark, billtype 2
		// and both types into the model in place of the earlier type 1, and opens no form.
		StubBillView other = new StubBillView("bt_bill");
		other.setModel(model);
		FormShowParameter p = other.getFormShowParameter();
		Map<String, Object> carried = new HashMap<>();
		carried.put("remark", "carried");
		carried.put("billtype", 2L);
		carried.put("types", Arrays.asList(1L, 3L));
		p.setCustomParam("dataEntity", carried);
		p.setCustomParam("entityId", "bt_bill");
		BillTypeEdit e = new BillTypeEdit();
		e.setKey("billtype");
		other.addControl(e);
		model.setValue("billtype", 1L);
		e.bindData(new BindingContext(model.getDataEntity()));
		assertTrue(other.getShownForms().isEmpty());
		assertEquals("carried", model.getValue("remark"));
		assertEquals(2L, pk());
		assertEquals(2, ((List<?>) model.getValue("types")).size());
	}
}
