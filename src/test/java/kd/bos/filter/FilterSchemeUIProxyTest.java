/*
 * Drives FilterSchemeUIProxy against an in-memory scheme store, a stub view and a client recorder.
 * Each test reads back what reached the store, the client control "scheme" and the view's
 * notifications. setUp registers user and app rows, fixes the current user at 1 and gives the
 * proxy the "scheme" control key. Schemes are made through the store with Base64-serialized filter
 * rows. The tests cover listing, default flags, saving, deleting and sharing, and check which of
 * those are allowed for own, fixed and shared schemes.
 */
package kd.bos.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.example.Example;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.filter.FilterSchemeDto;
import kd.bos.orm.ORM;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.api.UserServiceStub;
import kd.bos.service.ServiceFactory;
import kd.bos.stub.StubClientViewProxy;
import kd.bos.stub.StubFilterModel;
import kd.bos.stub.StubFilterSchemeStore;
import kd.bos.stub.StubFormView;

class FilterSchemeUIProxyTest {
	private static final String FORM = "demo_bill_list";
	/**
	 * A typed null lets calls pick the saveScheme overload that takes a Function filter, where a
	 * bare null would be ambiguous next to the Consumer overload used later.
	 */
	private static final Function<FilterSchemeDto, Boolean> NONE = null;
	private StubFormView view;
	private StubClientViewProxy client;
	private StubFilterModel model;
	private FilterSchemeUIProxy proxy;
	private UserServiceStub users = new UserServiceStub();

	/**
	 * Registers a basedata type with an "id" long property and text properties of the given names,
	 * so ORM rows and lookups by name resolve.
	 */
	private static void entity(String name, String... props) {
		BasedataEntityType t = new BasedataEntityType(name);
		t.registerProperty(new LongProp("id"));
		for (String p : props) {
			t.registerProperty(new TextProp(p));
		}
		EntityMetadataCache.registerDataEntityType(t);
	}

	/**
	 * Every row whose property is not "name" also gets number "demo". The bizapp row therefore
	 * matches the view's app id "demo".
	 */
	private static void put(String entity, long id, String prop, String value) {
		DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
		o.set("id", id);
		o.set(prop, value);
		if (!"name".equals(prop)) {
			o.set("number", "demo");
		}
		ORM.putRows(entity, o);
	}

	/**
	 * One filter row in the map-of-lists shape that schemes store: parallel lists under FieldName,
	 * Compare and Value.
	 */
	static List<Map<String, List<Object>>> rows(String field, String compare, Object value) {
		Map<String, List<Object>> r = new HashMap<>();
		r.put("FieldName", new ArrayList<>(Collections.singletonList(field)));
		r.put("Compare", new ArrayList<>(Collections.singletonList(compare)));
		r.put("Value", new ArrayList<>(Collections.singletonList(value)));
		return new ArrayList<>(Collections.singletonList(r));
	}

	/**
	 * Saves a scheme for FORM whose single row compares billno with the scheme name. User id 0
	 * together with the fixed flag makes the preset schemes. Returns the new id from the store.
	 */
	static String scheme(long userId, String name, boolean fixed) {
		FilterScheme s = new FilterScheme();
		s.setFormId(FORM);
		s.setUserId(userId);
		s.setSchemeName(name);
		s.setFixed(fixed);
		s.setScheme(SerializationUtils.serializeToBase64(rows("billno", "20", name)));
		return StubFilterSchemeStore.save(s, false);
	}

	@AfterEach
	void tearDown() {
		// Clears the thread's request context so that the current user set in setUp does not leak
		// into other tests.
		RequestContext.set(null);
	}

	@BeforeEach
	void setUp() {
		RequestContext.get().setCurrUserId(1L);
		ServiceFactory.register(IUserService.class, users);
		StubFilterSchemeStore.clear();
		ORM.clearRows();
		Example.registerMetadata();
		entity("bos_user", "name");
		put("bos_user", 1L, "name", "张三");
		put("bos_user", 2L, "name", "李四");
		// The bizapp row's usertype "3" is what shareScheme later passes on as externalUserType.
		entity("bos_devportal_bizapp", "number", "usertype");
		put("bos_devportal_bizapp", 9L, "usertype", "3");
		view = new StubFormView(FORM);
		view.getFormShowParameter().setAppId("demo");
		FilterGrid panel = new FilterGrid();
		panel.setKey("scheme");
		view.addControl(panel);
		client = view.getClientProxy();
		model = new StubFilterModel(EntityMetadataCache.getDataEntityType(Example.BILL), FORM);
		proxy = new FilterSchemeUIProxy(view, model, FORM, "scheme", null, Example.BILL);
	}

