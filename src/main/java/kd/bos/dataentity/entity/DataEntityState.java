/*
 * Per-entity bookkeeping that DynamicObject owns: a database-origin flag, a split-page flag, and
 * batch info per entry.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 实体状态：是否读自数据库，分录是否分批加载（及各分录的批次信息，键为分录标识）。
 */
public class DataEntityState {

	private boolean fromDatabase;
	private boolean splitPage;
	/**
	 * Filled by DynamicObjectCollection.fetchEntryRows with computeIfAbsent, one EntryInfo per
	 * entry type name.
	 */
	private final Map<String, EntryInfo> entryInfos = new LinkedHashMap<>();

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}

	public boolean isSplitPage() {
		return splitPage;
	}

	public void setSplitPage(boolean splitPage) {
		this.splitPage = splitPage;
	}

	public Map<String, EntryInfo> getEntryInfos() {
		return entryInfos;
	}
}
