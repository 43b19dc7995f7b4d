/*
 * Tests UserEdit: the mobile F7 in list or tree style, data selection driven by a plugin listener,
 * the PC list with a layout and sub-org flag, endSelect by open id with a cancelling listener, and
 * pushing a yzj filter to the client. setUp seeds users 5 and 6, sets the bill's user to 6, clears
 * the bos_user parameter and registers a mobile list config whose caption the list must show.
 */
package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.*;

import kd.bos.basedata.query.UserQuery;
import kd.bos.dataentity.entity.*;
import kd.bos.entity.*;
import kd.bos.entity.property.*;
import kd.bos.form.*;
import kd.bos.list.*;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.stub.*;

class UserEditTest {
	private StubDataModel model;
	private UserProp userProp;
	/**
	 * Every user F7 here is expected to carry exactly this enable filter.
	 */
	private final List<QFilter> enabled = Collections.singletonList(new QFilter("enable", "=", "1"));

	@BeforeEach
	void setUp() {
		ORM.clearRows();
		BasedataEntityType user = new BasedataEntityType("bos_user");
		user.registerProperty(new LongProp("id"));
		user.registerProperty(new TextProp("name"));
		user.registerProperty(new BillStatusProp("enable"));
		EntityMetadataCache.registerDataEntityType(user);
		for (long id = 5; id <= 6; id++) {
			DynamicObject o = new DynamicObject(user);
			o.set("id", id);
			o.set("enable", "1");
			ORM.putRows("bos_user", o);
		}
		BillEntityType bill = new BillEntityType("user_bill");
		bill.registerProperty(new LongProp("id"));
		userProp = bill.registerProperty(new UserProp("user", "bos_user"));
		EntityMetadataCache.registerDataEntityType(bill);
		model = new StubDataModel(bill);
		model.setValue("user", 6L);
		ParameterReader.setBillParameter("bos_user", null);
		FormConfig config = new FormConfig();
		config.setCaption(new LocaleString("用户"));
		FormMetadataCache.registerMobListFormConfig("bos_user", config);
	}

	private UserEdit edit(StubFormView view) {
		view.setModel(model);
		UserEdit e = new UserEdit();
		e.setKey("user");
		view.addControl(e);
		return e;
	}

	@Test
	void mobileClickOpensUserListOrTree() {
		OrgEditTest.viewStyle("bos_user", "list");
		StubMobileView view = new StubMobileView("user_bill");
		UserEdit e = edit(view);
		// Multi-select shows up as isMulti in tree style, and the list style sends the current
		// user 6 as selected rows.
		e.setUserF7MultipleSelect(true);
		e.click();
		MobileListShowParameter list = (MobileListShowParameter) view.getShownForms().get(0);
		assertEquals("bos_user", list.getBillFormId());
		assertEquals("用户", list.getCaption());
		assertArrayEquals(new Object[] {6L}, list.getSelectedRows());
		assertEquals(enabled, list.getListFilterParameter().getQFilters());
		// Changing the parameter between clicks switches the target to the bos_mobileuserlist
		// tree, which gets the filter serialized in _otherFilters_.
		OrgEditTest.viewStyle("bos_user", "tree");
		e.click();
		FormShowParameter tree = view.getShownForms().get(1);
		assertEquals("bos_mobileuserlist", tree.getFormId());
		assertEquals(1, tree.getCustomParam("_F7Style_"));
		assertEquals(true, tree.getCustomParam("isMulti"));
		assertEquals(enabled.get(0).toSerializedString(), tree.getCustomParam("_otherFilters_"));
		e.addBeforeF7SelectListener(evt -> evt.setCancel(true));
		e.click();
		assertEquals(2, view.getShownForms().size());
	}

	@Test
	void showDataSelectTakesPluginChoices() {
		StubMobileView view = new StubMobileView("user_bill");
		UserEdit e = edit(view);
		CloseCallBack back = new CloseCallBack("my.Plugin", "pick");
		// Values set by the listener appear in the shown form, including the same callback
		// instance. On a PC view showDataSelect opens nothing.
		e.addDataSelectEventListener(evt -> {
			evt.setMultiple(true);
			evt.setSelectedValues(Arrays.asList(5L));
			evt.setCloseCallBack(back);
		});
		e.showDataSelect();
		FormShowParameter p = view.getShownForms().get(0);
		assertEquals(true, p.getCustomParam("isMulti"));
		assertEquals(Arrays.asList(5L), p.getCustomParam("selected"));
		assertSame(back, p.getCloseCallBack());
		StubFormView pc = new StubFormView("user_bill");
		edit(pc).showDataSelect();
		assertTrue(pc.getShownForms().isEmpty());
	}

	@Test
	void pcClickOpensUserListWithFilters() {
		StubFormView view = new StubFormView("user_bill");
		UserEdit e = edit(view);
		e.setIsIncludeAllSub(true);
		// A layout id on the property replaces bos_user as the list form id.
		userProp.setLayoutId("bos_user_layout");
		e.click();
		ListShowParameter p = (ListShowParameter) view.getShownForms().get(0);
		assertEquals("bos_user_layout", p.getBillFormId());
		assertEquals(enabled, p.getListFilterParameter().getQFilters());
		assertEquals(true, p.getCustomParam("isIncludeAllSub"));
	}

	@Test
	void endSelectByOpenIdAndYzjFilter() {
		StubFormView view = new StubFormView("user_bill");
		UserEdit e = edit(view);
		// open5 resolves to user 5. An unknown id keeps the value and posts a notification, and a
		// cancelling listener keeps user 6.
		UserQuery.registerOpenId("open5", 5L);
		e.endSelect(new ArrayList<>(Arrays.asList("open5")));
		assertEquals(5L, ((DynamicObject) model.getValue("user")).getPkValue());
		e.endSelect(new ArrayList<>(Arrays.asList("unknown")));
		assertEquals("用户在当前组织不存在！", view.getNotifications().get(0)[1]);
		model.setValue("user", 6L);
		e.addEndSelectEventListener(evt -> evt.setCancel(true));
		e.endSelect(new ArrayList<>(Arrays.asList("open5")));
		assertEquals(6L, ((DynamicObject) model.getValue("user")).getPkValue());

		// The filter is pushed as an updateControlMetadata action holding the field key and a
		// filter map.
		e.setYzjFilter("dept=1");
		StubClientViewProxy.Action a = view.getClientProxy().last("addAction", null, "updateControlMetadata");
		assertEquals(Arrays.asList("user", Collections.singletonMap("filter", "dept=1")), a.getargs()[0]);
	}
}
