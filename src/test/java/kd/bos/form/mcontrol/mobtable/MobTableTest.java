/*
 * Exercises the mobile entry table control against a saved bill with two entry rows, checking the
 * columns, row data and format info it sends to the client. setUp registers the bill metadata and
 * a currency base data type, and makes currency the amount's control property. It then stores bill
 * 9 with two rows, registers a PC entry grid and client meta that supply headers and widths, and
 * builds a view whose model loads bill 9 and whose root holds the table with four columns. Each
 * test drives the table through bindData or getData and reads back the calls the stub client proxy
 * recorded. tearDown empties the shared client meta again.
 */
package kd.bos.form.mcontrol.mobtable;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.*;
import kd.bos.example.Example;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.AmountMobTableColumn;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.orm.ORM;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.MetadataServiceStub;
import kd.bos.stub.StubAttachmentMobTableColumn;
import kd.bos.stub.StubClientViewProxy;
import kd.bos.stub.StubDataModel;
import kd.bos.stub.StubMobileView;

class MobTableTest {
	/**
	 * Mobile form id; its form config names the bill entity, which ties the view to the bill's PC
	 * layout and client meta.
	 */
	private static final String MOB = "demo_bill_mob";
	private StubMobileView view;
	private MobTable table;

	/**
	 * Sets both key and entry key so the edit belongs to the example entry inside the PC grid;
	 * returns the same edit so it can be built inline.
	 */
	private static <T extends FieldEdit> T field(T edit, String key) {
		edit.setKey(key);
		edit.setEntryKey(Example.ENTRY);
		return edit;
	}

	/**
	 * The key becomes the column's dataIndex in what is sent, while mobTableField names the entry
	 * field shown, e.g. c_mat shows material.
	 */
	private static <T extends MobTableColumn> T column(T col, String key, String field) {
		col.setKey(key);
		col.setMobTableField(field);
		return col;
	}

