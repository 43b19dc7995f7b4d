/*
 * Tests ORMUtil's static lookups for countries, area codes, administrative divisions and bill-type
 * forms. It reads rows seeded in the ORM stub and a telephone-format table created through DB.
 * setUp builds four countries (one with a blank area code and one disabled), two division levels,
 * six provinces and one city under 广东. tearDown restores zh_CN because one test switches the
 * request language to en_US.
 */
package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

class ORMUtilTest {

	/**
	 * Registers a basedata type with a long id, a multilingual name and the listed text
	 * properties, and puts it in the metadata cache where ORMUtil looks it up.
	 */
	private static BasedataEntityType type(String name, String... texts) {
		BasedataEntityType t = new BasedataEntityType(name);
		t.registerProperty(new LongProp("id"));
		t.registerProperty(new MuliLangTextProp("name"));
		for (String p : texts) {
			t.registerProperty(new TextProp(p));
		}
		EntityMetadataCache.registerDataEntityType(t);
		return t;
	}

	/**
	 * The values must alternate key and value; an odd count reads past the end of the array and
	 * throws. The name is stored under zh_CN only, and the stored row is returned so callers can
	 * add languages or reference it.
	 */
	private static DynamicObject row(BasedataEntityType t, long id, String name, Object... values) {
		DynamicObject o = new DynamicObject(t);
		o.set("id", id);
		o.set("name", new LocaleString("zh_CN", name));
		for (int i = 0; i < values.length; i += 2) {
			o.set((String) values[i], values[i + 1]);
		}
		ORM.putRows(t.getName(), o);
		return o;
	}

	@BeforeEach
	void setUp() {
		ORM.clearRows();
		BasedataEntityType country = type("bd_country", "number", "areacode", "simplespell", "description",
				"twocountrycode");
		country.registerProperty(new BillStatusProp("enable"));
		DynamicObject cn = row(country, 1, "中国", "number", "CN", "areacode", "86", "enable", "1");
		cn.getLocaleString("name").setItem("en_US", "China");
		row(country, 2, "美国", "number", "US", "areacode", "1", "enable", "1");
		// AQ's area code is a single space and MY is disabled, so neither appears in
		// getCountryAndAreaCode; getCountrys still returns all four.
		row(country, 3, "南极", "number", "AQ", "areacode", " ", "enable", "1");
		row(country, 4, "马来", "number", "MY", "areacode", "60", "enable", "0");
		// Per-country phone rules: segment is a comma list whose ranges expand, so 130-132,150
		// becomes 130, 131, 132 and 150. fischeck is 1 for China and 0 for the US.
		DB.execute(DBRoute.base, "create table if not exists t_cts_telephoneformat (fcountryid bigint, fdigit varchar(10),"
				+ " fsegment varchar(100), fischeck char(1))");
		DB.execute(DBRoute.base, "delete from t_cts_telephoneformat");
		DB.execute(DBRoute.base, "insert into t_cts_telephoneformat values (1, '11', '130-132,150', '1'), (2, '10', '201', '0')");

		BasedataEntityType level = type("bd_admindivisionlevel");
		level.registerProperty(new BasedataProp("country", "bd_country"));
		// Levels are inserted as 12 then 11, and the result is expected as 11 then 12, so the
		// order is not insertion order.
		row(level, 12, "市", "country", cn);
		row(level, 11, "省", "country", cn);
		BasedataEntityType div = type("bd_admindivision", "simplespell", "fullname");
		div.registerProperty(new DynamicProperty("level", Integer.class));
		div.registerProperty(new BasedataProp("parent", "bd_admindivision"));
		div.registerProperty(new BasedataProp("country", "bd_country"));
		// 北京 has a lowercase spell and 某地 an empty one. The expected groups put bj under A-G, and
		// 某地 in no group, while the mobile variant still returns all six.
		String[][] provinces = {{"广东", "GD"}, {"北京", "bj"}, {"湖南", "HN"}, {"四川", "SC"}, {"浙江", "ZJ"}, {"某地", ""}};
		for (int i = 0; i < provinces.length; i++) {
			row(div, 100 + i, provinces[i][0], "simplespell", provinces[i][1], "level", 1, "country", cn);
		}
		// City 200 sits under province 100; its fullname is split on the underscore into
		// adminvisionAry.
		row(div, 200, "广州", "level", 2, "country", cn, "parent", ORM.getStoredRow("bd_admindivision", 100L),
				"fullname", "广东省_广州市");
	}

