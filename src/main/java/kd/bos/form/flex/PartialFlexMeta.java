/*
 * Wraps one insertion-ordered map that flex services fill during grid binding; callers add entries
 * directly to the returned map.
 */
package kd.bos.form.flex;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 单据体中按行（或按数据）局部更新的弹性域界面元数据，绑定数据后一次发送给客户端（setPartialFlexMeta）
 */
public class PartialFlexMeta {
	/**
	 * A LinkedHashMap keeps entries in the order the services added them.
	 */
	private final Map<String, Object> flexMeta = new LinkedHashMap<>();

	/** 局部元数据，键由弹性域服务决定（如“字段标识_行号”），可直接增加 */
	public Map<String, Object> getFlexMeta() {
		return this.flexMeta;
	}
}
