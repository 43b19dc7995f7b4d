/*
 * Runs a walk-through of the bill framework in a fixed order. registerMetadata puts both entity
 * types into EntityMetadataCache. putMaterials and createView then read them back from that cache
 * by name, and main drives the resulting view. The state they share is the static metadata cache
 * and the rows handed to ORM, so the first three calls in main must stay in this order. The view's
 * model holds one bill with two entry rows. Controls are found again by their keys through
 * view.getControl, and results are read from the client proxy JSON and the model at the end.
 */
package kd.bos.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.SummaryToField;
import kd.bos.entity.list.SummaryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.ORM;
import kd.bos.stub.StubBillView;
import kd.bos.stub.StubDataModel;

/**
 * The start: does the host's part. It registers a small bill type with an entry in the metadata
 * stand-in, puts a few basedata rows in the data stand-in, builds a view with controls bound to a
 * model, sends a few client posts to the controls and prints the actions the client would receive.
 */
public class Example {

	/**
	 * These names are used both to register types and to look them up, so the two always agree.
	 * ENTRY is also the entry grid's control key and the entry key of each field.
	 */
	public static final String MATERIAL = "bd_material";
	public static final String BILL = "demo_bill";
	public static final String ENTRY = "entryentity";

	/** Registers the basedata type and the bill type (header total, entry: material, qty, price, amount). */
	public static BillEntityType registerMetadata() {
		// Goes through registerBasedata, so the type already has id, number and name before the
		// alias and display name are added.
		BasedataEntityType material = registerBasedata(MATERIAL);
		material.setAlias("t_bd_material");
		material.setDisplayName(new LocaleString("物料"));

		BillEntityType bill = new BillEntityType(BILL);
		bill.setAlias("t_demo_bill");
		bill.setDisplayName(new LocaleString("演示单"));
		bill.registerProperty(new LongProp("id"));
		bill.registerProperty(new TextProp("billno"));
		// Marks the text property registered just above as the bill number; the two names must
		// match.
		bill.setBillNo("billno");
		bill.registerProperty(new AmountProp("totalamount")).setScale(2);
		EntryType entry = new EntryType(ENTRY);
		entry.registerProperty(new LongProp("id"));
		entry.registerProperty(new DynamicProperty("seq", Integer.class));
		entry.registerProperty(new BasedataProp("material", MATERIAL)).setDisplayName(new LocaleString("物料"));
		entry.registerProperty(new QtyProp("qty")).setScale(2);
		entry.registerProperty(new DecimalProp("price")).setScale(2);
		// Kept in a local because it needs two settings: two decimals, and a summary rule that
		// sums entry amounts into the header field totalamount registered above.
		AmountProp amount = entry.registerProperty(new AmountProp("amount"));
		amount.setScale(2);
		amount.setSummaryToField(new SummaryToField("totalamount", SummaryType.SUM.getValue()));
		// The entry becomes a bill property only after all its columns exist, and the bill is
		// cached only after that.
		bill.registerProperty(new EntryProp(ENTRY, entry));
		EntityMetadataCache.registerDataEntityType(bill);
		return bill;
	}

	/** Registers a basedata type with an id, a number and a name. */
	public static BasedataEntityType registerBasedata(String name) {
		BasedataEntityType type = new BasedataEntityType(name);
		type.registerProperty(new LongProp("id"));
		type.registerProperty(new TextProp("number"));
		type.registerProperty(new MuliLangTextProp("name"));
		type.setNumberProperty("number");
		type.setNameProperty("name");
		EntityMetadataCache.registerDataEntityType(type);
		return type;
	}

	/** Puts three materials into the business data stand-in. */
	public static void putMaterials() {
		// Reads the type back from the cache, so the material type must already be registered.
		BasedataEntityType type = (BasedataEntityType) EntityMetadataCache.getDataEntityType(MATERIAL);
		String[][] rows = {{"M001", "螺栓"}, {"M002", "螺母"}, {"M003", "垫圈"}};
		for (int i = 0; i < rows.length; i++) {
			DynamicObject row = new DynamicObject(type);
			// Ids run 1001, 1002 and 1003 for rows 0 to 2; createView uses 1001, the row for M001.
			row.set("id", 1001L + i);
			row.set("number", rows[i][0]);
			row.set("name", new LocaleString(rows[i][1]));
			ORM.putRows(MATERIAL, row);
		}
	}