	/**
	 * Clears the client recorder first, so last() returns the list from this load and not from an
	 * earlier one.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> loaded(boolean simple, SchemeCodeType codeType) {
		client.clear();
		proxy.loadSchemeList(model.getSchemeList(), model.getSharedSchemeList(), simple, codeType);
		return (List<Map<String, Object>>) client.last(StubClientViewProxy.INVOKE, "scheme", "loadSchemeList").getargs()[0];
	}

	/**
	 * Formats the newest notification as "kind:text", for example "error:…", or returns null when
	 * none were shown.
	 */
	private String lastNotice() {
		List<String[]> n = view.getNotifications();
		return n.isEmpty() ? null : n.get(n.size() - 1)[0] + ":" + n.get(n.size() - 1)[1];
	}

	@Test
	void loadListAndSetDefaults() {
		String own = scheme(1L, "mine", false);
		String fixed = scheme(0L, "preset", true);
		String shared = scheme(2L, "theirs", false);
		StubFilterSchemeStore.share(shared, 1L);
		// Marks the preset as default for the current user through the shared-scheme path, before
		// the list is loaded.
		proxy.setDefaultSchemeForShared(true, fixed);

		List<Map<String, Object>> list = loaded(false, SchemeCodeType.BASE64);
		// The load sends fixed schemes first, then own ones, then schemes shared to the user.
		assertEquals(Arrays.asList(fixed, own, shared), Arrays.asList(list.get(0).get("id"), list.get(1).get("id"), list.get(2).get("id")));
		assertEquals(Boolean.TRUE, list.get(0).get("default"));
		// With BASE64 the scheme field reaches the client deserialized back into rows, not as the
		// encoded string.
		assertEquals(rows("billno", "20", "mine"), list.get(1).get("scheme"));
		assertEquals(0, list.get(1).get("type"));
		assertEquals(2, list.get(2).get("type"));
		// Type 0 marks an own scheme and 2 one shared by someone else. For the shared one, creator
		// is the name looked up in bos_user for user 2.
		assertEquals("李四", list.get(2).get("creator"));
		assertEquals("preset", loaded(true, SchemeCodeType.BASE64).get(0).get("name"));

		// Setting a default updates the client control and the stored flag, then shows a success
		// notice.
		proxy.setDefaultScheme(own, true);
		assertEquals(true, client.last(StubClientViewProxy.INVOKE, "scheme", "setDefaultScheme").getargs()[0]);
		assertTrue(StubFilterSchemeStore.get(own).isDefault());
		assertTrue(lastNotice().startsWith("success"));
		proxy.setF7DefaultScheme(own, false);
		assertFalse(StubFilterSchemeStore.get(own).isDefault());
		StubFilterSchemeStore.delete(own);
		// Once the scheme is gone from the store, setting it as default throws instead of
		// notifying.
		assertThrows(KDBizException.class, () -> proxy.setDefaultScheme(own, true));
	}

	private Map<String, Object> schemeMap(Object id, String name) {
		Map<String, Object> m = new HashMap<>();
		m.put("id", id);
		m.put("schemeName", name);
		m.put("scheme", rows("entryentity.qty", "13", "2"));
		return m;
	}

