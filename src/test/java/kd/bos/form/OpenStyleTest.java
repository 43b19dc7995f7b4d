package kd.bos.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.stub.StubFormView;

class OpenStyleTest {

	@Test
	@SuppressWarnings("unchecked")
	void openStyleReachesTheClient() {
		StubFormView view = new StubFormView("host");
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("child");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.getOpenStyle().setTargetKey("TabAp");
		parameter.getOpenStyle().setCustParam(Collections.singletonMap("width", "600"));
		view.showForm(parameter);
		Map<String, Object> shown = (Map<String, Object>) view.getClientProxy().last("addAction", null, "showForm")
				.getargs()[0];
		Map<String, Object> expected = new HashMap<>();
		expected.put("showType", 6);
		expected.put("targetKey", "TabAp");
		expected.put("width", "600");
		assertEquals(expected, shown.get("openStyle"));
	}

	@Test
	void inCurrentFormKeepsTheServerShowType() {
		OpenStyle style = new OpenStyle();
		assertEquals(Collections.singletonMap("showType", 0), style.getConfig());
		style.setShowType(ShowType.Modal);
		style.setShowType(ShowType.InCurrentForm);
		assertEquals(ShowType.Modal, style.getShowType());
		assertEquals(8, style.getConfig().get("showType"));
		style.setNoSwitchFocus(true);
		style.setPlaceholder(false);
		assertEquals(true, style.getConfig().get("noSwitchFocus"));
		assertEquals(false, style.getConfig().get("placeholder"));

		assertEquals(ShowType.PageDrawer, ShowType.forValue(16));
		assertNull(ShowType.forValue(2));
	}
}
