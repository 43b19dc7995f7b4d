/*
 * Checks that DecodeHandlerFactory picks a handler from the encoding type, and that its send
 * methods push encoding keys to a client control. "base64" gives a Base64DecodeHandler. Any other
 * type, null included, gives a DefaultDecodeHandler that returns prefixed text untouched. Each
 * send method invokes setEncodingKeys on the named control with a map of key arrays.
 */
package kd.bos.decode;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.stub.StubClientViewProxy;

class DecodeHandlerFactoryTest {

	@Test
	void handlerFollowsTheEncodingType() {
		assertTrue(DecodeHandlerFactory.getDecodeHandler("base64") instanceof Base64DecodeHandler);
		// A null type does not throw; it falls through to the default handler.
		IDecodeHandler other = DecodeHandlerFactory.getDecodeHandler(null);
		assertTrue(other instanceof DefaultDecodeHandler);
		assertEquals("kdbase64:YQ==", other.decode("kdbase64:YQ=="));
	}

	@SuppressWarnings("unchecked")
	@Test
	void encodingKeysAreSentToTheClientControl() {
		StubClientViewProxy proxy = new StubClientViewProxy();
		DecodeHandlerFactory.sendDesignerEncodingElements("designer", proxy);
		DecodeHandlerFactory.sendRuleEncodingElements("rule", proxy);
		DecodeHandlerFactory.sendValidatorEncodingElements("validator", proxy);
		// The first argument of the last setEncodingKeys call on "designer" is the map of key
		// groups, keyed by group name.
		Map<String, Object> designer = (Map<String, Object>) proxy.last(StubClientViewProxy.INVOKE, "designer", "setEncodingKeys").getargs()[0];
		assertArrayEquals(new String[] {"OperationKey"}, (String[]) designer.get("propertyClick"));
		assertArrayEquals(new String[] {"Rules", "ClientRules", "Operations", "MustInputCondition", "Filter"},
				(String[]) designer.get("default"));
		Map<String, Object> rule = (Map<String, Object>) proxy.last(StubClientViewProxy.INVOKE, "rule", "setEncodingKeys").getargs()[0];
		assertArrayEquals(new String[] {"description", "PreDescription", "PreCondition"}, (String[]) rule.get("default"));
		Map<String, Object> validator = (Map<String, Object>) proxy.last(StubClientViewProxy.INVOKE, "validator", "setEncodingKeys").getargs()[0];
		// The validator gets an empty string under "default" instead of an array.
		assertEquals("", validator.get("default"));
		// Each of the three send calls records exactly one client action.
		assertEquals(3, proxy.getActions().size());
	}
}
