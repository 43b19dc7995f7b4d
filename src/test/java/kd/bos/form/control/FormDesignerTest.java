/*
 * Exercises FormDesigner and ProFormDesigner on a stub form view. Each test builds a designer with
 * the designer helper, drives one group of its entry points (property events, UI generation
 * listeners, deletes, postBack, client commands) and then checks either what reached the
 * registered listeners or the last client invoke the stub proxy recorded, read through invoked.
 * Encoded values come from enc, and the encoding set in the form config decides whether the
 * designer decodes them. encodedMeta and assertDecoded are a pair: the first builds an Items list
 * carrying five encoded keys, the second checks that all five came back as parsed JSON.
 */
package kd.bos.form.control;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.CreateUIByTypeEvent;
import kd.bos.form.control.events.CreateUIElemntByEntityItemEvent;
import kd.bos.form.control.events.CreateUIElemntListener;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.stub.StubClientViewProxy;
import kd.bos.stub.StubClientViewProxy.Action;
import kd.bos.stub.StubFormView;

class FormDesignerTest {

	/**
	 * Produces the encoded shape the designer is expected to decode: the "kdbase64:" prefix
	 * followed by standard Base64 of the UTF-8 bytes, so non-ASCII text such as the Chinese filter
	 * value survives the round trip.
	 */
	static String enc(String text) {
		return "kdbase64:" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** A designer "designer" on a form whose config names the encoding (null: none). */
	static <T extends FormDesigner> T designer(T designer, String encoding) {
		// The encoding goes on this parameter's form config before the view exists; the tests rely
		// on the designer seeing that setting through its view, with null meaning values arrive as
		// plain JSON.
		FormShowParameter p = new FormShowParameter();
		p.setFormId("bos_designer");
		p.getFormConfig().setKdEncoding(encoding);
		StubFormView view = new StubFormView(p);
		// Every lookup in invoked matches on this key, and deleteConfirm reports it back as the
		// "fromitem" custom parameter.
		designer.setKey("designer");
		view.addControl(designer);
		return designer;
	}

	/**
	 * Returns the arguments of the latest INVOKE recorded for control "designer" and the given
	 * client method, or null when none was sent, so tests can assert that a call has not happened
	 * yet.
	 */
	static Object[] invoked(FormDesigner d, String method) {
		Action a = ((StubFormView) d.getView()).getClientProxy().last(StubClientViewProxy.INVOKE, "designer", method);
		return a == null ? null : a.getargs();
	}

	/**
	 * Records each property callback's name in firing order together with its event, and keeps
	 * close callbacks in a separate list, so one instance serves both the property tests and the
	 * delete-confirm test.
	 */
	static class Recorder implements PropertyListener, ICloseCallBack {
		final List<String> calls = new ArrayList<>();
		final List<PropertyEvent> events = new ArrayList<>();
		final List<ClosedCallBackEvent> closed = new ArrayList<>();

		public void click(PropertyEvent e) {
			calls.add("click");
			events.add(e);
		}

		public void getPropertyAlias(PropertyEvent e) {
			calls.add("alias");
			events.add(e);
		}

		public void afterSetProperty(PropertyEvent e) {
			calls.add("after");
			events.add(e);
		}

		public void closedCallBack(ClosedCallBackEvent e) {
			closed.add(e);
		}
	}

	/**
	 * Builds a HashMap from alternating key/value arguments. Keys must be Strings or the cast
	 * fails, an odd count runs past the array, and no arguments gives an empty map, which
	 * encodedMeta relies on.
	 */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	void propertyClickAliasAndAfterSetDecodeTheEncodedParam() {
		FormDesigner d = designer(new FormDesigner(), "base64");
		Recorder r = new Recorder();
		d.addPropertyButtonClickListener(r);
		// "Rules" with an encoded kdEncodingKey is decoded into the event's param, and the extra
		// entry "x" is not part of it: the param equals {"rules":["r1"]} alone.
		d.click("item1", "EntityMeta", "Rules", map("kdEncodingKey", enc("{\"rules\":[\"r1\"]}"), "x", 1));
		d.getPropertyAlias("item2", "FormMeta", "Filter", map("kdEncodingKey", enc("{\"f\":\"条件\"}")));
		// afterSetProperty takes a bare value, which reaches the listener wrapped as
		// {"value":"abc"}.
		d.afterSetProperty("item3", "FormMeta", "Name", "abc");
		assertEquals(Arrays.asList("click", "alias", "after"), r.calls);
		PropertyEvent click = r.events.get(0);
		assertSame(d, click.getSource());
		assertEquals("item1", click.getItemId());
		assertEquals("EntityMeta", click.getMetaType());
		assertEquals("Rules", click.getPropertyName());
		assertEquals(map("rules", Arrays.asList("r1")), click.getParam());
		assertEquals(map("f", "条件"), r.events.get(1).getParam());
		assertEquals(map("value", "abc"), r.events.get(2).getParam());
	}

	@Test
	void propertyParamIsDecodedOnlyForEncodedPropertiesWithTheKey() {
		FormDesigner d = designer(new FormDesigner(), "base64");
		Recorder r = new Recorder();
		d.addPropertyButtonClickListener(r);
		Map<String, Object> plain = map("a", 1);
		Map<String, Object> otherProperty = map("kdEncodingKey", enc("{}"));
		d.click("i", "m", "Rules", plain);
		d.click("i", "m", "Name", otherProperty);
		assertSame(plain, r.events.get(0).getParam());
		assertSame(otherProperty, r.events.get(1).getParam());
		// without an encoding in the form config the value is plain JSON
		FormDesigner unencoded = designer(new FormDesigner(), null);
		unencoded.addPropertyButtonClickListener(r);
		unencoded.click("i", "m", "OperationKey", map("kdEncodingKey", "{\"k\":\"save\"}"));
		assertEquals(map("k", "save"), r.events.get(2).getParam());
	}

	@Test
	void uiGenerationShortcutKeysAndAfterAddControlReachTheirListeners() {
		FormDesigner d = designer(new FormDesigner(), null);
		List<Object> got = new ArrayList<>();
		d.addCreateUIElemntListener(new CreateUIElemntListener() {
			public void createUIElemntByEntityItem(CreateUIElemntByEntityItemEvent e) {
				got.add(e.getItem());
				got.add(e.getContainer());
			}

			public void createUIByType(CreateUIByTypeEvent e) {
				got.add(e.getElementType());
				got.add(e.getContainer());
			}
		});
		d.addShortCutKeyListener(args -> got.add(args.getKeys()));
		d.addAfterAddControlListener(e -> got.add(e.getParams()));
		Map<String, Object> item = map("id", "qty"), type = map("type", "TextField"), box = map("id", "panel");
		d.createUIElemntByEntityItem(item, box);
		d.createUIElementByType(type, box);
		d.keyUp(Arrays.asList(17, 83));
		d.afterAddControlNotify(map("key", "qty"));
		// The order is the call order: item and container from the entity-item event, type and
		// container from the type event, then the key list, then the after-add params.
		assertEquals(Arrays.asList(item, box, type, box, Arrays.asList(17, 83), map("key", "qty")), got);
	}

	@Test
	void deleteOfReferencedFieldsAsksFirstThenDeletesOnClose() {
		FormDesigner d = designer(new FormDesigner(), null);
		Recorder r = new Recorder();
		d.addPropertyButtonClickListener(r);
		StubFormView view = (StubFormView) d.getView();
		// f2's formula "qty*price" refers to f1's key "qty", so deleting f1 counts as referenced:
		// nothing is deleted yet and a modal confirmation form opens instead.
		view.getPageCache().put("realtimemetadata",
				"{\"Items\":[{\"id\":\"f1\",\"Key\":\"qty\"},{\"id\":\"f2\",\"Key\":\"amount\",\"Formula\":\"qty*price\"}]}");
		List<Map<String, Object>> params = Arrays.asList(map("id", "f1", "key", "qty", "isEntity", false));
		d.deleteConfirm(params);
		assertNull(invoked(d, "doDelete"));
		FormShowParameter shown = view.getLastShownForm();
		assertEquals("bos_devp_deletefiled", shown.getFormId());
		assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
		assertEquals(params, shown.getCustomParam("deleteFiledList"));
		assertEquals("f1", ((List<Map<String, Object>>) shown.getCustomParam("deleteReferencedList")).get(0).get("id"));
		assertEquals("designer", shown.getCustomParam("fromitem"));
		// Closing the confirmation form with a copy of its custom params is what triggers doDelete
		// with the ids, and the Recorder, registered only as a property listener, also receives
		// the close callback under action id "deleteConfirm".
		view.closeForm(shown, new HashMap<>(shown.getCustomParams()));
		assertEquals(Arrays.asList("f1"), invoked(d, "doDelete")[0]);
		assertEquals("deleteConfirm", r.closed.get(0).getActionId());
	}

	@Test
	void deleteOfUnreferencedFieldsDeletesAtOnceAndRecordsTheFieldKey() {
		FormDesigner d = designer(new FormDesigner(), null);
		StubFormView view = (StubFormView) d.getView();
		// No item in this metadata refers to qty or note, so the delete runs at once and no form
		// is shown.
		view.getPageCache().put("oldmetadata", "{\"Items\":[{\"id\":\"f1\",\"Key\":\"qty\"},{\"id\":\"f3\",\"Key\":\"note\"}]}");
		d.deleteConfirm(Arrays.asList(map("id", "f1", "key", "qty", "isEntity", false), map("id", "f3", "key", "note")));
		assertTrue(view.getShownForms().isEmpty());
		assertEquals(Arrays.asList("f1", "f3"), invoked(d, "doDelete")[0]);
		d.deleteConfirm(Arrays.asList(map("id", "e1", "key", "entry1", "isEntity", true)));
		assertEquals(Arrays.asList("e1"), invoked(d, "doDelete")[0]);
		// Only the field whose isEntity is explicitly false is recorded, so the set is just
		// {"qty"}: "note" has no isEntity entry and "entry1" is an entity.
		assertEquals(Collections.singleton("qty"),
				SerializationUtils.fromJsonString(view.getPageCache().get("deletefiledkey"), Set.class));
	}

	static String encJson(Object value) {
		return enc(SerializationUtils.toJsonString(value));
	}

	/** An Items list whose one item carries all five encoded keys (and nested metas, if given). */
	static Map<String, Object> encodedMeta(Object... nested) {
		// One item carries all five encoded keys (Rules, ClientRules, Operations,
		// MustInputCondition, Filter). Nested metas go onto that same item as extra keys, and
		// Items is a mutable list so the designer can change it in place.
		Map<String, Object> item = map("id", "i1", "Rules", encJson(Arrays.asList(map("Description", "r"))),
				"ClientRules", encJson(Arrays.asList("c")), "Operations", encJson(Arrays.asList(map("key", "save"))),
				"MustInputCondition", encJson(map("expr", "qty>0")), "Filter", encJson(map("field", "qty")));
		item.putAll(map(nested));
		return map("Items", new ArrayList<>(Arrays.asList(item)));
	}

	/**
	 * Returns the single item that encodedMeta put into Items.
	 */
	static Map<String, Object> item(Map<String, Object> meta) {
		return ((List<Map<String, Object>>) meta.get("Items")).get(0);
	}

	static void assertDecoded(Map<String, Object> meta) {
		Map<String, Object> item = item(meta);
		assertEquals(Arrays.asList(map("Description", "r")), item.get("Rules"));
		assertEquals(Arrays.asList("c"), item.get("ClientRules"));
		assertEquals(Arrays.asList(map("key", "save")), item.get("Operations"));
		assertEquals(map("expr", "qty>0"), item.get("MustInputCondition"));
		assertEquals(map("field", "qty"), item.get("Filter"));
	}

	@Test
	void postedContentIsDecodedInPlaceWithNestedMetas() {
		FormDesigner d = designer(new FormDesigner(), "base64");
		Map<String, Object> mob = encodedMeta(), list = encodedMeta(), mobList = encodedMeta();
		// The mobile, list and mobile-list metas sit as keys on formmeta's item, so decoding has
		// to reach into them as well as into the three top-level metas.
		Map<String, Object> formmeta = encodedMeta("MobMeta", mob, "ListMeta", list, "MobListMeta", mobList);
		Map<String, Object> entitymeta = encodedMeta(), listmeta = encodedMeta();
		Map<String, Object> content = map("formmeta", formmeta, "entitymeta", entitymeta, "listmeta", listmeta);
		((StubFormView) d.getView()).post("designer", content);
		// The designer keeps the posted map itself and decodes it in place, which is why the local
		// maps can be checked directly afterwards.
		assertSame(content, d.getContent());
		for (Map<String, Object> meta : Arrays.asList(formmeta, mob, list, mobList, entitymeta, listmeta)) {
			assertDecoded(meta);
		}
		// without an encoding the content stays as posted
		FormDesigner plain = designer(new FormDesigner(), null);
		Map<String, Object> raw = encodedMeta();
		plain.postBack(map("entitymeta", raw));
		// Rules is still the encoded String, not a parsed list.
		assertTrue(item(raw).get("Rules") instanceof String);
	}

	@Test
	void proDesignerUnwrapsItsNestedMetas() {
		FormDesigner d = designer(new ProFormDesigner(), "base64");
		Map<String, Object> form = encodedMeta(), entity = encodedMeta(), list = encodedMeta(), outerEntity = encodedMeta();
		// For the pro designer, formmeta is a wrapper holding its own formmeta and entitymeta, and
		// listmeta wraps a formmeta; the inner metas are the ones decoded.
		d.postBack(map("formmeta", map("formmeta", form, "entitymeta", entity), "entitymeta", outerEntity,
				"listmeta", map("formmeta", list)));
		assertDecoded(form);
		assertDecoded(entity);
		assertDecoded(list);
		// the wrapper's entitymeta replaces the top-level one
		assertTrue(item(outerEntity).get("Rules") instanceof String);
	}

	@Test
	void commandsGoToTheClientDesigner() {
		// Each command becomes one client invoke with the same arguments, with a few differences:
		// showErrors is sent as "showErrorList"; open inserts a boolean second argument, true for
		// "BillFormModel", false for "MobileFormModel" unless the param carries isPC true; and
		// sendFieldProsLock sends nothing for an empty map but sends "lockProperty" otherwise.
		FormDesigner d = designer(new FormDesigner(), null);
		Map<String, Object> el = map("id", "qty"), box = map("id", "panel");
		String[] bar = {"a", "b"};
		d.resetSideBar(bar);
		assertSame(bar, invoked(d, "resetSideBar")[0]);
		d.setProperty(el);
		assertArrayEquals(new Object[] {el}, invoked(d, "setProperty"));
		d.setProperty(Arrays.asList(el));
		assertArrayEquals(new Object[] {Arrays.asList(el)}, invoked(d, "setProperty"));
		d.createUIElement(el, box);
		assertArrayEquals(new Object[] {el, box}, invoked(d, "createUIElement"));
		d.createEntityElement("entry", el);
		assertArrayEquals(new Object[] {"entry", el}, invoked(d, "createEntityElement"));
		d.createEntityElement("entry", el, box);
		assertArrayEquals(new Object[] {"entry", el, box}, invoked(d, "createEntityElement"));
		d.removeUIElements("panel");
		assertArrayEquals(new Object[] {"panel"}, invoked(d, "removeUIElements"));
		d.showErrors(Arrays.asList(el));
		assertArrayEquals(new Object[] {Arrays.asList(el)}, invoked(d, "showErrorList"));
		d.open("BillFormModel", el);
		assertArrayEquals(new Object[] {"BillFormModel", true, el}, invoked(d, "open"));
		d.open("MobileFormModel", el);
		assertEquals(false, invoked(d, "open")[1]);
		d.open("MobileFormModel", map("isPC", true));
		assertEquals(true, invoked(d, "open")[1]);
		d.sendFieldProsLock(new HashMap<>());
		assertNull(invoked(d, "lockProperty"));
		Map<String, Set<String>> locks = Collections.singletonMap("qty", Collections.singleton("Name"));
		d.sendFieldProsLock(locks);
		assertArrayEquals(new Object[] {locks}, invoked(d, "lockProperty"));
	}
}