	/**
	 * Takes alternating key and value arguments and keeps insertion order, so nested client meta
	 * keeps the order it is written in.
	 */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@BeforeEach
	void setUp() {
		// Stored rows are static and shared, so they are cleared before anything is registered or
		// stored for this test.
		ORM.clearRows();
		BillEntityType bill = Example.registerMetadata();
		Example.putMaterials();
		// A one-row currency base data type (id 1, CNY); the amount field needs it to carry
		// currency per row and in the format info.
		BasedataEntityType cur = new BasedataEntityType("bd_currency");
		cur.registerProperty(new LongProp("id"));
		cur.registerProperty(new TextProp("number"));
		cur.registerProperty(new MuliLangTextProp("name"));
		EntityMetadataCache.registerDataEntityType(cur);
		DynamicObject cny = new DynamicObject(cur);
		cny.set("id", 1L);
		cny.set("number", "CNY");
		cny.set("name", new LocaleString("zh_CN", "人民币"));
		ORM.putRows("bd_currency", cny);
		EntryType entry = (EntryType) ((EntryProp) bill.getProperty(Example.ENTRY)).getItemType();
		// Registering currency on the entry and making it amount's control property adds a
		// "currency" cell to each sent row, although no table column shows currency.
		entry.registerProperty(new CurrencyProp("currency", "bd_currency"));
		((AmountProp) entry.getProperty("amount")).setControlPropName("currency");

		// Bill 9 gets two rows: row i has id 90+i, material 1001+i, qty i+2 and amount 10.5, so
		// row 1 has material 1002 and qty 3, as bindData expects.
		DynamicObject saved = new DynamicObject(bill);
		saved.set("id", 9L);
		DynamicObjectCollection rows = saved.getDynamicObjectCollection(Example.ENTRY);
		for (int i = 0; i < 2; i++) {
			DynamicObject row = rows.addNew();
			row.set("id", 90L + i);
			row.set("material", ORM.getStoredRow(Example.MATERIAL, 1001L + i));
			row.set("qty", new BigDecimal(i + 2));
			row.set("amount", new BigDecimal("10.5"));
			row.set("currency", cny);
		}
		ORM.putRows(Example.BILL, saved);

		// Supplies the bill's PC form layout: one entry grid holding the material, qty and amount
		// edits.
		FormMetadataCache.registerRootControl(Example.BILL, () -> {
			FormRoot root = new FormRoot();
			EntryGrid grid = new EntryGrid();
			grid.setKey(Example.ENTRY);
			grid.addItem(field(new BasedataEdit(), "material"));
			grid.addItem(field(new DecimalEdit(), "qty"));
			grid.addItem(field(new AmountEdit(), "amount"));
			root.addItem(grid);
			return root;
		});
		FormConfig config = new FormConfig();
		config.setEntityTypeId(Example.BILL);
		FormMetadataCache.registerFormConfig(MOB, config);
		// PC grid columns: seq and checkbox have no table column; material carries header
		// "Material"; qty sits inside group's children with width 80, so the lookup must also
		// search nested children.
		List<Object> pcColumns = Arrays.asList(map("dataIndex", "seq"), map("dataIndex", "checkbox"),
				map("dataIndex", "material", "header", "Material"),
				map("dataIndex", "group", "children", Collections.singletonList(map("dataIndex", "qty", "width", 80))));
		// The entry's meta sits under a panel, so it is found by id below the top level.
		clientMeta(map("items", Collections.singletonList(map("id", "panel", "items",
				Collections.singletonList(map("id", Example.ENTRY, "columns", pcColumns))))));

		view = new StubMobileView(MOB);
		// The model loads stored bill 9, so the table reads the two saved rows by that primary
		// key.
		view.setModel(new StubDataModel(bill, BusinessDataReader.loadSingle(9L, bill)));
		table = new MobTable();
		table.setKey("mobtable");
		// entityId and "Key" (capital K) name the bill and the entry the table reads.
		table.setMobTableDataSource(map("entityId", Example.BILL, "Key", Example.ENTRY));
		table.addItem(column(new MobTableColumn(), "c_mat", "material"));
		table.addItem(column(new MobTableColumn(), "c_qty", "qty"));
		table.addItem(column(new AmountMobTableColumn(), "c_amt", "amount"));
		// The attachment field is not registered on the entry; its cell is expected to be null.
		table.addItem(column(new StubAttachmentMobTableColumn(), "c_att", "attachment"));
		FormRoot root = new FormRoot();
		root.addItem(table);
		view.setRootControl(root);
	}

	@AfterEach
	void tearDown() {
		// The metadata stub is shared across tests, so the bill's client meta is reset to an empty
		// map.
		clientMeta(new HashMap<>());
	}

	private static void clientMeta(Map<String, Object> meta) {
		((MetadataServiceStub) ServiceFactory.getService(MetadataService.class)).registerClientFormMeta(Example.BILL, meta);
	}

	/**
	 * Reads the last createGridColumns call recorded for "mobtable"; its first argument is a map
	 * whose "columns" entry is the column list.
	 */
	private List<Map<String, Object>> sentColumns() {
		StubClientViewProxy proxy = view.getClientProxy();
		return (List<Map<String, Object>>) ((Map<String, Object>) proxy.last("preInvokeControlMethod", "mobtable", "createGridColumns").getargs()[0]).get("columns");
	}

	/**
	 * Reads the first argument of the last setEntryProperty call for the given property, e.g.
	 * "data" or "fmtinfo".
	 */
	private Map<String, Object> sent(String prop) {
		return (Map<String, Object>) view.getClientProxy().last("setEntryProperty", "mobtable", prop).getargs()[0];
	}

