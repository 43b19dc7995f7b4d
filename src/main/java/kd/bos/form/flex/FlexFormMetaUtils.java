/*
 * Builds a flex field's client metadata as nested maps with exactly one panel. It calls
 * FlexService once for each dimension id and keeps no state.
 */
package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.flex.CreateFlexMetaArgs;
import kd.bos.flex.FlexService;

/**
 * 弹性域的客户端界面元数据
 */
public class FlexFormMetaUtils {
	private FlexFormMetaUtils() {
	}

	/**
	 * 由弹性域所用的维度（弹性域属性）生成客户端元数据：
	 * {id: 弹性域字段, items: [{id: 字段_panel, items: [{id: 维度标识, caption: 维度名称, item: {}}]}]}，
	 * 维度按传入顺序排列，未登记的维度略过。
	 */
	public static Map<String, Object> getClientFormMeta(CreateFlexMetaArgs args) {
		List<Map<String, Object>> fields = new ArrayList<>();
		// A null id list produces a panel with an empty items list instead of failing.
		if (args.getPropertyIds() != null) {
			for (Long propId : args.getPropertyIds()) {
				// Null ids and ids that FlexService cannot resolve add no item, so the ids [1,
				// null, 2] with 2 unknown give one item.
				Map<String, Object> flexProperty = propId == null ? null : FlexService.getFlexProperty(propId);
				if (flexProperty == null) {
					continue;
				}
				Map<String, Object> field = new HashMap<>(4);
				field.put("id", flexProperty.get("number"));
				field.put("caption", flexProperty.get("name"));
				// Each dimension gets an empty item map for the client to fill.
				field.put("item", new HashMap<String, Object>(2));
				fields.add(field);
			}
		}
		Map<String, Object> panel = new HashMap<>(2);
		// The panel id is the field key plus "_panel", so "f1" gives "f1_panel".
		panel.put("id", args.getFlexFieldKey() + "_panel");
		panel.put("items", fields);
		List<Map<String, Object>> panels = new ArrayList<>(1);
		panels.add(panel);

		Map<String, Object> meta = new HashMap<>(3);
		meta.put("id", args.getFlexFieldKey());
		// The form id is also added at the top level.
		meta.put("formId", args.getFormId());
		meta.put("items", panels);
		return meta;
	}
}
