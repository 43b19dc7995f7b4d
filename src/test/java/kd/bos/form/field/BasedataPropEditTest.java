/*
 * Tests BasedataPropEdit, which shows a property of the base data record referenced by the bill's
 * "item" field. setUp registers a chain of base data types (item to unit, item to group to a tag
 * "kind", item to several tags), stores the rows in the ORM stub and points the bill at item 31.
 * edit adds an edit for that reference with a display path, and show returns its binding value for
 * the bill. Tests cover number formatting, dotted and multi-valued paths, write-back and which
 * property is desensitized.
 */
package kd.bos.form.field;

import kd.bos.example.Example;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.*;

import kd.bos.dataentity.entity.*;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.*;
import kd.bos.entity.property.*;
import kd.bos.exception.KDException;
import kd.bos.form.BindingContext;
import kd.bos.orm.ORM;
import kd.bos.stub.*;

class BasedataPropEditTest {
	private StubFormView view;
	private StubDataModel model;
	private BasedataProp item;

	/**
	 * Fills id, the number "N" plus id and name, and stores the row through ORM.putRows so it can
	 * be found by id; for example id 11 gives number "N11".
	 */
	private static DynamicObject row(BasedataEntityType t, long id, String name) {
		DynamicObject o = new DynamicObject(t);
		o.set("id", id);
		o.set("number", "N" + id);
		o.set("name", new LocaleString(name));
		ORM.putRows(t.getName(), o);
		return o;
	}

	@BeforeEach
	void setUp() {
		ORM.clearRows();
		BasedataEntityType unit = Example.registerBasedata("pe_unit");
		unit.registerProperty(new DynamicProperty("precision", Integer.class));
		BasedataEntityType tag = Example.registerBasedata("pe_tag");
		BasedataEntityType group = Example.registerBasedata("pe_group");
		group.registerProperty(new BasedataProp("kind", "pe_tag"));
		BasedataEntityType it = Example.registerBasedata("pe_item");
		it.registerProperty(new UnitProp("unit", "pe_unit"));
		// weight's control property is unit, so unit 1's precision of 3 drives weight's number
		// format.
		it.registerProperty(new QtyProp("weight")).setControlPropName("unit");
		it.registerProperty(new AmountProp("price"));
		it.registerProperty(new BasedataProp("group", "pe_group"));
		it.registerProperty(new MulBasedataProp("tags", "pe_tag"));
		BillEntityType bill = new BillEntityType("pe_bill");
		bill.registerProperty(new LongProp("id"));
		item = bill.registerProperty(new BasedataProp("item", "pe_item"));
		item.setDbIgnore(true);
		EntityMetadataCache.registerDataEntityType(bill);

		row(unit, 1, "kg").set("precision", 3);
		DynamicObject red = row(tag, 11, "red");
		row(tag, 12, "blue");
		row(group, 21, "tools").set("kind", red);
		DynamicObject i = row(it, 31, "Bolt");
		// The item's references are set by id: unit 1, group 21 (whose kind is tag 11) and tags 11
		// and 12.
		StubDataModel im = new StubDataModel(it, i);
		im.setValue("unit", 1L);
		im.setValue("group", 21L);
		im.setValue("tags", Arrays.asList(11L, 12L));
		im.setValue("weight", new BigDecimal("2.50"));
		im.setValue("price", new BigDecimal("9.9"));

		model = new StubDataModel(bill);
		model.setValue("item", 31L);
		view = new StubFormView("pe_bill");
		view.setModel(model);
	}

	private BasedataPropEdit edit(String ref) {
		BasedataPropEdit e = new BasedataPropEdit();
		// The control key is "item_" followed by the display path; a null path still gives a
		// distinct key.
		e.setKey("item_" + ref);
		e.setRefBasedataProp("item");
		e.setRefDisplayProp(ref);
		view.addControl(e);
		return e;
	}

	private Object show(String ref) {
		return edit(ref).getBindingValue(new BindingContext(model.getDataEntity()));
	}

	@Test
	void bindShowsReferencedValueWithUnitFormat() {
		edit("weight");
		view.bindData();
		StubClientViewProxy proxy = view.getClientProxy();
		// The value keeps its scale as "2.50", and a number format with precision 3 from the unit
		// is sent for "item".
		assertEquals("2.50", proxy.last("setFieldProperty", "item_weight", "v").getargs()[0]);
		assertEquals(Collections.singletonMap("precision", 3), proxy.last("setNumFmtInfo", "item", null).getargs()[0]);
	}

	@Test
	void dottedAndMultiDisplayValues() {
		// A null path shows the record's name. Multi-valued tags are joined with ";". A path that
		// continues through tags to a property tags lack, or goes past a name, throws KDException.
		assertEquals("Bolt", show(null));
		assertEquals("tools", show("group.name"));
		assertEquals("red", show("group.kind.name"));
		assertEquals("red;blue", show("tags.name"));
		assertEquals("N11;N12", show("tags.number"));
		assertThrows(KDException.class, () -> show("tags.kind"));
		assertThrows(KDException.class, () -> show("group.kind.name.x"));
	}

	@Test
	void amountFormatOnHeaderOnly() {
		assertEquals("9.9", show("price"));
		StubClientViewProxy proxy = view.getClientProxy();
		// On the header, a price sends the "_MainCurrency_" format; once an entry key is set, the
		// same value is shown but no format is sent.
		assertNotNull(proxy.last("setNumFmtInfo", "_MainCurrency_", null));
		proxy.clear();
		BasedataPropEdit e = edit("price");
		e.setEntryKey("entryentity");
		assertEquals("9.9", e.getBindingValue(new BindingContext(model.getDataEntity())));
		assertTrue(proxy.find("setNumFmtInfo", null, null).isEmpty());
	}

	@Test
	void postBackWritesReferencedRecordAndSubEditShowsIt() {
		item.setDbIgnore(false);
		BasedataPropEdit e = edit("name");
		FieldEdit sub = new FieldEdit();
		sub.setKey("name");
		e.setPropEdit(sub);
		// With dbIgnore off, posting "Nut" writes the name onto the referenced item record itself,
		// and the sub edit's key "name" is what the edit then reads back.
		e.postBack("Nut", -1, -1);
		assertEquals("Nut", ((DynamicObject) model.getValue("item")).getString("name"));
		assertEquals("Nut", e.getBindingValue(new BindingContext(model.getDataEntity())));
	}

	@Test
	void desensitizePropertyIsDeepestReference() {
		// Each case lists a path, the entity that owns its last property and that property's name,
		// for example "group.kind.name" resolves to name on pe_tag.
		String[][] cases = {{"group.kind.name", "pe_tag", "name"}, {"group.name", "pe_group", "name"}, {"weight", "pe_item", "weight"}};
		for (String[] c : cases) {
			assertSame(EntityMetadataCache.getDataEntityType(c[1]).getProperty(c[2]), edit(c[0]).getDesenPropByEntry());
		}
	}
}
