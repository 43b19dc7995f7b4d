/*
 * Paging helper for entries loaded in batches. It checks whether a requested grid page lies inside
 * the loaded batch, and it corrects the client data counts to the entry's total.
 */
package kd.bos.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.EntryInfo;

/**
 * 大分录分批加载时的分页辅助：判断目标页是否落在已加载的批次内，并按分录总行数修正分页数据
 */
public class EntryGridPageHelper {

	/**
	 * 目标页的行是否全部在当前已加载的批次内（未分批时总为 true）
	 */
	public boolean inCurrentPageIndex(EntryInfo entryInfo, int rowCount, int pageIndex, int pageRows) {
		if (entryInfo == null || entryInfo.getPageSize() <= 0 || pageRows <= 0) {
			return true;
		}
		// Prefers the entry's own total row count and falls back to the rowCount passed in.
		int total = entryInfo.getRowCount() == null ? rowCount : entryInfo.getRowCount().intValue();
		// Everything fits in one batch that starts at row 0, so every page is already loaded.
		if (total <= entryInfo.getPageSize() && entryInfo.getStartRowIndex() <= 0) {
			return true;
		}
		// Page index is 1-based, and a page past the end moves to the last full window. For
		// example, with total 250, pageRows 100 and batch rows 0..199: page 2 covers 100..199 and
		// is true, page 3 covers 200..249 and is false, and page 9 is clamped to 150..249 and is
		// false.
		int start = Math.max(pageIndex - 1, 0) * pageRows;
		if (start >= total) {
			start = Math.max(total - pageRows, 0);
		}
		int end = Math.min(start + pageRows, total);
		int batchStart = entryInfo.getStartRowIndex();
		int batchEnd = batchStart + entryInfo.getPageSize();
		return start >= batchStart && end <= batchEnd;
	}

	/**
	 * 分批加载时以分录总行数为准修正 datacount、rowcount、pagecount，并打开分页
	 */
	public void ensureEntryData(Map<String, Object> data, EntryInfo entryInfo) {
		if (entryInfo == null || entryInfo.getRowCount() == null) {
			return;
		}
		int total = entryInfo.getRowCount().intValue();
		Object count = data.get("datacount");
		int loaded = count instanceof Number ? ((Number) count).intValue() : 0;
		// Nothing to fix when the loaded count already covers the total.
		if (total <= loaded) {
			return;
		}
		Object rows = data.get("pagerows");
		int pageRows = rows instanceof Number ? ((Number) rows).intValue() : 0;
		data.put("datacount", total);
		data.put("rowcount", total);
		if (pageRows > 0) {
			// Ceiling division, so 250 rows at 100 per page give 3 pages; this step is skipped
			// when pagerows is missing or not positive.
			data.put("pagecount", Integer.valueOf(total / pageRows + (total % pageRows > 0 ? 1 : 0)));
		}
		data.put("isSplitPage", Boolean.TRUE);
		data.put("phide", Boolean.FALSE);
	}
}
