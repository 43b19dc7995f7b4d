package kd.bos.form.flex;

import kd.bos.form.flex.event.GridFlexBindDataEvent;

/**
 * 弹性域类型的基础资料服务：弹性域字段在单据体中绑定数据后的扩展点，按弹性域类型配置
 */
public interface IFlexBasedataService {
	/** 单据体绑定数据后调用，可按行补充弹性域的局部界面元数据 */
	void afterGridBindData(GridFlexBindDataEvent event);
}
