/*
 * Collects the options for opening a list or a lookup list: the target entity, lookup and
 * multi-select mode, F7 style, filters, preselected rows, the using organization and display
 * flags.
 */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * 打开列表（含 F7 选择列表）界面的参数
 */
public class ListShowParameter extends FormShowParameter {
	private String billFormId;
	private boolean lookUp;
	private boolean multiSelect;
	private int f7Style;
	/**
	 * Starts with an empty filter parameter, so filters can be added without a null check.
	 */
	private ListFilterParameter listFilterParameter = new ListFilterParameter();
	/**
	 * Preselects rows by primary key; selectedRowCondition instead preselects by a property's
	 * value.
	 */
	private Object[] selectedRows;
	private SelectedRowCondition selectedRowCondition;
	/**
	 * Null until set.
	 */
	private Long useOrgId;
	private boolean f7ClickByFilter;
	/**
	 * Defaults to true, while showApproved defaults to false.
	 */
	private boolean showUsed = true;
	private boolean showApproved;

	/** 列表所展示数据的实体标识 */
	public String getBillFormId() {
		return this.billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	/** 是否作为选择（查找）列表打开 */
	public boolean isLookUp() {
		return this.lookUp;
	}

	public void setLookUp(boolean lookUp) {
		this.lookUp = lookUp;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public int getF7Style() {
		return this.f7Style;
	}

	public void setF7Style(int f7Style) {
		this.f7Style = f7Style;
	}

	public ListFilterParameter getListFilterParameter() {
		return this.listFilterParameter;
	}

	public void setListFilterParameter(ListFilterParameter listFilterParameter) {
		this.listFilterParameter = listFilterParameter;
	}

	/** 预选行的主键 */
	public Object[] getSelectedRows() {
		return this.selectedRows;
	}

	public void setSelectedRows(Object[] selectedRows) {
		// Stores the array itself, so later changes made by the caller show through.
		this.selectedRows = selectedRows;
	}

	public void setSelectedRowCondition(SelectedRowCondition selectedRowCondition) {
		this.selectedRowCondition = selectedRowCondition;
	}

	public void setUseOrgId(Long useOrgId) {
		this.useOrgId = useOrgId;
	}

	public void setF7ClickByFilter(boolean f7ClickByFilter) {
		this.f7ClickByFilter = f7ClickByFilter;
	}

	public void setShowUsed(boolean showUsed) {
		this.showUsed = showUsed;
	}

	public void setShowApproved(boolean showApproved) {
		this.showApproved = showApproved;
	}
}
