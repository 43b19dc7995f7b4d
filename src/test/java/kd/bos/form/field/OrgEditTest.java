/*
 * Tests OrgEdit on mobile and PC views. The view_style parameter and the org function decide which
 * F7 form a click opens; the tests also check the filters and custom params passed, cancelling
 * through before-select listeners, and writing the choice back through the close callback or
 * endSelect with yzj ids. setUp seeds two enabled orgs, yzj1 and yzj2, and a bill with org and
 * parentorg fields, sets org to 1 and clears the bos_org bill parameter.
 */
package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.*;
import kd.bos.entity.datamodel.*;
import kd.bos.entity.property.*;
import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.form.*;
import kd.bos.list.*;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.stub.*;

class OrgEditTest {
	private StubDataModel model;
	private OrgProp orgProp;
	/**
	 * Every F7 these tests open is expected to carry exactly this enable filter.
	 */
	private final QFilter enabled = new QFilter("enable", "=", "1");

	@BeforeEach
	void setUp() {
		ORM.clearRows();
		BasedataEntityType org = new BasedataEntityType("bos_org");
		org.registerProperty(new LongProp("id"));
		org.registerProperty(new TextProp("number"));
		org.registerProperty(new TextProp("name"));
		org.registerProperty(new TextProp("yzjorgid"));
		org.registerProperty(new BillStatusProp("enable"));
		EntityMetadataCache.registerDataEntityType(org);
		for (long id = 1; id <= 2; id++) {
			DynamicObject o = new DynamicObject(org);
			o.set("id", id);
			o.set("number", "O" + id);
			o.set("yzjorgid", "yzj" + id);
			o.set("enable", "1");
			ORM.putRows("bos_org", o);
		}
		BillEntityType bill = new BillEntityType("org_bill");
		bill.registerProperty(new LongProp("id"));
		orgProp = bill.registerProperty(new OrgProp("org", "bos_org"));
		bill.registerProperty(new OrgProp("parentorg", "bos_org"));
		EntityMetadataCache.registerDataEntityType(bill);
		model = new StubDataModel(bill);
		model.setValue("org", 1L);
		// A null parameter drops any view_style left by an earlier test.
		ParameterReader.setBillParameter("bos_org", null);
	}

	/**
	 * Attaches the shared model to the view, then adds an edit keyed on org.
	 */
	private OrgEdit edit(StubFormView view) {
		view.setModel(model);
		OrgEdit e = new OrgEdit();
		e.setKey("org");
		view.addControl(e);
		return e;
	}

	/**
	 * Registers a bill parameter holding only view_style for formId; UserEditTest calls it too.
	 */
	static void viewStyle(String formId, String style) {
		DynamicObjectType t = new DynamicObjectType("param");
		t.registerProperty(new TextProp("view_style"));
		DynamicObject p = new DynamicObject(t);
		p.set("view_style", style);
		ParameterReader.setBillParameter(formId, p);
	}

	@Test
	void mobileClickOpensOrgTree() {
		viewStyle("bos_org", "tree");
		// The relation to parentorg sends parentorg's value 2 as orgpkid. The tree form gets the
		// filter serialized in _otherFilters_ and the current org 1 as selected.
		orgProp.setOrgRelation(Collections.singletonList(new OrgRelationItem("parentorg", "1")));
		model.setValue("parentorg", 2L);
		StubMobileView view = new StubMobileView("org_bill");
		edit(view).click();
		FormShowParameter p = view.getShownForms().get(0);
		assertEquals("bos_mobileorglist", p.getFormId());
		assertEquals(ShowType.Floating, p.getOpenStyle().getShowType());
		assertEquals(1, p.getCustomParam("_F7Style_"));
		assertEquals(enabled.toSerializedString(), p.getCustomParam("_otherFilters_"));
		assertEquals(false, p.getCustomParam("islockfunc"));
		assertArrayEquals(new Object[] {1L}, (Object[]) p.getCustomParam("selected"));
		assertEquals(2L, ((java.util.Map<?, ?>) p.getCustomParam("orgRelation")).get("orgpkid"));
		assertEquals("org", p.getCloseCallBack().getControlKey());
	}

	@Test
	void mobileListStyleAndListeners() {
		viewStyle("bos_org", "list");
		StubMobileView view = new StubMobileView("org_bill");
		OrgEdit e = edit(view);
		// List style opens bos_adminorg. The next listener sets orgFuncId 02, which switches the
		// list to bos_org, and the cancelling listener stops the third click, leaving two forms.
		e.click();
		MobileListShowParameter p = (MobileListShowParameter) view.getShownForms().get(0);
		assertEquals("bos_adminorg", p.getBillFormId());
		assertEquals(Collections.singletonList(enabled), p.getListFilterParameter().getQFilters());
		e.addBeforeF7SelectListener(evt -> evt.getFormShowParameter().setCustomParam("orgFuncId", "02"));
		e.click();
		assertEquals("bos_org", ((ListShowParameter) view.getShownForms().get(1)).getBillFormId());
		e.addBeforeF7SelectListener(evt -> evt.setCancel(true));
		e.click();
		assertEquals(2, view.getShownForms().size());
	}

	@Test
	void pcClickOpensOrgListWithPermissionFilters() {
		StubFormView view = new StubFormView("org_bill");
		OrgEdit e = edit(view);
		// Setting 01 on the edit opens bos_org with the function locked, while the same value on
		// the property makes createShowForm return bos_adminorg.
		e.setOrgFunc("01");
		e.click();
		ListShowParameter p = (ListShowParameter) view.getShownForms().get(0);
		assertEquals("bos_org", p.getBillFormId());
		assertEquals(Collections.singletonList(enabled), p.getListFilterParameter().getQFilters());
		assertEquals("01", p.getCustomParam("orgFuncId"));
		assertEquals(true, p.getCustomParam("islockfunc"));
		orgProp.setOrgFunc("01");
		assertEquals("bos_adminorg", e.createShowForm(orgProp).getFormId());
	}

	@Test
	void closedCallBackAndYzjSelection() {
		StubFormView view = new StubFormView("org_bill");
		OrgEdit e = edit(view);
		// The page cache value 15 comes back from getOrgRtnSelFunc after the list closes.
		view.getPageCache().put("orgF7SelViewTreeType", "15");
		e.click();
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		rows.add(new ListSelectedRow(2L));
		view.closeForm(view.getShownForms().get(0), rows);
		assertEquals("15", e.getOrgRtnSelFunc());
		assertEquals(2L, ((DynamicObject) model.getValue("org")).getPkValue());

		// endSelect maps a yzj id to its org: yzj1 selects org 1, and an unknown id keeps the
		// value and posts a notification.
		e.endSelect(new ArrayList<>(Arrays.asList("yzj1")));
		assertEquals(1L, ((DynamicObject) model.getValue("org")).getPkValue());
		e.endSelect(new ArrayList<>(Arrays.asList("nobody")));
		assertEquals(1L, ((DynamicObject) model.getValue("org")).getPkValue());
		assertEquals("当前组织不存在！", view.getNotifications().get(0)[1]);
	}
}
