/*
 * Tests GridConfigRenderUtils, which sends an entry grid's column setup to the client through
 * invokeControlMethod. createGridColumns is sent when the config is disabled or rebuilt from
 * old-style rows; updateGridColumnMetaData is sent when a saved layout, freeze list, initial
 * fields or server filter mode change the columns. Client form metadata comes from JSON registered
 * with the metadata service stub. Each test starts from the example bill and materials, the
 * cell-sum option on, and no saved grid config.
 */
package kd.bos.form.gridconfig;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.property.FlexProp;
import kd.bos.example.Example;
import kd.bos.flex.FlexService;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FlexEdit;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.IListColumnGroupConfig;
import kd.bos.orm.ORM;
import kd.bos.param.ParameterReader;
import kd.bos.param.constant.UserParaType;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.MetadataServiceStub;
import kd.bos.stub.StubBillView;
import kd.bos.stub.StubClientViewProxy;
import kd.bos.userconfig.GridConfigDAO;

class GridConfigRenderUtilsTest {

	/**
	 * Six columns written with single quotes; json turns them into double quotes before parsing.
	 */
	static final String COLS = "{'dataIndex':'rk'},{'dataIndex':'seq','vi':63},"
			+ "{'dataIndex':'material','vi':63,'header':{'zh_CN':'物料'},'w':{'zh_CN':'120px'}},"
			+ "{'dataIndex':'qty','vi':63,'text-align':'right','sort':false},"
			+ "{'dataIndex':'price','vi':63},{'dataIndex':'amount','vi':63}";

	private StubBillView view;
	private EntryGrid grid;
	private StubClientViewProxy proxy;

	static String json(String s) {
		return s.replace('\'', '"');
	}

	static Object parse(String s) {
		return SerializationUtils.fromJsonString(json(s), Object.class);
	}

	@BeforeEach
	void setUp() {
		ORM.clearRows();
		Example.registerMetadata();
		Example.putMaterials();
		cellSumOption(true);
		// Removes any saved layout so only tests that save one see it.
		new GridConfigDAO().deleteGridConfig(Example.BILL, Example.ENTRY);
		view = Example.createView();
		grid = view.getControl(Example.ENTRY);
		proxy = view.getClientProxy();
	}

	private void meta(String columns) {
		meta(Example.BILL, columns);
	}

	/**
	 * Registers the columns as the entryentity item inside a panel of formId's client metadata.
	 */
	private void meta(String formId, String columns) {
		((MetadataServiceStub) ServiceFactory.getService(MetadataService.class)).registerClientFormMeta(formId,
				json("{'items':[{'id':'panel','items':[{'id':'entryentity','columns':[" + columns + "]}]}]}"));
	}

	/**
	 * Returns the first argument of the last invokeControlMethod call for the entry grid and the
	 * given method.
	 */
	private Object sent(String method) {
		return proxy.last("invokeControlMethod", Example.ENTRY, method).getargs()[0];
	}

	private List<String> keys(List<GridConfigurationRow> rows) {
		List<String> keys = new ArrayList<>();
		rows.forEach(r -> keys.add(r.getFieldKey()));
		return keys;
	}

	/**
	 * Stores the grid option object for the current user, the example bill and its entry.
	 */
	private static void cellSumOption(boolean cellSum) {
		MainEntityType optionType = new MainEntityType("bos_gridoptiontpl");
		optionType.registerProperty(new DynamicProperty("iscellsum", Boolean.class));
		DynamicObject option = new DynamicObject(optionType);
		option.set("iscellsum", cellSum);
		ParameterReader.setUserOptionParameter(RequestContext.get().getCurrUserId(), Example.BILL, "bos_gridoptiontpl",
				UserParaType.GRID, Example.ENTRY, option);
	}

	@Test
	void noSavedLayoutSendsOnlyCellSumOption() {
		meta(COLS);
		cellSumOption(false);

		// Without a saved layout exactly one call is made, carrying only the cell-sum flag.
		GridConfigRenderUtils.renderGridConfig(view, Example.ENTRY);
		assertEquals(1, proxy.getActions().size());
		assertEquals(parse("{'isCellSum':false}"), sent("createGridColumns"));
	}

	@Test
	void disableSendsTheMetadataColumns() {
		meta(COLS);
		GridConfigRenderUtils.disableGridConfig(view, Example.ENTRY);
		assertEquals(parse("[" + COLS + "]"), ((Map<?, ?>) sent("createGridColumns")).get("columns"));
	}

