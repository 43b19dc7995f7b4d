/*
 * Default IFlexBasedataService whose grid hook does nothing, so a flex field always has a service
 * it can call; subclasses override afterGridBindData.
 */
package kd.bos.form.flex;

import kd.bos.form.flex.event.GridFlexBindDataEvent;

/**
 * 弹性域类型未配置基础资料服务时使用的服务：不补充任何元数据，供具体服务继承
 */
public class AbstractFlexBasedataService implements IFlexBasedataService {
	@Override
	public void afterGridBindData(GridFlexBindDataEvent event) {
		// 默认不补充局部元数据
	}
}
