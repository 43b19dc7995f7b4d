/*
 * Event for binding rows to an entry grid. It holds the row entities, the client data map and a
 * start index, all set in the constructor. The only mutable state is reloadRows, which starts
 * false and changes only through setReloadRows. Listeners share that flag and the same row list
 * and map instances.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkPublic;

/**
 * 分录表格绑定数据事件：插件可修改行数据后要求重新组装行（setReloadRows）
 */
@SdkPublic
public class EntryGridBindDataEvent extends EventObject {

	private static final long serialVersionUID = -3016474263437151120L;

	/**
	 * Rows and data are kept by reference, so a listener that edits them changes the same objects
	 * the caller passed in.
	 */
	private List<RowDataEntity> rows;

	private Map<String, Object> data;

	private int startIndex;

	private boolean reloadRows = false;

	public EntryGridBindDataEvent(Object source, List<RowDataEntity> rows, Map<String, Object> data, int startIndex) {
		super(source);
		this.rows = rows;
		this.data = data;
		this.startIndex = startIndex;
	}

	@KSMethod
	public List<RowDataEntity> getRows() {
		return rows;
	}

	/**
	 * 发给客户端的表格数据（rowcount、rows、dataindex等）
	 */
	@KSMethod
	public Map<String, Object> getData() {
		return data;
	}

	@KSMethod
	public int getStartIndex() {
		return startIndex;
	}

	@KSMethod
	public boolean isReloadRows() {
		return reloadRows;
	}

	@KSMethod
	public void setReloadRows(boolean reloadRows) {
		this.reloadRows = reloadRows;
	}
}
