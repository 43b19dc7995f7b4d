/*
 * Event given to IFlexBasedataService.afterGridBindData. The flex key and data entity are fixed at
 * construction, while the client data and the PartialFlexMeta are set afterwards through setters.
 * A service adds its per-row metadata to the PartialFlexMeta.
 */
package kd.bos.form.flex.event;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryData;
import kd.bos.form.flex.PartialFlexMeta;

/**
 * 单据体中的弹性域字段绑定数据后的事件
 */
public class GridFlexBindDataEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final String flexKey;
	private final DynamicObject dataEntity;
	/**
	 * Null until setClientData is called.
	 */
	private EntryData clientData;
	/**
	 * Null until setPartialFlex is called, so it must be set before a service calls
	 * getPartialFlex().getFlexMeta().
	 */
	private PartialFlexMeta partialFlex;

	public GridFlexBindDataEvent(Object source, String flexKey, DynamicObject dataEntity) {
		super(source);
		this.flexKey = flexKey;
		this.dataEntity = dataEntity;
	}

	/** 弹性域控件标识 */
	public String getFlexKey() {
		return this.flexKey;
	}

	/** 单据数据包 */
	public DynamicObject getDataEntity() {
		return this.dataEntity;
	}

	/** 发给客户端的单据体数据 */
	public EntryData getClientData() {
		return this.clientData;
	}

	public void setClientData(EntryData clientData) {
		this.clientData = clientData;
	}

	/** 局部元数据，服务在此补充 */
	public PartialFlexMeta getPartialFlex() {
		return this.partialFlex;
	}

	public void setPartialFlex(PartialFlexMeta partialFlex) {
		this.partialFlex = partialFlex;
	}
}
