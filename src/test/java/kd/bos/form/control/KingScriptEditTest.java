/*
 * Tests KingScriptEdit on a stub "bos_script" view. Editor requests from the client become
 * KingScriptEditorEvents for registered listeners. requestModule answers with a
 * setCodeEditorModules invoke built from modules registered with ProjectInitializerManager, or
 * with a tip while the engine is not ready. setText and getText round-trip encoded text. The
 * engine readiness flag is shared static state, so it is set back to ready after every test.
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.events.KingScriptEditorEvent;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.stub.StubClientViewProxy;
import kd.bos.stub.StubFormView;

class KingScriptEditTest {

	StubFormView view;
	KingScriptEdit edit;

	@BeforeEach
	void setUp() {
		view = new StubFormView("bos_script");
		edit = new KingScriptEdit();
		edit.setKey("scriptedit");
		view.addControl(edit);
	}

	@AfterEach
	void ready() {
		// One test turns readiness off; without this reset, tests that run after it would see the
		// engine as not ready.
		ProjectInitializerManager.setReady(true);
	}

	@Test
	void editorRequestsReachTheListeners() {
		List<KingScriptEditorEvent> events = new ArrayList<>();
		edit.addScriptEditorListener(events::add);
		Map<String, Object> debug = Collections.singletonMap("seq", 1);
		Map<String, Object> param = Collections.singletonMap("line", 3);
		edit.getCodeEditorConfig();
		edit.getCodeEditorGptConfig();
		edit.sendCodeEditorDebugProtocol(debug);
		edit.codeEditorAction("format", param);
		String[] keys = {"getCodeEditorConfig", "getCodeEditorGptConfig", "sendCodeEditorDebugProtocol", "format"};
		// The three fixed requests carry an empty map as their param, while debug and action
		// requests pass theirs through; codeEditorAction uses its action name, here "format", as
		// the event key.
		Object[] params = {new HashMap<>(), new HashMap<>(), debug, param};
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], events.get(i).getKey());
			assertEquals(params[i], events.get(i).getParam());
		}
	}

	Object sentModules() {
		// Reads the first argument of the latest setCodeEditorModules invoke; the test must have
		// caused one to be sent.
		return view.getClientProxy().last(StubClientViewProxy.INVOKE, "scriptedit", "setCodeEditorModules").getargs()[0];
	}

	@Test
	void requestModuleSendsThePathsOfTheEngineModuleTypes() {
		// Each registered path is turned into "/serverscript/getScript.do?path=" plus the path, in
		// registration order, for example "kes/a.js" gives
		// "/serverscript/getScript.do?path=kes/a.js".
		ProjectInitializerManager.registerModule("kes_test_mod", Arrays.asList("kes/a.js", "kes/b.js"));
		edit.requestModule(Collections.singletonMap("modules", Arrays.asList("kes_test_mod")));
		assertEquals(Arrays.asList("/serverscript/getScript.do?path=kes/a.js", "/serverscript/getScript.do?path=kes/b.js"),
				sentModules());
		assertTrue(view.getNotifications().isEmpty());
	}

	@Test
	void engineNotReadyGivesATipAndAnEmptyList() {
		ProjectInitializerManager.setReady(false);
		edit.requestModule(Collections.singletonMap("modules", Arrays.asList("kes_test_mod")));
		// Even when the engine is not ready, a reply is sent, but it is an empty list, and a "tip"
		// notification explains why.
		assertEquals(Collections.emptyList(), sentModules());
		assertEquals("tip", view.getNotifications().get(0)[0]);
		assertTrue(view.getNotifications().get(0)[1].contains("engine pool initialising"));
		// no modules asked: no reply
		view.getClientProxy().clear();
		// The proxy is cleared first so earlier actions do not count; a request without a
		// "modules" entry then sends nothing at all.
		edit.requestModule(new HashMap<>());
		assertTrue(view.getClientProxy().getActions().isEmpty());
	}

	@Test
	void setTextIsReadBackDecoded() {
		String encoded = "kdbase64:" + Base64.getEncoder().encodeToString("print('你好')".getBytes(StandardCharsets.UTF_8));
		edit.setText(encoded);
		StubClientViewProxy proxy = view.getClientProxy();
		// The client receives the text still encoded, while getText and getSelectionText return
		// the decoded text.
		assertEquals(encoded, proxy.last("setFieldProperty", "scriptedit", "v").getargs()[0]);
		assertEquals("print('你好')", edit.getText());
		assertEquals("print('你好')", edit.getSelectionText());
		edit.setText("plain()");
		assertEquals("plain()", edit.getText());
		// the client posts its properties: the whole text and the selected part
		Map<String, Object> state = new HashMap<>();
		state.put("v", "a();\nb();");
		state.put("selection", "b();");
		// Once the client posts its state, "v" and "selection" take over from what setText stored.
		proxy.setViewState("scriptedit", state);
		assertEquals("a();\nb();", edit.getText());
		assertEquals("b();", edit.getSelectionText());
	}
}
