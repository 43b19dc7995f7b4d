/*
 * Contract for a request that an operation raises to ask the user something. It pairs optional
 * interaction content with the operation's collected messages and names the sponsor under which
 * the answer is filed.
 */
package kd.bos.entity.operate.interaction;

import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * 操作向用户发起的交互请求。
 */
public interface IInteractionRequest {

	/** 交互内容；只有校验信息时为 null。 */
	InteractionContext getInteractionContext();

	/** 发起交互的一方（确认结果按它记录）。 */
	String getSponsor();

	/** 操作的全部错误与校验信息。 */
	List<IOperateInfo> getAllErrorOrValidateInfo();

	/**
	 * Adds one error to the messages this request carries.
	 */
	void addErrorInfo(OperateErrorInfo errorInfo);

	/** 是否还要由操作结果显示这些信息（交互自己显示时置为 false）。 */
	void setShowMessage(boolean showMessage);
}