	@Test
	void disableSendsTheColumnsOfTheOpenLayoutForm() {
		meta(COLS);
		meta("demo_bill_layout2", "{'dataIndex':'rk'},{'dataIndex':'qty','vi':63}");
		// With a layout form id on the show parameter, that form's columns are sent.
		view.getFormShowParameter().setFormId("demo_bill_layout2");
		GridConfigRenderUtils.disableGridConfig(view, Example.ENTRY);
		assertEquals(parse("[{'dataIndex':'rk'},{'dataIndex':'qty','vi':63}]"),
				((Map<?, ?>) sent("createGridColumns")).get("columns"));
	}

	@Test
	void deprecatedFormRebuildsTheColumns() {
		meta(COLS);
		GridConfigurationRow qty = new GridConfigurationRow(null, 80, "center", "qty");
		qty.setHide(true);
		// Hidden qty becomes vi 0 with center alignment and width 80. It moves right after rk and
		// seq, ahead of the columns with no row.
		GridConfigRenderUtils.renderGridConfig(view, Example.ENTRY, Arrays.asList(qty));
		assertEquals(parse("[{'dataIndex':'rk'},{'dataIndex':'seq','vi':63},"
				+ "{'dataIndex':'qty','vi':0,'text-align':'center','sort':false,'isFixed':false,'w':{'zh_CN':'80'}},"
				+ "{'dataIndex':'material','vi':63,'header':{'zh_CN':'物料'},'w':{'zh_CN':'120px'}},"
				+ "{'dataIndex':'price','vi':63},{'dataIndex':'amount','vi':63}]"),
				((Map<?, ?>) sent("createGridColumns")).get("columns"));
	}

	@Test
	void serverFilterModeAddsDynamicColumnsAndFilterOptions() {
		// price is dropped from the metadata; server filter mode adds it back at the end with
		// filter options. Two renders still send only one metadata update.
		meta(COLS.replace(",{'dataIndex':'price','vi':63}", ""));
		view.getPageCache().put("MODEL_BOSENTRYSERVERFILTERSORT", "true");
		GridConfigRenderUtils.renderGridConfig(view, Example.ENTRY);
		GridConfigRenderUtils.renderGridConfig(view, Example.ENTRY);
		assertEquals(1, proxy.find("invokeControlMethod", Example.ENTRY, "updateGridColumnMetaData").size());
		assertEquals(parse("{'columns':[{'dataIndex':'rk'},{'dataIndex':'seq'},"
				+ "{'dataIndex':'material','isBaseData':true,'filterItems':[],'sort':true},"
				+ "{'dataIndex':'qty','isBaseData':false,'filterItems':[],'sort':false},"
				+ "{'dataIndex':'amount','isBaseData':false,'filterItems':[],'sort':true},"
				+ "{'dataIndex':'price','isBaseData':false,'filterItems':[],'sort':true}]}"),
				sent("updateGridColumnMetaData"));
	}

	@Test
	void freezeListAndInitialFields() {
		meta(COLS);
		// Material is marked false and qty true, yet both become fixed, while price with no flag
		// does not.
		grid.setFreezeList(new ArrayList<>(Arrays.asList(freeze("material", "false"), freeze("qty", "true"),
				freeze("price", null))));
		Map<String, String> amountHidden = new HashMap<>();
		amountHidden.put("fieldkey", "amount");
		amountHidden.put("isvisible", "false");
		// A field with isvisible false is sent with vi 0.
		grid.setInitField(Arrays.asList(amountHidden));

		GridConfigRenderUtils.renderGridConfig(view, Example.ENTRY);
		assertEquals(parse("{'columns':[{'dataIndex':'rk'},{'dataIndex':'seq'},{'dataIndex':'material','isFixed':true},"
				+ "{'dataIndex':'qty','isFixed':true},{'dataIndex':'price'},{'dataIndex':'amount','vi':0}]}"),
				sent("updateGridColumnMetaData"));
	}

	private static Map<String, String> freeze(String key, String isFreeze) {
		Map<String, String> map = new HashMap<>();
		map.put("freezelistkey", key);
		if (isFreeze != null) {
			map.put("isfreeze", isFreeze);
		}
		return map;
	}

	/**
	 * Its list key is the container key, and setFixed stores into fixed so the test can read it.
	 */
	static class Group extends Container implements IListColumnGroupConfig {
		boolean fixed;

		public String getListFieldKey() {
			return getKey();
		}

		public void setFixed(boolean fixed) {
			this.fixed = fixed;
		}
	}

	private static AbstractListColumn column(String key) {
		AbstractListColumn column = new AbstractListColumn() {
		};
		column.setKey(key);
		return column;
	}

