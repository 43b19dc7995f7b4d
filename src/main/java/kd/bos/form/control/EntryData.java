/*
 * Value holder for one page of entry rows: the index range, the row objects, the client data
 * package and the format info.
 */
package kd.bos.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一页分录数据：发给客户端的数据包、格式信息及其对应的行对象
 */
public class EntryData {

	private int startIndex;
	private int endIndex;
	private DynamicObject[] dataEntitys;
	private Map<String, Object> data;
	private Map<String, Object> fmtInfo;

	public EntryData(String entryKey, int startIndex, int endIndex, Integer pageCount, DynamicObject[] dataEntitys,
			Map<String, Object> data, Map<String, Object> fmtInfo) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		// Arrays and maps are stored as given, so this object shares them with the caller.
		this.dataEntitys = dataEntitys;
		this.data = data;
		this.fmtInfo = fmtInfo;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public DynamicObject[] getDataEntitys() {
		return dataEntitys;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public Map<String, Object> getFmtInfo() {
		return fmtInfo;
	}
}