	@Test
	void bindDataSendsColumnsRowsAndFormats() {
		view.bindData();
		List<Map<String, Object>> cols = sentColumns();
		// rk and fseq are placed before the four configured columns, and fseq is sent with visible
		// false because showSeq is off.
		assertEquals(Arrays.asList("rk", "fseq", "c_mat", "c_qty", "c_amt", "c_att"), cols.stream().map(c -> c.get("dataIndex")).collect(java.util.stream.Collectors.toList()));
		assertEquals(false, cols.get(1).get("visible"));
		// The data map holds rowcount, dataindex (column key to position in each row list) and
		// rows.
		Map<String, Object> data = sent("data");
		assertEquals(2, data.get("rowcount"));
		Map<String, Integer> index = (Map<String, Integer>) data.get("dataindex");
		List<Object> row = ((List<List<Object>>) data.get("rows")).get(1);
		// For the second row, rk is the zero-based index as a string ("1") and fseq is the
		// one-based sequence (2); the material cell is a three-item list built from material 1002.
		assertEquals("1", row.get(index.get("rk")));
		assertEquals(2, row.get(index.get("fseq")));
		assertEquals(Arrays.asList("1002", "螺母", "M002"), row.get(index.get("c_mat")));
		assertEquals(new BigDecimal(3), row.get(index.get("c_qty")));
		assertEquals(new BigDecimal("10.5"), row.get(index.get("c_amt")));
		assertEquals(Arrays.asList("CNY", "人民币", "CNY", "", ""), row.get(index.get("currency")));
		assertNull(row.get(index.get("c_att")));
		// currencyfmt gets one key per currency present; both rows use CNY, so there is a single
		// key.
		assertEquals(Collections.singleton("CNY"), ((Map<?, ?>) sent("fmtinfo").get("currencyfmt")).keySet());
		// a second bind sends the same columns again
		view.bindData();
		assertEquals(6, sentColumns().size());
	}

	@Test
	void showSeqAndFreezeList() {
		// With showSeq on, fseq is sent with no visible key at all, rather than visible true.
		table.setShowSeq(true);
		// Each freeze entry holds freezelistkey and isfreeze as the strings "true" or "false";
		// only c_qty is set to "true".
		List<Map<String, String>> freeze = new ArrayList<>();
		for (String key : new String[] {"c_mat", "c_qty", "c_amt"}) {
			freeze.add(new HashMap<>(Collections.singletonMap("freezelistkey", key)));
			freeze.get(freeze.size() - 1).put("isfreeze", "false");
		}
		freeze.get(1).put("isfreeze", "true");
		table.setFreezeList(freeze);
		view.bindData();
		List<Map<String, Object>> cols = sentColumns();
		assertNull(cols.get(1).get("visible"));
		// Freezing c_qty also fixes fseq and c_mat to its left, while c_amt to its right gets no
		// isFixed key.
		assertEquals(true, cols.get(1).get("isFixed"));
		assertEquals(Arrays.asList(true, true, null), Arrays.asList(cols.get(2).get("isFixed"), cols.get(3).get("isFixed"), cols.get(4).get("isFixed")));
	}

	@Test
	void columnFormatsFromThePcEntryMeta() {
		// The listener reads the "hide" custom param when the columns are created, so setting it
		// after adding the listener still removes c_att.
		table.addBeforeCreateMobTableColumnsListener(e -> e.getMobTableColumns().removeIf(c -> c.getKey().equals(e.getCustomParams().get("hide"))));
		table.setCustomParam("hide", "c_att");
		view.bindData();
		List<Map<String, Object>> cols = sentColumns();
		// Five columns remain: rk, fseq, c_mat, c_qty, c_amt. Index 2 takes its header from the PC
		// material column, index 3 takes width 80 from group's child, and c_amt has no PC column,
		// so it has no width.
		assertEquals(5, cols.size());
		assertEquals("Material", cols.get(2).get("header"));
		assertEquals(80, cols.get(3).get("width"));
		assertNull(cols.get(4).get("width"));
		// a card entry: its card fields give the meta
		clientMeta(map("items", Collections.singletonList(map("id", Example.ENTRY, "items", Collections.singletonList(
				map("id", "row", "items", Arrays.asList(map("id", "amount", "type", "cardfield", "dataIndex", "amount", "width", 120))))))));
		// A second table on the same data source, showing only amount; with rk and fseq first, its
		// amount column is at index 2 and takes width 120 from the card field found under the
		// "row" item.
		MobTable card = new MobTable();
		card.setKey("card");
		card.setMobTableDataSource(table.getMobTableDataSource());
		card.addItem(column(new AmountMobTableColumn(), "c_amt", "amount"));
		view.addControl(card);
		// bindData is called on this control alone, so only the "card" calls are recorded for it.
		card.bindData(null);
		Map<String, Object> col = (Map<String, Object>) view.getClientProxy().last("preInvokeControlMethod", "card", "createGridColumns").getargs()[0];
		assertEquals(120, ((List<Map<String, Object>>) col.get("columns")).get(2).get("width"));
	}

