/*
 * Tests FlexValueReader, which resolves a flex field's dimension values given as "number:=X" or
 * "id:=N" into base data or assistant data rows. It saves one flex data row per combination and
 * returns that row's id again for the same combination. setUp registers orgs 5 to 10, assistant
 * group 77 created by org 7, four assistant rows with different creators and control strategies,
 * and four customers (number C02 twice, C04 disabled). It also registers a flex type (customer f1,
 * assistant f2, text f3) and a bill holding it, and gives view fv_view the org chain 10 → 7 → 5.
 * Tests cover single lookups, errors, base data control, batch loading and assistant org checks.
 */
package kd.bos.form.operate.webapi;

import kd.bos.example.Example;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.*;
import kd.bos.exception.KDBizException;
import kd.bos.org.api.IOrgService;
import kd.bos.org.api.OrgServiceStub;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.AssistantDataServiceStub;
import kd.bos.service.BaseDataServiceStub;
import kd.bos.service.IAssistantDataService;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.stub.StubDataModel;

class FlexValueReaderTest {
	private static final String ASST = "bos_assistantdata_detail";
	private FlexEntityType flex;
	private BasedataProp material;
	private FlexProp flexProp;
	private AssistantProp color;
	private StubDataModel model;

	/**
	 * Builds a row of an already registered entity with id, number and extra key/value pairs,
	 * stores it and returns it.
	 */
	private static DynamicObject row(String entity, long id, String number, Object... kv) {
		DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
		o.set("id", id);
		o.set("number", number);
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], kv[i + 1]);
		}
		ORM.putRows(entity, o);
		return o;
	}

	@BeforeEach
	void setUp() {
		ORM.clearRows();
		Example.registerBasedata("bos_org");
		Example.registerBasedata("bos_assistantdatagroup").registerProperty(new OrgProp("createorg", "bos_org"));
		BasedataEntityType asst = Example.registerBasedata(ASST);
		asst.registerProperty(new BasedataProp("group", "bos_assistantdatagroup"));
		asst.registerProperty(new OrgProp("createorg", "bos_org"));
		asst.registerProperty(new TextProp("ctrlstrategy"));
		// Assistant rows are matched against the reader's org through createorg.
		asst.setMainOrg("createorg");
		BasedataEntityType cust = Example.registerBasedata("fv_cust");
		cust.registerProperty(new BillStatusProp("enable"));
		// enable is the forbid status, so rows with "0" (C04) are treated as disabled and lookups
		// by number do not find them.
		cust.setForbidStatus("enable");

		flex = new FlexEntityType("fv_flex");
		flex.registerProperty(new LongProp("id"));
		flex.registerProperty(new BasedataProp("f1", "fv_cust")).setDisplayName(new LocaleString("客户"));
		// Each base data dimension has a Long "_id" companion; the saved flex row stores the
		// resolved id there (f1_id, f2_id).
		flex.registerProperty(new DynamicProperty("f1_id", Long.class));
		color = flex.registerProperty(new AssistantProp("f2", ASST));
		// Assistant type "77" ties f2 to group 77, whose rows 51 to 54 are stored below.
		color.setAsstTypeId("77");
		color.setDisplayName(new LocaleString("颜色"));
		flex.registerProperty(new DynamicProperty("f2_id", Long.class));
		flex.registerProperty(new TextProp("f3"));
		EntityMetadataCache.registerDataEntityType(flex);

		BillEntityType bill = new BillEntityType("fv_bill");
		bill.registerProperty(new LongProp("id"));
		material = bill.registerProperty(new BasedataProp("material", "fv_cust"));
		flexProp = bill.registerProperty(new FlexProp("aux", "fv_flex"));
		flexProp.setDisplayName(new LocaleString("辅助属性"));
		EntityMetadataCache.registerDataEntityType(bill);
		// The model holds no data; it is only passed to ApiPropConvertContext together with the
		// org id.
		model = new StubDataModel(bill);

		for (long org = 5; org <= 10; org++) {
			row("bos_org", org, "O" + org);
		}
		row("bos_assistantdatagroup", 77, "G77", "createorg", ORM.getStoredRow("bos_org", 7L));
		row("fv_cust", 1, "C01", "enable", "1");
		row("fv_cust", 2, "C02", "enable", "1");
		// Ids 2 and 3 share number C02, which makes a lookup by that number ambiguous.
		row("fv_cust", 3, "C02", "enable", "1");
		row("fv_cust", 4, "C04", "enable", "0");
		DynamicObject g = ORM.getStoredRow("bos_assistantdatagroup", 77L);
		row(ASST, 51, "A1", "group", g, "createorg", ORM.getStoredRow("bos_org", 5L), "ctrlstrategy", "1");
		row(ASST, 52, "A2", "group", g, "createorg", ORM.getStoredRow("bos_org", 9L), "ctrlstrategy", "1");
		row(ASST, 53, "A3", "group", g, "createorg", ORM.getStoredRow("bos_org", 9L), "ctrlstrategy", "2");
		row(ASST, 54, "A4", "group", g, "createorg", ORM.getStoredRow("bos_org", 5L), "ctrlstrategy", "3");
		((AssistantDataServiceStub) ServiceFactory.getService(IAssistantDataService.class)).setAssistantDataCtrlView(77L, "fv_view");
		// Group 77's control view is fv_view, where 10's parent is 7 and 7's parent is 5, so org
		// 10 has superiors 7 and 5.
		OrgServiceStub orgs = (OrgServiceStub) ServiceFactory.getService(IOrgService.class);
		orgs.setParent("fv_view", 10L, 7L);
		orgs.setParent("fv_view", 7L, 5L);
	}

	private static Map<String, Object> dims(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * The five-argument call returns a JSONObject whose "id" is the saved or reused flex data row.
	 */
	private Object idOf(FlexValueReader reader, Map<String, Object> dims) {
		return ((JSONObject) reader.getFlexValue(material, flexProp, flex, dims, 1L)).get("id");
	}

	/**
	 * Returns the KDBizException message thrown by the four-argument call.
	 */
	private String error(FlexValueReader reader, Map<String, Object> dims) {
		return assertThrows(KDBizException.class, () -> reader.getFlexValue(material, flexProp, flex, dims)).getMessage();
	}

	@Test
	void getFlexValueSavesTheCombinationOnce() {
		FlexValueReader reader = new FlexValueReader(new ApiPropConvertContext(model, 0L));
		// The first call stores a flex row with f1_id 1 and f3 "red".
		Object id = idOf(reader, dims("f1", "number:=C01", "f3", "red"));
		DynamicObject saved = ORM.getStoredRow("fv_flex", id);
		assertEquals(1L, saved.get("f1_id"));
		assertEquals("red", saved.get("f3"));
		// the same combination, by id this time, by a new reader: the same flex data
		assertEquals(id, idOf(new FlexValueReader(new ApiPropConvertContext(model, 0L)), dims("f1", "id:=1", "f3", "red")));
		// Changing only f3 gives a new combination and so a new row; empty dims return null.
		assertNotEquals(id, idOf(reader, dims("f1", "number:=C01", "f3", "blue")));
		assertNull(reader.getFlexValue(material, flexProp, flex, dims()));
	}

	@Test
	void getFlexValueErrors() {
		FlexValueReader reader = new FlexValueReader(new ApiPropConvertContext(model, 0L));
		// An unknown number and the disabled C04 give the same kind of message, with the value in
		// brackets for C09; C02 matches two rows and gets a different one; disabled id 4 gives a
		// third message carrying the id.
		assertTrue(error(reader, dims("f1", "number:=C09")).contains("找不到启用的数据：[C09]"));
		assertTrue(error(reader, dims("f1", "number:=C04")).contains("找不到启用的数据"));
		assertTrue(error(reader, dims("f1", "number:=C02")).contains("根据number=C02找到多条记录"));
		assertTrue(error(reader, dims("f1", "id:=4")).contains("数据不存在：4"));
	}

	@Test
	void getFlexValueUnderBaseDataControlAndOrgScope() {
		// Under org 10, fv_cust is controlled and only ids 1 and 4 are assigned, so C02 (ids 2 and
		// 3) is out of scope.
		BaseDataServiceStub control = new BaseDataServiceStub();
		control.assign("fv_cust", 10L, 1L, 4L);
		model.setService(IBaseDataService.class, control);
		FlexValueReader reader = new FlexValueReader(new ApiPropConvertContext(model, 10L));
		assertEquals(1L, ORM.getStoredRow("fv_flex", idOf(reader, dims("f1", "number:=C01"))).get("f1_id"));
		// assigned but disabled: the forbid filter joined to the search filter keeps it out
		assertTrue(error(reader, dims("f1", "number:=C04")).contains("找不到启用的数据"));
		assertTrue(error(reader, dims("f1", "number:=C02")).contains("找不到启用的数据"));
		// assistant data: created by a superior of org 10 passes, by org 9 is not found or not allowed
		assertEquals(51L, ORM.getStoredRow("fv_flex", idOf(reader, dims("f2", "number:=A1"))).get("f2_id"));
		assertTrue(error(reader, dims("f2", "number:=A2")).contains("找不到启用的数据"));
		assertTrue(error(reader, dims("f2", "id:=52")).contains("数据不存在：52"));
	}

	@Test
	void getFlexValueWithAMainOrgOutsideBaseDataControl() {
		// An empty control stub does not narrow the search for org 10, so C01 resolves normally.
		model.setService(IBaseDataService.class, new BaseDataServiceStub());
		FlexValueReader reader = new FlexValueReader(new ApiPropConvertContext(model, 10L));
		assertEquals(1L, ORM.getStoredRow("fv_flex", idOf(reader, dims("f1", "number:=C01", "f3", "free"))).get("f1_id"));
	}

	@Test
	void batchPathKeepsErrorsPerKey() {
		FlexValueReader reader = new FlexValueReader(new ApiPropConvertContext(model, 10L));
		Map<String, Map<Object, DynamicObject>> baseObjs = new HashMap<>();
		// Preloads matching rows into baseObjs by search field: customers limited to enabled id 1,
		// assistant rows limited to group 77.
		reader.getBaseValues(baseObjs, "fv_cust", "number", new QFilter[] {new QFilter("enable", "=", "1"), new QFilter("id", "=", 1L)});
		reader.getAssistBaseValues(baseObjs, ASST, "number", "77", new QFilter[] {new QFilter("group", "=", 77L)});
		Map<String, Object> ok = dims("f1", "number:=C01", "f2", "number:=A1", "f3", "x");
		Map<String, Object> missing = dims("f1", "number:=C09", "f2", "number:=A2");
		Map<String, Object> byId = dims("f1", "id:=2");
		// The three keys are resolved in one getFlexValues pass, after which getFlexValue on the
		// same reader returns each key's result or error.
		Set<FlexValueCacheKey> keys = new HashSet<>();
		keys.add(FlexValueCacheKey.create(material, flexProp, flex, byId, 0));
		keys.add(FlexValueCacheKey.create(material, flexProp, flex, ok, 0));
		keys.add(FlexValueCacheKey.create(material, flexProp, flex, missing, 0));
		reader.getFlexValues(baseObjs, keys);
		DynamicObject saved = ORM.getStoredRow("fv_flex", ((JSONObject) reader.getFlexValue(material, flexProp, flex, ok)).get("id"));
		assertEquals(51L, saved.get("f2_id"));
		assertEquals("x", saved.get("f3"));
		// id 2 was not preloaded (the filter allowed only id 1) yet still resolves, and f1_id is
		// 2.
		assertEquals(2L, ORM.getStoredRow("fv_flex", ((JSONObject) reader.getFlexValue(material, flexProp, flex, byId)).get("id")).get("f1_id"));
		// The errors of both failing dimensions are joined into one message, each naming its
		// property's display name.
		assertEquals("弹性域属性[客户]找不到启用的数据：[C09]，弹性域属性[颜色]找不到启用的数据：[A2]", error(reader, missing));
		// a search value loaded twice is ambiguous
		assertThrows(KDBizException.class, () -> reader.getBaseValues(baseObjs, "fv_cust", "number", new QFilter[] {new QFilter("id", "=", 1L)}));
	}

	@Test
	void assistantDataAgainstTheOrgsSuperiors() {
		FlexValueReader reader = new FlexValueReader(new ApiPropConvertContext(model, 10L));
		String[] fv = {"id", "x"};
		// The four assistant rows of group 77; the checks below expect them in the order 51, 52,
		// 53, 54.
		DynamicObject[] rows = reader.load(ASST, "id,createorg,ctrlstrategy", new QFilter[] {new QFilter("group", "=", 77L)});
		assertEquals(4, rows.length);
		// A1 from superior 5, A3 by its type's creator 7; A2 from org 9, A4 private to org 5
		assertNull(reader.validataAssistantPropWithOrgFilter(color, rows[0], color, fv));
		assertNotNull(reader.validataAssistantPropWithOrgFilter(color, rows[1], color, fv));
		assertNull(reader.validataAssistantPropWithOrgFilter(color, rows[2], color, fv));
		assertNotNull(reader.validataAssistantPropWithOrgFilter(color, rows[3], color, fv));
		// The overload that also takes the flex property throws KDBizException where the other one
		// returns a message.
		reader.validataAssistantPropWithOrgFilter(color, rows[0], flexProp, color, fv);
		assertThrows(KDBizException.class, () -> reader.validataAssistantPropWithOrgFilter(color, rows[1], flexProp, color, fv));
	}
}
