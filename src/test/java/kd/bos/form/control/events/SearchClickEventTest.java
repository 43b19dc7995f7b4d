/*
 * Tests SearchClickEvent and the two plug-in argument wrappers built on it, using the example bill
 * metadata extended with a main-org property "org" and a Boolean "closed". search reproduces what
 * a filter container does: FilterBuilder and FilterObject turn the rows into QFilters, and the
 * event gets the rows under one category plus the fast-filter QFilters. The tests then read values
 * back by field name, check that id rows are typed by their id field, that field-compare rows are
 * kept apart, and that filters added by plug-ins append rows.
 */
package kd.bos.form.control.events;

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

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.CompareTypeValue;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.example.Example;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MobFilterSortSearchClickArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StubFilterModel;

class SearchClickEventTest {
	private BillEntityType bill;
	private StubFilterModel model;

	@BeforeEach
	void setUp() {
		bill = Example.registerMetadata();
		// bos_org has to be registered as base data so that the org property can reference it, and
		// setMainOrg makes "org" the field that getSelectMainOrgIds reads.
		Example.registerBasedata("bos_org");
		bill.registerProperty(new MainOrgProp("org", "bos_org")).setDisplayName(new LocaleString("组织"));
		bill.registerProperty(new DynamicProperty("closed", Boolean.class));
		bill.setMainOrg("org");
		model = new StubFilterModel(bill, "demo_bill_list");
	}

	/**
	 * Builds one filter row in the shape the container posts. FieldName, Compare and Value are
	 * each mutable lists, because the code under test adds to them, as with the "Id" entries.
	 */
	static Map<String, List<Object>> row(String field, String compare, Object... values) {
		Map<String, List<Object>> r = new HashMap<>();
		r.put("FieldName", new ArrayList<>(Collections.singletonList(field)));
		r.put("Compare", new ArrayList<>(Collections.singletonList(compare)));
		r.put("Value", new ArrayList<>(Arrays.asList(values)));
		return r;
	}

	/** What a filter container does on a search click: rows to QFilters, then the event. */
	private SearchClickEvent search(List<Map<String, List<Object>>> rows, List<QFilter> fast, String category) {
		FilterObject fo = model.getFilterObject();
		// The scheme setting has to be applied before buildFilter, otherwise getFilterResult would
		// have no QFilters to hand to the parameter.
		new FilterBuilder(bill, fo).setSchemeSetting(rows, true);
		fo.buildFilter(true);
		FilterParameter p = new FilterParameter();
		p.setQFilters(fo.getFilterResult().getQFilters());
		Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
		// The schemefilter and fastfilter keys are always present; the rows then replace the list
		// under the chosen category, including schemefilter itself.
		values.put("schemefilter", new ArrayList<>());
		values.put("fastfilter", new ArrayList<>());
		values.put(category, rows);
		return new SearchClickEvent(this, values, null, model, p, null, fast);
	}

	@Test
	void searchParsesValuesQFiltersAndMainOrgs() {
		Map<String, List<Object>> byId = row("org.name", "10", "华南");
		// The "Id" entry "7" on the org row is what comes back from getSelectMainOrgIds, as the
		// Long 7.
		byId.put("Id", new ArrayList<>(Collections.singletonList("7")));
		List<Map<String, List<Object>>> rows = new ArrayList<>(Arrays.asList(row("billno", "20", "B0"), byId));
		QFilter fast = new QFilter("billno", "like", "%B%");
		SearchClickEvent e = search(rows, new ArrayList<>(Collections.singletonList(fast)), "schemefilter");

		assertEquals("B0", e.getFilterValue("billno"));
		// For billno, getQFilter returns the fast-filter instance that was passed in.
		assertSame(fast, e.getQFilter("billno"));
		assertEquals(Collections.singletonList(7L), e.getSelectMainOrgIds());
		FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(e);
		assertEquals("B0", args.getFilterValue("billno"));
		assertEquals(Collections.singletonList(7L), args.getSelectMainOrgIds());
		assertEquals("B0", new MobFilterSortSearchClickArgs(e).getFilterValue("billno"));
		// other categories (common filters) are matched on the field name
		assertEquals("B0", search(rows, new ArrayList<>(), "commonfilter").getFilterValue("billno"));
	}

