/*
 * Carries the inputs NumberFormatProvider reads: column list, row collection, header object, user
 * format and first-row index. Only the material-precision flag is fixed at construction;
 * everything else is set afterwards.
 */
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.format.FormatObject;

/**
 * NumberFormatProvider 的输入：列、行、表头对象、用户格式、行起始序号，以及是否按物料取计量单位精度
 */
public class NumberFormatInitParam {

	/**
	 * Decides whether unit columns get per-row precision from each row's material instead of one
	 * format per unit code.
	 */
	private final boolean applyMaterialPrecision;
	private DynamicObject dataEntity;
	private DynamicObjectCollection dataEntitys;
	private List<FmtField> fmtFields;
	private FormatObject formatObject;
	/**
	 * Defaults to 0, so row keys equal page positions unless an offset is set.
	 */
	private int rowStartIndex;

	public NumberFormatInitParam(boolean applyMaterialPrecision) {
		this.applyMaterialPrecision = applyMaterialPrecision;
	}

	public boolean isApplyMaterialPrecision() {
		return applyMaterialPrecision;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	/**
	 * 表头数据包：控制属性在表头时从这里取值
	 */
	public void setDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	public DynamicObjectCollection getDataEntitys() {
		return dataEntitys;
	}

	public void setDataEntitys(DynamicObjectCollection dataEntitys) {
		this.dataEntitys = dataEntitys;
	}

	public List<FmtField> getFmtFields() {
		return fmtFields;
	}

	public void setFmtFields(List<FmtField> fmtFields) {
		this.fmtFields = fmtFields;
	}

	public FormatObject getFormatObject() {
		return formatObject;
	}

	/**
	 * When null, amount columns without a control field take the current user's currency format
	 * instead.
	 */
	public void setFormatObject(FormatObject formatObject) {
		this.formatObject = formatObject;
	}

	/**
	 * 第一行在分录中的行号，行级格式以 rowStartIndex + i 为键
	 */
	public int getRowStartIndex() {
		return rowStartIndex;
	}

	public void setRowStartIndex(int rowStartIndex) {
		this.rowStartIndex = rowStartIndex;
	}
}