	@Test
	void listColumnsFrozenWithTheirGroups() {
		AbstractListColumn billno = column("billno");
		Group group = new Group();
		group.setKey("grp");
		Group inner = new Group();
		AbstractListColumn deep = column("deep");
		inner.addItem(deep);
		group.addItem(inner);
		AbstractListColumn after = column("after");
		after.setListFieldKey("after");
		List<Map<String, String>> freezeList = new ArrayList<>(
				Arrays.asList(freeze("billno", "false"), freeze("grp", "true"), freeze("after", null)));

		// billno's flag is rewritten to true. Fixing the group also fixes the nested group and its
		// column, while after stays unfixed.
		GridConfigRenderUtils.setListColumnFixed(Arrays.asList(billno, group, after), freezeList);
		assertEquals("true", freezeList.get(0).get("isfreeze"));
		assertTrue(billno.isFixed() && group.fixed && inner.fixed && deep.isFixed());
		assertFalse(after.isFixed());
	}

	@Test
	void nestedColumnGroupsFollowTheSavedLayout() {
		// The saved layout lists grp with amount hidden, an unknown gone and material. gone is
		// dropped, amount comes first inside grp with vi 0, and rk and qty keep their metadata
		// places.
		meta("{'dataIndex':'rk'},{'dataIndex':'material','vi':63},{'dataIndex':'grp','vi':63,'children':["
				+ "{'dataIndex':'price','vi':63},{'dataIndex':'amount','vi':63}]},{'dataIndex':'qty','vi':63}");
		GridConfigurationRow amount = new GridConfigurationRow(null, 0, null, "amount");
		amount.setHide(true);
		GridConfigurationRow group = new GridConfigurationRow(null, 0, null, "grp");
		group.setChildren(Arrays.asList(amount));
		new GridConfigDAO().saveGridConfig(Example.BILL, Example.ENTRY,
				Arrays.asList(group, new GridConfigurationRow(null, 0, null, "gone"),
						new GridConfigurationRow(null, 0, null, "material")));

		GridConfigRenderUtils.renderGridConfig(view, Example.ENTRY);
		assertEquals(parse("{'columns':[{'dataIndex':'rk'},{'dataIndex':'grp','children':[{'dataIndex':'amount','vi':0},"
				+ "{'dataIndex':'price'}]},{'dataIndex':'material'},{'dataIndex':'qty'}]}"),
				sent("updateGridColumnMetaData"));
	}

	@Test
	void fieldApInfoKeepsConfigurableColumnsOfTheStatus() {
		// rk, qty with vi 55 and price with vi 14 are left out in the default status, and EDIT
		// adds price. amount's width 88 comes from 88.5px; 50% is not used.
		meta("{'dataIndex':'rk'},{'dataIndex':'material'},{'dataIndex':'qty','vi':55},{'dataIndex':'price','vi':14},"
				+ "{'dataIndex':'amount','vi':63,'w':{'zh_CN':'50%','en_US':'88.5px'}}");
		List<GridConfigurationRow> rows = GridConfigRenderUtils.getFieldApInfo(view, Example.BILL, Example.ENTRY);
		assertEquals(Arrays.asList("material", "amount"), keys(rows));
		assertEquals(88, rows.get(1).getColWidth());
		view.setBillStatus(BillOperationStatus.EDIT);
		assertEquals(Arrays.asList("material", "price", "amount"),
				keys(GridConfigRenderUtils.getFieldApInfo(view, Example.BILL, Example.ENTRY)));
	}

	@Test
	void flexSplitColumnsAreChildren() {
		BillEntityType bill = (BillEntityType) EntityMetadataCache.getDataEntityType(Example.BILL);
		((BasedataEntityType) EntityMetadataCache.getDataEntityType(Example.MATERIAL)).setFlexProperty("auxpty");
		((EntryType) bill.getAllEntities().get(Example.ENTRY)).registerProperty(new FlexProp("auxflex", "bd_flexaux"))
				.setBasePropertyKey("material");
		FlexService.registerFlexProperty(1, "color", "颜色");
		FlexService.registerFlexProperty(2, "size", "尺寸");
		FlexService.setBaseUseFlexProperties(Example.MATERIAL, 1001L, "auxpty", Arrays.asList(1L, 2L));
		view = Example.createView();
		grid = view.getControl(Example.ENTRY);
		FlexEdit flex = new FlexEdit();
		flex.setKey("auxflex");
		grid.addItem(flex);
		view.setRootControl(view.getRootControl());
		meta(COLS + ",{'dataIndex':'auxflex','editor':{'type':'flexfield'}}");

		view.bindData();
		// Index 4 is auxflex, after material, qty, price and amount, and its children are the
		// split columns of material 1001 with their registered names.
		GridConfigurationRow row = GridConfigRenderUtils.getFieldApInfo(view, Example.BILL, Example.ENTRY).get(4);
		assertEquals("auxflex", row.getFieldKey());
		assertEquals(Arrays.asList("auxflex_color", "auxflex_size"), keys(row.getChildren()));
		assertEquals("尺寸", row.getChildren().get(1).getFieldName().get("zh_CN"));
	}
}
