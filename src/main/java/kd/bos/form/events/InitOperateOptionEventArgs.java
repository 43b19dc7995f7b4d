/*
 * Event arguments for initializing operate options. They carry the selected list rows and, for
 * condition evaluation, a variable map. The map holds the operate key whenever the source is an
 * AbstractOperate.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.manager.IConditionEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.sdk.annotation.SdkInternal;

/**
 * 初始化操作选项事件
 * 
 */
public class InitOperateOptionEventArgs extends EventObject implements IConditionEvent {

	private static final long serialVersionUID = -8997424031083004126L;

	// 被选中的行
	ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

	public InitOperateOptionEventArgs(Object source) {
		super(source);
	}

	public ListSelectedRowCollection getListSelectedData() {
		return listSelectedData;
	}

	public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
		this.listSelectedData = listSelectedData;
	}

	/**
	 * 流程监听器扩展
	 * 
	 * @return 返回额外的流程条件数据，避免流程在解析条件和事件参数的时候找不到变量
	 */
	@SdkInternal
	@Override
	public Map<String, Object> getVarMap() {
		// A new map is built on each call, so changes made by the caller are not kept.
		Map<String, Object> varMap = new HashMap<String, Object>();
		// Sources that are not an AbstractOperate give an empty map, and no "source.operateKey"
		// variable is present.
		if (getSource() instanceof AbstractOperate) {
			varMap.put("source.operateKey", ((AbstractOperate) getSource()).getOperateKey());
		}
		return varMap;
	}

}