	@Test
	void schemeRowsMatchedByNameAndByIdAndTypedByFieldType() {
		// Two ids, "1001" and "1002", stand for the two names, so the value read back is [1001L,
		// 1002L], typed by the id field. In the same way "1","2" on seq become Integers, and
		// "true" on closed becomes Boolean.TRUE.
		Map<String, List<Object>> byId = row("entryentity.material.name", "30", "螺栓", "螺母");
		byId.put("Id", new ArrayList<>(Arrays.asList("1001", "1002")));
		Map<String, List<Object>> nameOnly = row("org.name", "10", "华南");
		List<Map<String, List<Object>>> rows = new ArrayList<>(Arrays.asList(byId, nameOnly,
				row("entryentity.seq", "30", "1", "2"),
				row("closed", "10", "true")));
		SearchClickEvent e = search(rows, new ArrayList<>(), "schemefilter");

		// the row with ids matches the converted id row: typed by the id field (Long)
		assertEquals(Arrays.asList(1001L, 1002L), e.getFilterValue("entryentity.material.name"));
		assertEquals("华南", e.getFilterValue("org.name"));
		assertEquals(Arrays.asList(1, 2), e.getFilterValue("entryentity.seq"));
		assertEquals(Boolean.TRUE, e.getFilterValue("closed"));
		// billno has no row here, so it yields null.
		assertNull(e.getFilterValue("billno"));
	}

	@Test
	void fieldCompareRowsGoToTheirOwnMap() {
		FilterField qty = model.getFilterObject().getAllFilterFields().get("entryentity.qty");
		// Field-compare types are enabled on qty so that the row with compare "-3" and another
		// field name as its value is accepted; it is then reported as FIELDGREATEROREQUAL against
		// ["entryentity.price"], and getFilterValue gives null.
		qty.setCompareTypes(EntityTypeUtil.setCompareTypes(new ArrayList<>(qty.getCompareTypes()), true));
		SearchClickEvent e = search(new ArrayList<>(Collections.singletonList(row("entryentity.qty", "-3", "entryentity.price"))),
				new ArrayList<>(), "schemefilter");

		assertNull(e.getFilterValue("entryentity.qty"));
		List<CompareTypeValue> values = e.getFieldCompareFilterValue("entryentity.qty");
		assertEquals(CompareTypeEnum.FIELDGREATEROREQUAL, values.get(0).getCompareType());
		assertEquals(Collections.singletonList("entryentity.price"), values.get(0).getValue());
	}

	@Test
	void pluginFiltersAddToTheRows() {
		SearchClickEvent e = search(new ArrayList<>(), new ArrayList<>(), "schemefilter");
		FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(e);
		// addFilter and addConstFilter each append a scheme row, in call order, with the value as
		// given, here BigDecimal 3; addFastFilter instead adds to the fast filter values.
		args.addFilter("entryentity.qty", CompareTypeEnum.GREATER, new BigDecimal("3"));
		args.addConstFilter("billno", CompareTypeEnum.ISNOTNULL);
		args.addFastFilter("billno", "B1");

		List<Map<String, List<Object>>> scheme = e.getFilterValues().get("schemefilter");
		assertEquals(Arrays.asList("entryentity.qty", "billno"),
				Arrays.asList(scheme.get(0).get("FieldName").get(0), scheme.get(1).get("FieldName").get(0)));
		assertEquals(Collections.singletonList(new BigDecimal("3")), scheme.get(0).get("Value"));
		assertEquals(Collections.singletonList("41"), scheme.get(1).get("Value"));
		assertEquals(Collections.singletonList("B1"), args.getFastFilterValues().get(0).get("Value"));

		// a custom category takes plug-in rows first
		e.getFilterValues().put("customfilter", new ArrayList<>());
		new MobFilterSortSearchClickArgs(e).addFilter("billno", CompareTypeEnum.EQUAL, "B2");
		assertEquals(Collections.singletonList("B2"), e.getFilterValues().get("customfilter").get(0).get("Value"));

		// Both invalid additions throw KDBizException and leave the custom rows unchanged, still
		// one row.
		assertThrows(KDBizException.class, () -> e.addFilter("entryentity.qty", "-1", "entryentity.price"));
		assertThrows(KDBizException.class, () -> e.addFilter("billno", CompareTypeEnum.GREATER, "x"));
		assertEquals(1, e.getFilterValues().get("customfilter").size());
	}
}