	@Test
	@SuppressWarnings("unchecked")
	void saveAddsThenUpdates() {
		FilterSchemeData[] saved = new FilterSchemeData[1];
		// With a null id the map is saved as a new scheme for user 1, the client gets addScheme,
		// and the consumer receives the saved data.
		proxy.saveScheme(schemeMap(null, "big"), d -> saved[0] = d, NONE);
		Map<String, Object> sent = (Map<String, Object>) client.last(StubClientViewProxy.INVOKE, "scheme", "addScheme").getargs()[0];
		String id = (String) sent.get("id");
		FilterScheme stored = StubFilterSchemeStore.get(id);
		assertEquals("big", stored.getSchemeName());
		assertEquals(1L, stored.getUserId());
		// The generated description contains the filter value "2".
		assertTrue(stored.getDescription().contains("2"), stored.getDescription());
		assertEquals(rows("entryentity.qty", "13", "2"), SerializationUtils.deSerializeFromBase64(stored.getScheme()));
		assertEquals(rows("entryentity.qty", "13", "2"), sent.get("scheme"));
		assertEquals(id, saved[0].getFilterScheme().getId());

		// With an existing id the save goes to updateScheme. The Function sees the rows as a DTO
		// with compare "13" read as GREATEROREQUAL, and returning true lets the save go ahead. The
		// list still holds one scheme.
		proxy.saveScheme(schemeMap(id, "big"), null, dto -> dto.getFilterSchemeRows().get(0).getCompareTypeEnum() == CompareTypeEnum.GREATEROREQUAL);
		assertNotNull(client.last(StubClientViewProxy.INVOKE, "scheme", "updateScheme"));
		assertEquals(1, model.getSchemeList().size());

		// the caller encodes the rows itself; without them nothing is saved
		Map<String, Object> own = schemeMap(null, "coded");
		// In the Consumer overload the caller puts the encoded rows under "scheme" itself.
		// Clearing them makes the save a no-op.
		proxy.saveScheme(own, null, (Consumer<Boolean>) b -> own.put("scheme", null));
		assertEquals(1, model.getSchemeList().size());
		// Here the callback stores a Base64 string, and it is saved as given: it deserializes to
		// the same rows.
		proxy.saveScheme(own, null, (Consumer<Boolean>) b -> own.put("scheme", SerializationUtils.serializeToBase64(rows("billno", "10", "B1"))));
		assertEquals(rows("billno", "10", "B1"), SerializationUtils.deSerializeFromBase64(model.getSchemeList().get(1).getScheme()));
	}

	@Test
	void saveRules() {
		String fixed = scheme(0L, "preset", true);
		String theirs = scheme(2L, "theirs", false);
		StubFilterSchemeStore.share(theirs, 1L);
		// A blank name is rejected with an error notice.
		proxy.saveScheme(schemeMap(null, " "), null, NONE);
		assertTrue(lastNotice().startsWith("error"));
		// A 101-character name fails, and the notice names the 100-character limit.
		proxy.saveScheme(schemeMap(null, String.join("", Collections.nCopies(101, "x"))), null, NONE);
		assertTrue(lastNotice().contains("100"));
		// A new scheme named like the existing preset gives a tip instead of being saved.
		proxy.saveScheme(schemeMap(null, "preset"), null, NONE);
		assertTrue(lastNotice().startsWith("tip"));
		// A filter Function that returns false stops the save: nothing reaches the store and
		// addScheme is never sent.
		proxy.saveScheme(schemeMap(null, "ok"), null, dto -> false);
		assertEquals(1, model.getSchemeList().size());
		assertTrue(client.find(StubClientViewProxy.INVOKE, "scheme", "addScheme").isEmpty());

		// a fixed scheme or someone else's shared scheme is saved as a new own scheme
		proxy.saveScheme(schemeMap(fixed, "preset"), null, NONE);
		assertTrue(lastNotice().startsWith("tip"));
		// Saving another user's shared scheme adds a copy owned by user 1 and leaves the
		// original's name as it was.
		proxy.saveScheme(schemeMap(theirs, "theirs"), null, NONE);
		assertEquals(1, client.find(StubClientViewProxy.INVOKE, "scheme", "addScheme").size());
		assertEquals(2, model.getSchemeList().size());
		assertEquals("theirs", StubFilterSchemeStore.get(theirs).getSchemeName());
	}

