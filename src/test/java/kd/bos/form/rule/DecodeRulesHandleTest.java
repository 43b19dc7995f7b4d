/*
 * Checks DecodeRulesHandle in two areas. The first is removing a leading AES marker from rule
 * texts inside form metadata maps. The second is RSA decryption of marked content using the key
 * pair it publishes through the distributed cache. The helpers build a rule whose descriptions and
 * true-action expression carry the marker, plus a false-action expression that is a map;
 * assertCleared expects the marker gone from the strings and the map left unchanged. The meta
 * helper wraps two such rules in an Items list so that whole metadata trees can be walked. The RSA
 * test changes the shared cache region and ends with getRsaPublicKey(true) in a finally block.
 */
package kd.bos.form.rule;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.KDException;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.ProFormDesigner;

class DecodeRulesHandleTest {

	/**
	 * These are the marker prefixes. The tests expect parseContent to strip a marker only at the
	 * start, so "a" + AES comes back unchanged.
	 */
	static final String AES = "&#kdencrypt#&";
	static final String RSA = "&#kdrsaencrypt#&";

	/**
	 * Builds a map from alternating key/value arguments. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
	 * ClassCastException.
	 */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/** A rule with marked descriptions, a true action (marked description and expression) and a false action whose expression is no text. */
	static Map<String, Object> rule() {
		return map("Description", AES + "qty > 0", "PreDescription", AES + "pre", "PreCondition", "plain",
				"TrueActions", Arrays.asList(map("Description", AES + "set", "Expression", AES + "qty*2")),
				"FalseActions", Arrays.asList(map("Expression", map("k", AES + "x"))));
	}

	@SuppressWarnings("unchecked")
	static void assertCleared(Map<String, Object> rule) {
		assertEquals("qty > 0", rule.get("Description"));
		assertEquals("pre", rule.get("PreDescription"));
		assertEquals("plain", rule.get("PreCondition"));
		Map<String, Object> trueAction = ((List<Map<String, Object>>) rule.get("TrueActions")).get(0);
		assertEquals(map("Description", "set", "Expression", "qty*2"), trueAction);
		Map<String, Object> falseAction = ((List<Map<String, Object>>) rule.get("FalseActions")).get(0);
		// An expression that is a map rather than a string must come back equal, marker and all.
		assertEquals(map("k", AES + "x"), falseAction.get("Expression"));
	}

	/**
	 * The optional nested pairs are added to the single item, so a sub-meta such as MobMeta sits
	 * beside that item's Rules and ClientRules.
	 */
	static Map<String, Object> meta(Object... nested) {
		Map<String, Object> item = map("Rules", Arrays.asList(rule()), "ClientRules", Arrays.asList(rule()));
		item.putAll(map(nested));
		return map("Items", Arrays.asList(item));
	}

	@SuppressWarnings("unchecked")
	static void assertMetaCleared(Map<String, Object> meta) {
		Map<String, Object> item = ((List<Map<String, Object>>) meta.get("Items")).get(0);
		assertCleared(((List<Map<String, Object>>) item.get("Rules")).get(0));
		assertCleared(((List<Map<String, Object>>) item.get("ClientRules")).get(0));
	}

	@Test
	void markersAreRemovedFromRuleTexts() {
		Map<String, Object> rule = rule();
		// Only the ClientRules key leads to decoding here; the same rule passed under Operations
		// keeps its marker.
		DecodeRulesHandle.decodeRules("ClientRules", map("value", Arrays.asList(rule)));
		assertCleared(rule);
		Map<String, Object> untouched = rule();
		DecodeRulesHandle.decodeRules("Operations", map("value", Arrays.asList(untouched)));
		assertEquals(AES + "qty > 0", untouched.get("Description"));

		// decodeVaue decodes by field name: "conditiondescript" loses the marker, while "name"
		// keeps it.
		assertEquals("text", DecodeRulesHandle.decodeVaue("conditiondescript", AES + "text"));
		assertEquals(AES + "text", DecodeRulesHandle.decodeVaue("name", AES + "text"));
		assertEquals(12, DecodeRulesHandle.parseContent(12));
		assertEquals("a" + AES, DecodeRulesHandle.parseContent("a" + AES));
	}

	@Test
	void metasAreWalkedWithNestedAndProDesignerLayouts() {
		Map<String, Object> mob = meta(), list = meta(), mobList = meta(), entity = meta();
		// Only the metas nested under MobMeta, ListMeta and MobListMeta are checked afterwards;
		// the outer meta passed to toDecode is not.
		DecodeRulesHandle.toDecode(meta("MobMeta", mob, "ListMeta", list, "MobListMeta", mobList));
		DecodeRulesHandle.decodeRules(map("entitymeta", entity));
		for (Map<String, Object> m : Arrays.asList(mob, list, mobList, entity)) {
			assertMetaCleared(m);
		}

		Map<String, Object> form = meta(), listForm = meta(), formEntity = meta();
		// With ProFormDesigner, the formmeta and listmeta values are maps that hold further
		// formmeta or entitymeta maps. With FormDesigner below, formmeta is the meta itself.
		DecodeRulesHandle.decodeRules(map("formmeta", map("formmeta", form, "entitymeta", formEntity),
				"listmeta", map("formmeta", listForm)), new ProFormDesigner());
		for (Map<String, Object> m : Arrays.asList(form, listForm, formEntity)) {
			assertMetaCleared(m);
		}
		Map<String, Object> plainForm = meta(), plainEntity = meta();
		DecodeRulesHandle.decodeRules(map("formmeta", plainForm, "entitymeta", plainEntity), new FormDesigner());
		assertMetaCleared(plainForm);
		assertMetaCleared(plainEntity);
	}

	static String encrypt(PublicKey key, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// Each call yields one marker plus the Base64 of the OAEP ciphertext. text.getBytes() uses
		// the platform's default charset.
		return RSA + Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes()));
	}

	@Test
	void contentEncryptedWithThePublishedKeyIsDecrypted() throws Exception {
		String published = DecodeRulesHandle.getRsaPublicKey();
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("DecodeRulesHandle", new DistributeCacheHAPolicy());
		// The published key must be the one stored in the DecodeRulesHandle region under
		// Rsa:publicKey.
		assertEquals(published, cache.get("Rsa:publicKey"));
		assertEquals(published, DecodeRulesHandle.getRsaPublicKey(true));
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(published)));
		// Two separately encrypted segments, each with its own marker, must decrypt to their
		// joined text.
		String content = encrypt(key, "select * from t") + encrypt(key, " where id=1");
		assertEquals("select * from t where id=1", DecodeRulesHandle.decryptRsaContent(content));
		assertEquals("plain", DecodeRulesHandle.decryptRsaContent("plain"));
		// A marked payload that the test did not produce with the published key must raise
		// KDException.
		assertThrows(KDException.class, () -> DecodeRulesHandle.decryptRsaContent(RSA + "bm90IHJzYQ=="));

		// without a published private key nothing can be decrypted
		cache.put("Rsa:privateKey", "", 0);
		// The finally block runs even when the assertion fails, so getRsaPublicKey(true) follows
		// every blanking of the private key.
		try {
			assertThrows(KDException.class, () -> DecodeRulesHandle.decryptRsaContent(content));
		} finally {
			DecodeRulesHandle.getRsaPublicKey(true);
		}
	}
}
