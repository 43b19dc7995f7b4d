/*
 * Tests pasting rows into the entry grid by number or name through setRowDataByNumber. setUp adds
 * a multi-select material field "mats", a fourth material whose name matches material 1002, and
 * name and enable tables for the four materials for the name lookups below. Each test pastes rows
 * as a row index plus a data map and reads the resulting material ids and quantities from the
 * model, with a set-row-data listener, a data rule, a plug-in and page-cache settings shaping what
 * is applied.
 */
package kd.bos.form.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.example.Example;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.PermissionServiceStub;
import kd.bos.service.ServiceFactory;
import kd.bos.stub.StubBillView;
import kd.bos.stub.StubDataModel;

/** E6: pasting rows by number or name (EntryGrid.setRowDataByNumber through EntryGridSetRowData). */
public class EntryGridSetRowDataTest {

	private static final String ENTRY = Example.ENTRY;

	private StubBillView view;
	private StubDataModel model;
	private EntryGrid grid;

	@BeforeEach
	void setUp() {
		// Registered anew before each test so a data rule set by another test is not kept.
		ServiceFactory.register(PermissionService.class, new PermissionServiceStub());
		ORM.clearRows();
		BillEntityType bill = Example.registerMetadata();
		((EntityType) bill.getAllEntities().get(ENTRY)).registerProperty(new MulBasedataProp("mats", Example.MATERIAL));
		Example.putMaterials();
		DynamicObject twin = new DynamicObject(EntityMetadataCache.getDataEntityType(Example.MATERIAL));
		twin.set("id", 1004L);
		twin.set("number", "M004");
		twin.set("name", new LocaleString("螺母"));
		ORM.putRows(Example.MATERIAL, twin);
		// Tables are created when missing and emptied, so a rerun on the same database starts from
		// the same four rows.
		DB.execute(DBRoute.base, "create table if not exists t_bd_material (fid bigint primary key, fenable char(1))");
		DB.execute(DBRoute.base, "create table if not exists t_bd_material_l (fid bigint, fname varchar(80))");
		DB.execute(DBRoute.base, "delete from t_bd_material");
		DB.execute(DBRoute.base, "delete from t_bd_material_l");
		// Ids 1001 to 1004 get these names; 1002 and 1004 share one, which makes that name
		// ambiguous.
		String[] names = { "螺栓", "螺母", "垫圈", "螺母" };
		for (int i = 0; i < names.length; i++) {
			DB.execute(DBRoute.base, "insert into t_bd_material (fid, fenable) values (?, '1')", 1001L + i);
			DB.execute(DBRoute.base, "insert into t_bd_material_l (fid, fname) values (?, ?)", 1001L + i, names[i]);
		}
		view = Example.createView();
		model = (StubDataModel) view.getModel();
		view.bindData();
		grid = view.getControl(ENTRY);
	}

	/**
	 * Builds one pasted row: its row index under rk and its field values under data.
	 */
	private static Map<String, Object> row(int rk, Object... kv) {
		Map<String, Object> data = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			data.put((String) kv[i], kv[i + 1]);
		}
		Map<String, Object> row = new HashMap<>();
		row.put("rk", rk);
		row.put("data", data);
		return row;
	}

	private Object material(int row) {
		DynamicObject m = (DynamicObject) model.getValue("material", row);
		return m == null ? null : m.getPkValue();
	}

	@Test
	void pasteSetsNumbersAndNamesAndAddsRows() {
		// Row 0 sets material by number, qty as text and mats from a list split at both ";" and
		// ","; row 1 uses a name and row 2 an unknown number.
		grid.setRowDataByNumber(Arrays.asList(row(0, "material", "M002", "qty", "4", "mats", "M001;垫圈,M009"), row(1, "material", "垫圈"),
				row(2, "material", "M009", "qty", "1")));
		// Three rows were pasted into two, so one row is added.
		assertEquals(3, model.getEntryRowCount(ENTRY));
		assertEquals(1002L, material(0));
		assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) model.getValue("qty", 0)));
		assertEquals(1003L, material(1));
		// M009 matches nothing, so row 2's material stays empty while its qty of 1 is still set.
		assertNull(material(2));
		List<Object> mats = new ArrayList<>();
		for (DynamicObject m : (DynamicObjectCollection) model.getValue("mats", 0)) {
			mats.add(m.getDynamicObject(MulBasedataProp.BASEDATA_ID).getPkValue());
		}
		// In mats, M001 and the name give 1001 and 1003; the unknown M009 is dropped.
		assertEquals(Arrays.asList(1001L, 1003L), mats);
		assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) model.getValue("qty", 2)));
	}

	@Test
	void ambiguousNamesAndFilteredNumbersAreCleared() {
		List<EntryGridSetRowDataEvent> seen = new ArrayList<>();
		grid.addSetRowDataListener(new EntryGridSetRowDataListener() {
			@Override
			public void entryGridSetRowData(EntryGridSetRowDataEvent e) {
				seen.add(e);
				// The listener narrows material lookups with an extra filter that excludes M003.
				e.getQFilters().put("material", new ArrayList<>(Collections.singletonList(new QFilter("number", "!=", "M003"))));
			}
		});
		PermissionServiceStub permissions = new PermissionServiceStub();
		// The user's data rule on material excludes M002.
		permissions.setDataRule(RequestContext.get().getCurrUserId(), Example.BILL, "material", new QFilter("number", "!=", "M002"));
		ServiceFactory.register(PermissionService.class, permissions);
		grid.setRowDataByNumber(Arrays.asList(row(0, "material", "螺母"), row(1, "material", "M003"), row(2, "material", "M002"),
				row(3, "material", "M001")));
		// The shared name matches 1002 and 1004, so row 0 is cleared; M003 fails the listener
		// filter and M002 the data rule, leaving only M001 set.
		assertNull(material(0));
		assertNull(material(1));
		assertNull(material(2));
		assertEquals(1001L, material(3));
		// The listener runs once for the whole paste and sees all four material values.
		assertEquals(1, seen.size());
		assertEquals(4, seen.get(0).getValues().get("material").size());
	}

	@Test
	void noRowsAreAddedWhenAutoAddIsOffAndPluginsMayCancel() {
		view.addPlugin(new IFormPlugin() {
			@Override
			public void setView(IFormView view) {
			}

			@Override
			public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
				// The plug-in cancels only the qty post-back on row 1.
				e.setCancel("qty".equals(e.getKey()) && e.getRowIndex() == 1);
			}
		});
		view.getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
		grid.setRowDataByNumber(Arrays.asList(row(0, "qty", "6"), row(1, "material", "M001", "qty", "8"),
				row(2, "material", "M002")));
		// Auto-add is off, so the third pasted row is dropped and the entry keeps two rows.
		assertEquals(2, model.getEntryRowCount(ENTRY));
		assertEquals(1001L, material(1));
		assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) model.getValue("qty", 0)));
		// Row 1's material is set, but its qty stays zero because the plug-in cancelled it.
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("qty", 1)));

		// With at most one row per paste, two rows are refused as a whole with a notification
		// naming the limit, and row 0 keeps its qty of 6.
		view.getPageCache().put("BOS.setRowDataByNumberMaxRowSize", "1");
		grid.setRowDataByNumber(Arrays.asList(row(0, "qty", "1"), row(1, "qty", "1")));
		assertEquals("单次粘贴不允许超过1行，当前粘贴已超最大行数，请减少行数再试。", view.getNotifications().get(0)[1]);
		assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) model.getValue("qty", 0)));
	}
}
