/*
 * Carries what an interaction shows. A named custShowFormId opens that form fed with
 * custShowParameter. With no form named, the standard confirm box lists custOperateInfos.
 * simpleMessage covers the case where no dialog can be shown.
 */
package kd.bos.entity.operate.interaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * 操作交互的内容：要用户确认的信息，或打开的自定义交互表单及其参数。
 */
public class InteractionContext {

	private String simpleMessage;
	private String custShowFormId;
	/**
	 * Both collections start empty, so entries can be added at once. The setters store the given
	 * reference, null included, in place of these defaults.
	 */
	private Map<String, Object> custShowParameter = new HashMap<>();
	private List<OperateErrorInfo> custOperateInfos = new ArrayList<>();

	/** 不能再交互时报给用户的简要信息。 */
	public String getSimpleMessage() {
		return simpleMessage;
	}

	public void setSimpleMessage(String simpleMessage) {
		this.simpleMessage = simpleMessage;
	}

	/** 自定义交互表单；空时用标准确认框。 */
	public String getCustShowFormId() {
		return custShowFormId;
	}

	public void setCustShowFormId(String custShowFormId) {
		this.custShowFormId = custShowFormId;
	}

	/** 打开自定义交互表单时的自定义参数。 */
	public Map<String, Object> getCustShowParameter() {
		return custShowParameter;
	}

	public void setCustShowParameter(Map<String, Object> custShowParameter) {
		this.custShowParameter = custShowParameter;
	}

	/** 标准确认框逐条列出的信息。 */
	public List<OperateErrorInfo> getCustOperateInfos() {
		return custOperateInfos;
	}

	public void setCustOperateInfos(List<OperateErrorInfo> custOperateInfos) {
		this.custOperateInfos = custOperateInfos;
	}
}