	@AfterEach
	void tearDown() {
		RequestContext.get().setLang(Lang.zh_CN);
	}

	@Test
	void countriesAndAreaCodesGroupedByInitial() {
		assertEquals(4, ORMUtil.getCountrys().size());
		assertEquals("中国", ORMUtil.getCountrys().get(0).get("name"));

		Map<String, List<Map<String, Object>>> byLetter = ORMUtil.getCountryAndAreaCode();
		// blank area code and disabled country left out; initials from the pinyin of the name
		assertEquals(Arrays.asList("M", "Z"), Arrays.asList(byLetter.keySet().toArray()));
		// China's entry uses the area code as id and adds the digit count and the expanded segment
		// set from the phone table.
		Map<String, Object> china = byLetter.get("Z").get(0);
		assertEquals("86", china.get("id"));
		assertEquals("11", china.get("digit"));
		assertEquals(new HashSet<>(Arrays.asList("130", "131", "132", "150")), china.get("segment"));
		// the US rule is not checked (fischeck '0')
		assertFalse(byLetter.get("M").get(0).containsKey("digit"));

		// Under en_US, China's name is China, so its entry moves to the C group.
		RequestContext.get().setLang(Lang.en_US);
		assertEquals("86", ORMUtil.getCountryAndAreaCode().get("C").get(0).get("id"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void adminDivisions() {
		assertEquals("[{name=省, id=11}, {name=市, id=12}]", ORMUtil.getAdmindivisionLevelsByCountryId("1").toString());
		List<Map<String, Object>> groups = ORMUtil.getProvincesByCountryId("1");
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> group : groups) {
			sb.append(group.get("groupTitle"));
			for (Map<?, ?> item : (List<Map<?, ?>>) group.get("items")) {
				sb.append(' ').append(item.get("name"));
			}
			sb.append(';');
		}
		assertEquals("A-G 广东 北京;H-K 湖南;L-S 四川;T-Z 浙江;", sb.toString());
		// Country 2 has no divisions, so both province lookups return empty.
		assertEquals(Collections.emptyList(), ORMUtil.getProvincesByCountryId("2"));
		assertEquals(6, ORMUtil.getProvincesByCountryIdForMobile("1").size());
		assertTrue(ORMUtil.getProvincesByCountryIdForMobile("2").isEmpty());

		assertEquals("广州", ORMUtil.getAdminDivisionsByParentId("100").get(0).get("name"));
		Map<String, Object> info = ORMUtil.getAdminDivisionInfo("200");
		assertEquals(1L, info.get("countryId"));
		assertEquals("中国", info.get("countryName"));
		assertEquals(Arrays.asList("广东省", "广州市"), Arrays.asList((String[]) info.get("adminvisionAry")));
	}

	@Test
	void loadAndFormIdOfBillType() {
		// Only the listed fields are loaded, and the enable filter keeps three of the four
		// countries.
		DynamicObject[] rows = ORMUtil.load("bd_country", "id, number", new QFilter[] {new QFilter("enable", "=", '1')});
		assertEquals(3, rows.length);
		assertEquals("CN", rows[0].getString("number"));
		assertFalse(rows[0].containsProperty("areacode"));

		// Form metadata uses a text primary key, so bill types reference forms by string id.
		BasedataEntityType meta = new BasedataEntityType("bos_formmeta");
		meta.registerProperty(new TextProp("id")).setPrimaryKey(true);
		meta.registerProperty(new TextProp("number"));
		EntityMetadataCache.registerDataEntityType(meta);
		BasedataEntityType billType = type("bos_billtype", "number", "layoutsolution");
		billType.registerProperty(new BasedataProp("billformid", "bos_formmeta"));
		for (String[] f : new String[][] {{"demo_bill", "demo_bill"}, {"L1", "demo_bill_l1"}}) {
			DynamicObject o = new DynamicObject(meta);
			o.set("id", f[0]);
			o.set("number", f[1]);
			ORM.putRows("bos_formmeta", o);
		}
		DynamicObject form = ORM.getStoredRow("bos_formmeta", "demo_bill");
		row(billType, 1, "标准", "billformid", form);
		row(billType, 2, "布局", "billformid", form, "layoutsolution", "L1");
		// Without a layout solution the bill type's form number is returned; with L1 the layout
		// form's number demo_bill_l1 is returned.
		assertEquals("demo_bill", ORMUtil.getFormIdByBillTypeId(1));
		assertEquals("demo_bill_l1", ORMUtil.getFormIdByBillTypeId(2));
	}
}