	@Test
	void deleteOwnFixedAndShared() {
		String own = scheme(1L, "mine", false);
		String fixed = scheme(0L, "preset", true);
		String shared = scheme(2L, "theirs", false);
		String other = scheme(2L, "private", false);
		StubFilterSchemeStore.share(shared, 1L, 3L);

		// Fixed schemes cannot be deleted.
		proxy.deleteScheme(fixed);
		assertTrue(lastNotice().startsWith("error"));
		// Another user's scheme that was not shared to user 1 cannot be deleted either.
		proxy.deleteScheme(other);
		assertTrue(lastNotice().startsWith("error"));
		// Deleting a scheme shared to the user removes only the share. The scheme stays in the
		// store, and user 3's share is kept.
		proxy.deleteScheme(shared);
		assertNotNull(StubFilterSchemeStore.get(shared));
		assertTrue(model.getSharedSchemeList().isEmpty());
		proxy.deleteScheme(own);
		assertNull(StubFilterSchemeStore.get(own));
		// The client received deleteScheme for the shared scheme and the own one, in call order.
		// The failed deletes sent nothing.
		assertEquals(Arrays.asList(shared, own), Arrays.asList(
				client.find(StubClientViewProxy.INVOKE, "scheme", "deleteScheme").get(0).getargs()[0],
				client.find(StubClientViewProxy.INVOKE, "scheme", "deleteScheme").get(1).getargs()[0]));
	}

	@Test
	void shareOwnSchemeOnly() {
		String own = scheme(1L, "mine", false);
		String fixed = scheme(0L, "preset", true);
		// Sharing opens the bos_share_filterscheme form with the scheme id, the app's user type
		// and a close callback whose action id is "shareScheme$" + id + "$demo_bill".
		proxy.shareScheme(own);
		BaseShowParameter p = (BaseShowParameter) view.getLastShownForm();
		assertEquals("bos_share_filterscheme", p.getFormId());
		assertEquals(own, p.getCustomParam("schemeid"));
		assertEquals("3", p.getCustomParam("externalUserType"));
		assertEquals("shareScheme$" + own + "$demo_bill", p.getCloseCallBack().getActionId());
		// Sharing also records a copied-scheme id in the store, here the same id as the scheme.
		assertEquals(own, StubFilterSchemeStore.getCopiedSchemeId(own));

		proxy.shareScheme(fixed);
		// A preset cannot be shared; the notice text says so.
		assertTrue(lastNotice().contains("预置方案不能共享"));
		FilterScheme f7 = StubFilterSchemeStore.get(own);
		f7.setId(null);
		// Saved with the store's second flag set to true, this copy is the F7 variant. Its new id
		// is what the share form receives.
		proxy.shareF7Scheme(StubFilterSchemeStore.save(f7, true));
		assertEquals(f7.getId(), view.getLastShownForm().getCustomParam("schemeid"));
		long shareId = StubFilterSchemeStore.share(own, 2L);
		proxy.updateShareScheme(own);
		// Updating a share opens the form on the existing share record's pk.
		assertEquals(shareId, ((BaseShowParameter) view.getLastShownForm()).getPkId());
		int shown = view.getShownForms().size();
		// Updating the share of another user's scheme shows an error and opens no form.
		proxy.updateF7ShareScheme(scheme(2L, "theirs", false));
		assertEquals(shown, view.getShownForms().size());
		assertTrue(lastNotice().startsWith("error"));

		assertTrue(FilterSchemeUIProxy.isNeedShareScheme());
		// Once user 1's base type is set to 200, sharing is no longer needed.
		users.setUserBaseType(1L, 200);
		assertFalse(FilterSchemeUIProxy.isNeedShareScheme());
		assertThrows(KDBizException.class, () -> FilterSchemeUIProxy.checkFilterSchemeNull(null));
	}

	@Test
	void defaultFromAllAndSchemeMap() {
		FilterScheme fixed = StubFilterSchemeStore.get(scheme(0L, "preset", true));
		FilterScheme own = StubFilterSchemeStore.get(scheme(1L, "mine", false));
		fixed.setDefault(true);
		// With only the preset flagged, it is the default. Once the own scheme is flagged too, the
		// own scheme wins.
		assertSame(fixed, FilterSchemeService.getDefaultSchemeFromAll(Arrays.asList(fixed, own)));
		own.setDefault(true);
		assertSame(own, FilterSchemeService.getDefaultSchemeFromAll(Arrays.asList(fixed, own)));
		own.setShare(true);
		own.setCreateTime(new Date());
		// An own scheme that is shared maps to type 1, and creator is the current user's name from
		// bos_user.
		Map<String, Object> map = FilterSchemeService.createSchemeMap(own, true, SchemeCodeType.BASE64);
		assertEquals(1, map.get("type"));
		assertEquals("张三", map.get("creator"));
		assertEquals(own.getId(), map.get("id"));
	}
}
