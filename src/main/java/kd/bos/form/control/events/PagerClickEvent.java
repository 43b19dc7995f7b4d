/*
 * Event giving the page index and the rows per page chosen on a grid pager. Both values are fixed
 * at construction, and there is no cancel flag.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkPublic;

/**
 * 表格翻页（改变每页行数）事件
 */
@SdkPublic
public class PagerClickEvent extends EventObject {

	private static final long serialVersionUID = -6921540861934570518L;

	private int pageIndex;

	private int pageRows;

	public PagerClickEvent(Object source, int pageIndex, int pageRows) {
		super(source);
		this.pageIndex = pageIndex;
		this.pageRows = pageRows;
	}

	@KSMethod
	public int getPageIndex() {
		return pageIndex;
	}

	@KSMethod
	public int getPageRows() {
		return pageRows;
	}
}
