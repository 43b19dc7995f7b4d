/*
 * Checks that FlexControlMetaPreRenderEvent lets a plugin change the visibility, enabled and
 * must-input state of flex items by id, editing the item maps it was given.
 */
package kd.bos.form.flex.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.*;

import org.junit.jupiter.api.Test;

class FlexControlMetaPreRenderEventTest {

	private static Map<String, Object> item(String id) {
		Map<String, Object> item = new HashMap<>();
		item.put("id", id);
		item.put("item", new HashMap<String, Object>());
		return item;
	}

	@Test
	void pluginEditsTheFlexItems() {
		FlexControlMetaPreRenderEvent e = new FlexControlMetaPreRenderEvent(this, "demo_bill", "flex", null,
				Arrays.asList(1L, 2L));
		// Called before any items are set, where it has nothing to change and must not throw.
		e.setVisable(false, Collections.singletonList("flex_1"));
		List<Map<String, Object>> items = new ArrayList<>(Arrays.asList(item("flex_1"), item("flex_2")));
		e.setItems(items);
		e.setVisable(false, Collections.singletonList("flex_1"));
		e.setEnable(false, Arrays.asList("flex_1", "flex_2"));
		e.setEnable(true, Collections.singletonList("flex_2"));
		e.setMustInput(true, Collections.singletonList("flex_2"));
		// Only flex_1 gets vi 0. Enable false then true on flex_2 leaves l 0x3F on flex_1 and 0 on
		// flex_2, and must-input lands as mi in the nested item map.
		assertEquals(0, items.get(0).get("vi"));
		assertFalse(items.get(1).containsKey("vi"));
		assertEquals(0x3F, items.get(0).get("l"));
		assertEquals(0, items.get(1).get("l"));
		assertEquals(true, ((Map<?, ?>) items.get(1).get("item")).get("mi"));
		e.setVisable(true, Collections.singletonList("flex_1"));
		// Making flex_1 visible again overwrites its vi with 0x3F.
		assertEquals(0x3F, e.getItems().get(0).get("vi"));
	}
}