	/** A bill view over a new bill with two entry rows, holding an entry grid, a filter grid, a designer and a script editor. */
	public static StubBillView createView() {
		BillEntityType bill = (BillEntityType) EntityMetadataCache.getDataEntityType(BILL);
		StubDataModel model = new StubDataModel(bill);
		// Creates rows 0 and 1. Only row 0 is filled here; main later sets row 1's amount.
		model.batchCreateNewEntryRow(ENTRY, 2);
		// 1001 is the id of material M001 from putMaterials; the last argument is the entry row
		// index.
		model.setValue("material", 1001L, 0);
		model.setValue("qty", new BigDecimal("2"), 0);
		model.setValue("price", new BigDecimal("3.5"), 0);
		// 7 is qty 2 times price 3.5, set directly rather than computed.
		model.setValue("amount", new BigDecimal("7"), 0);

		StubBillView view = new StubBillView(BILL);
		view.setModel(model);
		FormRoot root = new FormRoot();
		root.setKey(BILL);
		EntryGrid grid = new EntryGrid();
		grid.setKey(ENTRY);
		// Key and entry key are both the entry name, which is how main finds the grid with
		// getControl(ENTRY).
		grid.setEntryKey(ENTRY);
		grid.addItem(field(new BasedataEdit(), "material"));
		grid.addItem(field(new DecimalEdit(), "qty"));
		grid.addItem(field(new DecimalEdit(), "price"));
		grid.addItem(field(new AmountEdit(), "amount"));
		root.addItem(grid);
		FilterGrid filterGrid = new FilterGrid();
		filterGrid.setKey("filtergrid");
		root.addItem(filterGrid);
		FormDesigner designer = new FormDesigner();
		designer.setKey("designer");
		root.addItem(designer);
		KingScriptEdit scriptEdit = new KingScriptEdit();
		scriptEdit.setKey("scriptedit");
		root.addItem(scriptEdit);
		view.setRootControl(root);
		filterGrid.setEntityNumber(BILL);
		return view;
	}

	/**
	 * Gives a field control its column key and binds it to the entry, so it edits per-row values.
	 * It returns the same control so the call can be nested in addItem.
	 */
	private static FieldEdit field(FieldEdit edit, String key) {
		edit.setKey(key);
		edit.setEntryKey(ENTRY);
		return edit;
	}

	public static void main(String[] args) {
		registerMetadata();
		putMaterials();
		StubBillView view = createView();
		FilterGrid filterGrid = view.getControl("filtergrid");
		// Filter fields are set before bindData; the second key is a path from the entry into its
		// qty column.
		filterGrid.setFilterFieldKeys(Arrays.asList("billno", "entryentity.qty"));
		view.bindData();

		EntryGrid grid = view.getControl(ENTRY);
		// Row 1 gets its first value here, after binding: amount 5.
		view.getModel().setValue("amount", new BigDecimal("5"), 1);
		grid.setRowSort("qty", 2);
		KingScriptEdit scriptEdit = view.getControl("scriptedit");
		// The text is the base64 form of "print(1)" behind a kdbase64: prefix; the getText
		// printout below shows what the control keeps.
		scriptEdit.setText("kdbase64:" + java.util.Base64.getEncoder().encodeToString("print(1)".getBytes()));
		FormDesigner designer = view.getControl("designer");
		Map<String, Object> element = new HashMap<>();
		element.put("id", "qty");
		// Creates an element with id qty under the entry, passing a parent map whose id is
		// entrypanel.
		designer.createEntityElement(ENTRY, element, Collections.singletonMap("id", "entrypanel"));

		view.flushLazySummary();
		// Prints the client proxy's queued actions as JSON, then the script text and the header
		// total read back from the model.
		System.out.println(view.getClientProxy().toJson());
		System.out.println("script text: " + scriptEdit.getText());
		System.out.println("totalamount: " + view.getModel().getValue("totalamount"));
	}
}
