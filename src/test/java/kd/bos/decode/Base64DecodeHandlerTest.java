/*
 * Checks Base64DecodeHandler on text and on form content. A string with the "kdbase64:" prefix
 * decodes back to its UTF-8 text, and other text comes back unchanged. decode(Map) takes the
 * "entitymeta" entry and rewrites the encoded values of its items in place. It leaves "formmeta"
 * alone.
 */
package kd.bos.decode;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class Base64DecodeHandlerTest {

	/**
	 * Builds the prefixed form that the handler recognizes, from the UTF-8 bytes, so non-ASCII
	 * text such as "值" survives the round trip.
	 */
	static String enc(String text) {
		return "kdbase64:" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, Object> meta(Map<String, Object> item) {
		Map<String, Object> meta = new HashMap<>();
		// Items holds a null ahead of the real item, so the map decode has to step over a null
		// entry without failing.
		meta.put("Items", new ArrayList<>(Arrays.asList(null, item)));
		return meta;
	}

	@SuppressWarnings("unchecked")
	@Test
	void decodesTextAndTheEntityMetaOfAMap() {
		Base64DecodeHandler handler = new Base64DecodeHandler();
		assertEquals("{\"a\":\"值\"}", handler.decode(enc("{\"a\":\"值\"}")));
		assertEquals("plain", handler.decode("plain"));

		Map<String, Object> entityItem = new HashMap<>();
		// An encoded JSON array is replaced by parsed data, here a List holding one Map, not by
		// its text.
		entityItem.put("Rules", enc("[{\"Description\":\"d\"}]"));
		entityItem.put("Filter", "");
		entityItem.put("Operations", new ArrayList<>());
		Map<String, Object> formItem = new HashMap<>();
		formItem.put("Rules", enc("[]"));
		Map<String, Object> content = new HashMap<>();
		content.put("entitymeta", meta(entityItem));
		content.put("formmeta", meta(formItem));
		handler.decode(content);
		assertEquals(Arrays.asList(java.util.Collections.singletonMap("Description", "d")), entityItem.get("Rules"));
		// blank text decodes to nothing, values already decoded stay
		assertNull(entityItem.get("Filter"));
		assertEquals(new ArrayList<>(), entityItem.get("Operations"));
		// decode(Map) reads only the entity meta
		assertEquals(enc("[]"), formItem.get("Rules"));
		// Content with no "entitymeta" key must decode without throwing.
		handler.decode(new HashMap<String, Object>());
	}
}