	@Test
	void dataFromProviderAndPackageDataListeners() {
		// getData needs no bind: it reads the rows of bill 9 through the data source, giving a
		// rowcount of 2.
		assertEquals(2, table.getData().getData().get("rowcount"));
		// a new bill (not saved) has no rows
		MobTable fresh = new MobTable();
		fresh.setMobTableDataSource(table.getMobTableDataSource());
		// The view's model becomes a new, unsaved bill, so the next table has no primary key and
		// its rowcount is 0.
		view.setModel(new StubDataModel((BillEntityType) EntityMetadataCache.getDataEntityType(Example.BILL)));
		view.addControl(fresh);
		assertEquals(0, fresh.getData().getData().get("rowcount"));
		MobTablePackageDataHandlerArgs args = new MobTablePackageDataHandlerArgs();
		args.setEntryKey(Example.ENTRY);
		args.setEntityTypeId(Example.BILL);
		// Each of 0, 0L, "" and null counts as no key, and the default handler returns an empty
		// collection.
		for (Object pk : new Object[] {0, 0L, "", null}) {
			args.setPkId(pk);
			assertTrue(new MobTablePackageDataHandler().getData(args).isEmpty(), "pk " + pk);
		}

		MobTable custom = new MobTable();
		custom.setKey("custom");
		view.addControl(custom);
		// A data provider set by the listener replaces the default read; its rowcount of 7 comes
		// through.
		custom.addMobTableDataProviderListener(e -> e.setMobTableDataProvider(new IMobTableModel() {
			public MobTableData getData() {
				MobTableData d = new MobTableData();
				d.getData().put("rowcount", 7);
				d.getData().put("extra", 1);
				return d;
			}
			public void setMobTableDataProvider(IMobTableModel p) {
			}
		}));
		// Only dataindex, rowcount and rows are kept in the result: "extra" is dropped and the two
		// missing keys come back null. Equality with a TreeMap is by content.
		assertEquals(map("dataindex", null, "rowcount", 7, "rows", null), new TreeMap<>(custom.getData().getData()));

		MobTable packaged = new MobTable();
		packaged.setMobTableDataSource(table.getMobTableDataSource());
		view.addControl(packaged);
		// The model is still the unsaved bill, so this handler forces primary key 9 before
		// delegating, which loads the two saved rows.
		packaged.addMobTablePackageDataHandlerListener(a -> a.setMobTablePackageDataHandler(new MobTablePackageDataHandler() {
			public DynamicObjectCollection getData(MobTablePackageDataHandlerArgs x) {
				x.setPkId(9L);
				return super.getData(x);
			}
		}));
		// The column list is changed directly, so only qty is packaged, after rk and fseq.
		packaged.getMobTableColumns().add(column(new MobTableColumn(), "c_qty", "qty"));
		MobTableData data = packaged.getData();
		assertEquals(2, data.getData().get("rowcount"));
		// Row 0 is rk "0", fseq 1 and qty 2.
		assertEquals(Arrays.asList("0", 1, new BigDecimal(2)), ((List<?>) data.getData().get("rows")).get(0));
	}

	@Test
	void customParamsAndAttachmentClick() {
		// The custom param is returned as stored and read back typed as a String.
		table.setCustomParam("billno", "B-1");
		String billno = table.getCustomParam("billno");
		assertEquals("B-1", billno);
		// "c" is the column key and "r" the row; the click opens the stub column's upload form
		// with fieldKey set from its mobTableField, the row, and lock true.
		table.attachmentClick(map("c", "c_att", "r", 1));
		assertEquals(StubAttachmentMobTableColumn.UPLOAD_FORM, view.getShownForms().get(0).getFormId());
		assertEquals(map("fieldKey", "attachment", "row", 1, "lock", true), new LinkedHashMap<>(view.getShownForms().get(0).getCustomParams()));
	}
}
