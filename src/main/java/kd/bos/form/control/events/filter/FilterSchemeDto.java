/*
 * Carries one filter scheme, a list of condition rows plus flags for whether it is a suggested
 * scheme and whether it is shared, so a SchemeValidateListener can inspect it. Values are set only
 * by the constructor and read through getters.
 */
package kd.bos.form.control.events.filter;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public final class FilterSchemeDto {

	/**
	 * The constructor always overwrites this initial list with its argument, so passing null
	 * leaves the rows null.
	 */
	private List<FilterSchemeRow> filterSchemeRows = new ArrayList<>(10);
	// 是否建议方案
	private boolean fixed;
	// 是否共享
	private boolean share;

	public FilterSchemeDto(List<FilterSchemeRow> filterSchemeRows, boolean fixed, boolean share) {
		this.filterSchemeRows = filterSchemeRows;
		this.fixed = fixed;
		this.share = share;
	}

	public List<FilterSchemeRow> getFilterSchemeRows() {
		return filterSchemeRows;
	}

	public boolean isFixed() {
		return fixed;
	}

	public boolean isShare() {
		return share;
	}

	@Override
	public String toString() {
		return "FilterSchemeDto{" + "filterSchemeRows=" + filterSchemeRows + ", fixed=" + fixed + ", share=" + share
				+ '}';
	}
}
