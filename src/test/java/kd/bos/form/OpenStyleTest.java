/*
 * Checks that OpenStyle settings reach the client when the view shows a form, and how ShowType
 * maps numbers. InCurrentForm is sent to the client while the style on the server still reports
 * Modal. Custom params are merged flat into the openStyle map.
 */
package kd.bos.form;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.stub.StubFormView;

class OpenStyleTest {

	@Test
	@SuppressWarnings("unchecked")
	void openStyleReachesTheClient() {
		StubFormView view = new StubFormView("host");
		FormShowParameter parameter = new FormShowParameter();
		OpenStyle style = parameter.getOpenStyle();
		// A new style's config holds only showType 0.
		assertEquals(Collections.singletonMap("showType", 0), style.getConfig());
		style.setShowType(ShowType.Modal);
		style.setShowType(ShowType.InCurrentForm);
		style.setTargetKey("TabAp");
		style.setCustParam(Collections.singletonMap("width", "600"));
		style.setNoSwitchFocus(true);
		view.showForm(parameter);
		// InCurrentForm goes to the client, the server keeps Modal
		assertEquals(ShowType.Modal, style.getShowType());
		Map<String, Object> shown = (Map<String, Object>) view.getClientProxy().last("addAction", null, "showForm")
				.getargs()[0];
		// The TreeMap sorts the keys so the text is stable. The custom "width" sits beside
		// showType 8, targetKey and noSwitchFocus.
		assertEquals("{noSwitchFocus=true, showType=8, targetKey=TabAp, width=600}",
				new TreeMap<>((Map<String, Object>) shown.get("openStyle")).toString());
		// 16 maps to PageDrawer, and 2 matches no type, so forValue returns null.
		assertEquals(ShowType.PageDrawer, ShowType.forValue(16));
		assertNull(ShowType.forValue(2));
	}
}
