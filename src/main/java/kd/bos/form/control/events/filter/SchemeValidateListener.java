/*
 * Callback that lets other code veto a filter scheme, judging its FilterSchemeDto rows and flags.
 */
package kd.bos.form.control.events.filter;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface SchemeValidateListener {

	/**
	 * @param filterSchemeDto
	 * @return
	 * @description 假如条件有问题，在FilterSchemeDto可以获取信息，返回false，会给用户提示，不保存方案
	 */
	boolean validate(FilterSchemeDto filterSchemeDto);

}
