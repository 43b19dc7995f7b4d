/*
 * Listener for pasting row data into an entry grid; the default does nothing, and implementers
 * override it to handle EntryGridSetRowDataEvent.
 */
package kd.bos.form.control.events;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface EntryGridSetRowDataListener {

	/**
	 * 按编码/名称粘贴行数据前触发，可按属性追加过滤条件
	 */
	default void entryGridSetRowData(EntryGridSetRowDataEvent e) {
	}
}
