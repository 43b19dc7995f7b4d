/*
 * Checks which basedata rows DataPermFilterHelper.queryBaseDataCollections returns for fields of
 * the bill dp_bill, and in what order. setUp registers the services, an org type with a sortcode
 * column and an item type with an enable column, and a bill whose main org is "org". Each test
 * sets field permissions, data rules, controller plug-ins or sort fields, then compares the
 * returned ids. Rows whose enable value is "0" never come back.
 */
package kd.bos.filter.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.IBasedataController;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.org.api.IOrgService;
import kd.bos.org.api.OrgServiceStub;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.PermissionServiceStub;
import kd.bos.service.ServiceFactory;

class DataPermFilterHelperTest {
	private PermissionServiceStub perm;
	private OrgServiceStub orgService;
	private BillEntityType bill;
	private BasedataEntityType org;
	private BasedataEntityType item;
	private MainOrgProp orgProp;
	private BasedataProp itemProp;

	/** A controller plug-in of the basedata type: leaves out numbers "O2" and "A01". */
	public static class NotO2 implements IBasedataController {
		@Override
		public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
			event.getQfilters().add(new QFilter("number", "not in", Arrays.asList("O2", "A01")));
		}
	}

	/**
	 * The third property is a text sortcode, or a BillStatusProp with the given name that serves
	 * as the enable flag. Either way it sits at index 2, which put relies on.
	 */
	private static BasedataEntityType type(String name, String extra) {
		BasedataEntityType t = new BasedataEntityType(name);
		t.registerProperty(new LongProp("id"));
		t.registerProperty(new TextProp("number"));
		t.registerProperty(extra == null ? new TextProp("sortcode") : new BillStatusProp(extra));
		t.setNumberProperty("number");
		EntityMetadataCache.registerDataEntityType(t);
		return t;
	}

	private static void put(BasedataEntityType t, long id, String number, String third) {
		DynamicObject o = new DynamicObject(t);
		o.set("id", id);
		o.set("number", number);
		o.set(t.getProperties().get(2).getName(), third);
		ORM.putRows(t.getName(), o);
	}

	@AfterEach
	void tearDown() {
		RequestContext.set(null);
	}

	@BeforeEach
	void setUp() {
		RequestContext.get().setCurrUserId(1L);
		ORM.clearRows();
		perm = new PermissionServiceStub();
		ServiceFactory.register(PermissionService.class, perm);
		orgService = new OrgServiceStub();
		ServiceFactory.register(IOrgService.class, orgService);
		org = type("dp_org", null);
		// Org sortcodes are O1 "3", O2 "1" and O3 "2". Item 13 (C03) has enable "0".
		put(org, 1L, "O1", "3");
		put(org, 2L, "O2", "1");
		put(org, 3L, "O3", "2");
		item = type("dp_item", "enable");
		put(item, 11L, "B02", "1");
		put(item, 12L, "A01", "1");
		put(item, 13L, "C03", "0");
		bill = new BillEntityType("dp_bill");
		bill.registerProperty(new LongProp("id"));
		orgProp = bill.registerProperty(new MainOrgProp("org", "dp_org"));
		itemProp = bill.registerProperty(new BasedataProp("item", "dp_item"));
		bill.setMainOrg("org");
		EntityMetadataCache.registerDataEntityType(bill);
	}

	private static List<Object> ids(DynamicObjectCollection rows) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject row : rows) {
			ids.add(row.get("id"));
		}
		return ids;
	}

	private List<Object> query(BasedataProp prop, BasedataEntityType dt, BasedataEntityType parentDt, boolean mainOrg) {
		// The helper works on the property's field of the bill. The query asks for "id,number"
		// with empty filters.
		DataPermFilterHelper helper = new DataPermFilterHelper("demo", prop.getName(), bill, 10, null);
		return ids(helper.queryBaseDataCollections(new QueryBaseDataParameterWithDt(prop, dt, parentDt, mainOrg,
				new ArrayList<>(), "", "id,number", null)));
	}

	@Test
	void plainPathLeavesOutDisabledAndKeepsDataRules() {
		// Disabled item 13 is left out. The rest come back as 12 (A01) then 11 (B02).
		assertEquals(Arrays.asList(12L, 11L), query(itemProp, item, null, false));
		// A data rule on the field narrows the result to the ids it allows that are also enabled:
		// {11, 13} leaves only 11.
		perm.setDataRule(1L, "dp_bill", "item", new QFilter("id", "in", Arrays.asList(11L, 13L)));
		assertEquals(Collections.singletonList(11L), query(itemProp, item, null, false));
	}

	@Test
	void permissionPathForTheMainOrg() {
		// Orgs 1–3 are permitted, and the NotO2 plug-in drops O2, which leaves 1 and 3.
		perm.setFieldPermOrgs(1L, "dp_bill", "org", Arrays.asList(1L, 2L, 3L));
		org.setBasedataControllersProp(Collections.singletonList(new Plugin(NotO2.class.getName())));
		assertEquals(Arrays.asList(1L, 3L), query(orgProp, org, null, true));
		// With the org sort fields set to sortcode, O3 ("2") comes before O1 ("3").
		orgService.setOrgSortFields("sortcode");
		assertEquals(Arrays.asList(3L, 1L), query(orgProp, org, null, true));
		// Narrowing the permitted orgs to {1} narrows the result to match.
		perm.setFieldPermOrgs(1L, "dp_bill", "org", Collections.singletonList(1L));
		assertEquals(Collections.singletonList(1L), query(orgProp, org, null, true));
	}

	@Test
	void dimensionFieldAndOrderByPk() {
		// Items become the data dimension field. Permitted {11, 12} minus A01, dropped by the
		// plug-in, leaves 11.
		bill.getPermissionControlType().setControlFunction(true);
		bill.getPermissionControlType().setDataDimensionField("dp_bill.item");
		perm.setFieldPermOrgs(1L, "dp_bill", "item", Arrays.asList(11L, 12L));
		item.setBasedataControllersProp(Collections.singletonList(new Plugin(NotO2.class.getName())));
		assertEquals(Collections.singletonList(11L), query(itemProp, item, item, false));
		// Without a number property and with no parent type, 11 and 12 come back in pk order.
		item.setNumberProperty(null);
		assertEquals(Arrays.asList(11L, 12L), query(itemProp, item, null, false));
		// a main org that is not the dimension field takes the plain path, ordered by the org sort fields
		orgService.setOrgSortFields("sortcode");
		// All three orgs are sorted by sortcode "1", "2", "3", giving 2, 3, 1.
		assertEquals(Arrays.asList(2L, 3L, 1L), query(orgProp, org, null, true));
	}
}
