/*
 * Base for grid controls that keeps per-grid client state in a GridState: page size, page index,
 * selected and focused rows, and client filter info. The state is restored lazily from the page
 * cache under the control key plus a suffix, and it is written back as JSON on every change.
 * Client postbacks and server-side selectRows both update that state, and when the focus row
 * changes the model's current entry row follows. A page-size change resets to page one, notifies
 * pager listeners and rebinds. setCustomProperties replaces an unsent call for the same property
 * and row instead of queueing a duplicate.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.PagerClickEvent;
import kd.bos.form.control.events.PagerClickListener;
import kd.bos.script.annotations.KSMethod;

/**
 * 表格控件基类：分页、选择行与焦点行、客户端过滤状态（GridState，按控件保存在页面缓存中，跨请求保留），
 * 冻结列与初始显示字段的设计时属性。
 */
public abstract class AbstractGrid extends Container {

	/**
	 * Appended to the control key to form the cache key; for example, key entryentity gives
	 * entryentity.gridstate.
	 */
	private static final String GRID_STATE_SUFFIX = ".gridstate";
	private static final String SELECT_ROWS = "selectRows";
	private static final String SET_CUSTOM_PROPERTIES = "setCustomProperties";

	private boolean splitPage;

	/**
	 * Design-time page size; it becomes the GridState default only when positive, otherwise 100 is
	 * used.
	 */
	private int pageRow = 100;

	private List<Map<String, String>> freezeList = new ArrayList<>();

	private List<Map<String, String>> initField = new ArrayList<>();

	private final List<PagerClickListener> pagerClickListeners = new ArrayList<>();

	/**
	 * Created lazily by getEntryState and kept for the life of this control instance.
	 */
	private GridState entryState;

	/**
	 * 表格绑定的分录标识
	 */
	public abstract String getEntryKey();

	/**
	 * 设计时是否分页显示
	 */
	@SimplePropertyAttribute
	public boolean isSplitPage() {
		return splitPage;
	}

	public void setSplitPage(boolean splitPage) {
		this.splitPage = splitPage;
	}

	/**
	 * 当前每页行数（GridState 中的值，缺省取设计时的每页行数）
	 */
	public int getPageRow() {
		// Once the state exists, later setPageRow calls no longer change this value, because the
		// default was captured when the state was created.
		return getEntryState().getPageRows();
	}

	/**
	 * 设计时的每页行数
	 */
	public void setPageRow(int pageRow) {
		this.pageRow = pageRow;
	}

	/**
	 * 冻结列：每项 {freezelistkey, isfreeze}
	 */
	public List<Map<String, String>> getFreezeList() {
		return freezeList;
	}

	public void setFreezeList(List<Map<String, String>> freezeList) {
		this.freezeList = freezeList;
	}

	/**
	 * 初始显示字段：每项 {fieldkey, isvisible}
	 */
	public List<Map<String, String>> getInitField() {
		return initField;
	}

	public void setInitField(List<Map<String, String>> initField) {
		this.initField = initField;
	}

	/**
	 * 表格状态；首次取用时从页面缓存恢复
	 */
	public GridState getEntryState() {
		if (entryState == null) {
			// Without a view or page cache, the state lives only in memory and is never saved.
			IPageCache pageCache = view == null ? null : view.getPageCache();
			String cacheKey = getKey() + GRID_STATE_SUFFIX;
			Map<String, Object> saved = null;
			if (pageCache != null && pageCache.get(cacheKey) != null) {
				// Values restored from JSON are not guaranteed to be int or int[], so GridState
				// reads them through toInt and toIntArray rather than casting.
				saved = SerializationUtils.fromJsonString(pageCache.get(cacheKey), Map.class);
			}
			entryState = new GridState(saved, pageRow > 0 ? pageRow : 100);
			if (pageCache != null) {
				final GridState state = entryState;
				// The saver is attached after construction, so restoring the saved values does not
				// write back; every later put serializes the whole state map into the cache.
				state.saver = () -> pageCache.put(cacheKey, SerializationUtils.toJsonString(state.state));
			}
		}
		return entryState;
	}

	/**
	 * 客户端提交表格状态：{selRows: [行号], focusRow: 焦点行}；焦点行变化时触发 focusedRowChanged
	 */
	@Override
	public void postBack(Object value) {
		// Non-map values fall through to the base control, which ignores them.
		if (!(value instanceof Map)) {
			super.postBack(value);
			return;
		}
		Map<?, ?> post = (Map<?, ?>) value;
		GridState state = getEntryState();
		// The selection is replaced only when selRows is present, so a post carrying only focusRow
		// keeps the current selection.
		if (post.containsKey(GridState.SEL_ROWS)) {
			state.setSelectedRows(GridState.toIntArray(post.get(GridState.SEL_ROWS)));
		}
		Object focus = post.get(GridState.FOCUS_ROW);
		if (focus != null) {
			int oldRow = state.getFocusRow();
			// Parsing the text accepts both number and string values; text that is not an integer
			// throws NumberFormatException.
			int newRow = Integer.parseInt(focus.toString());
			state.setFocusRow(newRow);
			// The hook runs only on a real change, so reposting the same focus row does not move
			// the model's current row again.
			if (newRow != oldRow) {
				focusedRowChanged(newRow, oldRow);
			}
		}
	}

	/**
	 * 焦点行变化：把分录的当前行切到新焦点行
	 */
	protected void focusedRowChanged(int newRow, int oldRow) {
		String entryKey = getEntryKey();
		// A negative row (no focus), a grid without an entry key or a control without a model
		// leaves the model untouched.
		if (newRow >= 0 && entryKey != null && getModel() != null) {
			getModel().setEntryCurrentRowIndex(entryKey, newRow);
		}
	}

	/**
	 * 是否暂停选择行（暂停期间 selectRows 不生效）
	 */
	public boolean isStopSelectRow() {
		// Subclasses override this to block selection; this base always returns false.
		return false;
	}

	/**
	 * 只选中一行并设为焦点行；-1 清空选择
	 */
	@KSMethod
	public void selectRows(int row) {
		selectRows(row, true);
	}

	/**
	 * 选中一行并设为焦点行
	 * 
	 * @param clearSelection true 时取消其它已选行，false 时追加到已选行
	 */
	@KSMethod
	public void selectRows(int row, boolean clearSelection) {
		// LinkedHashSet drops duplicates and keeps order: existing rows first, then the new one.
		// For example, with {2,5} selected, selectRows(5,false) keeps {2,5} with focus 5, and
		// selectRows(-1,true) gives an empty selection with focus -1.
		Set<Integer> rows = new LinkedHashSet<>();
		if (!clearSelection) {
			for (int r : getEntryState().getSelectedRows()) {
				rows.add(r);
			}
		}
		if (row >= 0) {
			rows.add(row);
		}
		int[] selected = new int[rows.size()];
		int i = 0;
		for (Integer r : rows) {
			selected[i++] = r;
		}
		selectRows(selected, row);
	}

	/**
	 * 设置选中行与焦点行，并通知客户端
	 */
	@KSMethod
	public void selectRows(int[] rows, int focusRow) {
		// When blocked, neither the state nor the client changes and no focus event fires.
		if (isStopSelectRow()) {
			return;
		}
		GridState state = getEntryState();
		// Read before the new focus is written, so the change test below compares against the
		// previous value.
		int oldRow = state.getFocusRow();
		state.setSelectedRows(rows);
		state.setFocusRow(focusRow);
		clientViewProxy.invokeControlMethod(getKey(), SELECT_ROWS, rows, focusRow);
		if (focusRow != oldRow) {
			focusedRowChanged(focusRow, oldRow);
		}
	}

	/**
	 * 设置页面中某行的自定义属性（如行级格式 fmtinfo）；同一属性同一行尚未发出的设置被新值取代
	 */
	public void setCustomProperties(String propKey, int row, Map<String, Object> properties) {
		// Matches pending calls on this control with the same method, property key and row,
		// comparing the row as a boxed Integer, so only the newest properties are sent. For
		// example, two fmtinfo calls for row 3 leave one queued call.
		clientViewProxy.removeInvokeControlMethod(p -> p != null && getKey().equals(p.getkey())
				&& SET_CUSTOM_PROPERTIES.equals(p.getmethodname()) && p.getargs() != null && p.getargs().length > 1
				&& propKey.equals(p.getargs()[0]) && Integer.valueOf(row).equals(p.getargs()[1]));
		clientViewProxy.invokeControlMethod(getKey(), SET_CUSTOM_PROPERTIES, propKey, row, properties);
	}

	/**
	 * 改变每页行数：回到第一页并重新绑定
	 */
	@KSMethod
	public void setPageRows(int rows) {
		GridState state = getEntryState();
		// The raw value is stored; getPageRows later replaces non-positive values with the default
		// and caps the result at the max page size.
		state.setPageRows(rows);
		state.setCurrentPageIndex(1);
		// Listeners receive the normalized page size, which may differ from the argument.
		firePagerClick(state.getCurrentPageIndex(), state.getPageRows());
		bindData(null);
	}

	@KSMethod
	public void addPagerClickListener(PagerClickListener listener) {
		pagerClickListeners.add(listener);
	}

	protected void firePagerClick(int pageIndex, int pageRows) {
		PagerClickEvent e = new PagerClickEvent(this, pageIndex, pageRows);
		for (PagerClickListener listener : pagerClickListeners) {
			// Each listener runs inside a trace span named after its class, and the span closes
			// even if the listener throws; an exception stops the remaining listeners.
			try (EntityTraceSpan span = EntityTracer.create("plugin", listener.getClass().getName() + ".pagerClick")) {
				listener.pagerClick(e);
			}
		}
	}

	/**
	 * 表格状态：每页行数、当前页、选中行（"selRows"）、焦点行、客户端过滤信息。每次修改都写回页面缓存。
	 */
	public static class GridState {

		static final String SEL_ROWS = "selRows";
		static final String FOCUS_ROW = "focusRow";
		private static final String PAGE_ROWS = "pageRows";
		private static final String PAGE_INDEX = "pageIndex";
		private static final String MAX_PAGE_SIZE = "maxPageSize";
		private static final String ENTRY_FILTER = "entryFilter";
		private static final String ENTRY_FILTER_STATUS = "entryFilterStatus";

		/**
		 * Fallback page size; it is positive whenever getEntryState creates the state.
		 */
		private final int defaultPageRows;

		/**
		 * Writes the state to the page cache; it is null when there is no cache, which makes save
		 * a no-op.
		 */
		private Runnable saver;

		/**
		 * Only put triggers a save, so every setter persists at once; remove and edits inside
		 * nested maps do not save.
		 */
		private final Map<String, Object> state = new HashMap<String, Object>() {
			private static final long serialVersionUID = 1L;

			@Override
			public Object put(String key, Object value) {
				Object old = super.put(key, value);
				save();
				return old;
			}
		};

		GridState(Map<String, Object> saved, int defaultPageRows) {
			this.defaultPageRows = defaultPageRows;
			if (saved != null) {
				state.putAll(saved);
			}
		}

		private void save() {
			if (saver != null) {
				saver.run();
			}
		}

		/**
		 * 状态原值；直接 put 的修改同样会保存
		 */
		public Map<String, Object> getState() {
			return state;
		}

		/**
		 * 每页行数，总大于0，且不超过最大每页行数
		 */
		public Integer getPageRows() {
			// For example, with default 100: a stored 0 or missing value gives 100, and a stored
			// 500 with maxPageSize 200 gives 200; a maxPageSize of 0 or none means no cap.
			int rows = toInt(state.get(PAGE_ROWS), defaultPageRows);
			if (rows <= 0) {
				rows = defaultPageRows;
			}
			int max = toInt(state.get(MAX_PAGE_SIZE), 0);
			if (max > 0 && rows > max) {
				rows = max;
			}
			return rows;
		}

		public void setPageRows(int pageRows) {
			state.put(PAGE_ROWS, pageRows);
		}

		public void setMaxPageSize(int maxPageSize) {
			// Skips the put, and with it the cache write, when the value is unchanged.
			if (toInt(state.get(MAX_PAGE_SIZE), 0) != maxPageSize) {
				state.put(MAX_PAGE_SIZE, maxPageSize);
			}
		}

		/**
		 * 当前页，从1开始
		 */
		public Integer getCurrentPageIndex() {
			// A missing page index defaults to 1; the value is not checked against the page count.
			return toInt(state.get(PAGE_INDEX), 1);
		}

		public void setCurrentPageIndex(int pageIndex) {
			state.put(PAGE_INDEX, pageIndex);
		}

		public int[] getSelectedRows() {
			return toIntArray(state.get(SEL_ROWS));
		}

		public void setSelectedRows(int[] rows) {
			// Null is stored as an empty array; the caller's array is stored as is, though
			// getSelectedRows returns a copy.
			state.put(SEL_ROWS, rows == null ? new int[0] : rows);
		}

		/**
		 * 焦点行，无焦点时为 -1
		 */
		public int getFocusRow() {
			return toInt(state.get(FOCUS_ROW), -1);
		}

		public void setFocusRow(int focusRow) {
			state.put(FOCUS_ROW, focusRow);
		}

		/**
		 * 客户端分录过滤：{entryFilterChanged, filterRowIndexs}
		 */
		public Map<String, Object> getEntryFilter() {
			// Returns a fresh empty map when the value is absent or not a map; edits to that map
			// are not kept, while edits to a stored map change the state without saving.
			return getMap(ENTRY_FILTER);
		}

		public void setEntryFilter(Map<String, Object> entryFilter) {
			state.put(ENTRY_FILTER, entryFilter);
		}

		/**
		 * 客户端过滤状态：{hasFilter}
		 */
		public Map<String, Object> getEntryFilterStatus() {
			return getMap(ENTRY_FILTER_STATUS);
		}

		public void setEntryFilterStatus(Map<String, Object> entryFilterStatus) {
			state.put(ENTRY_FILTER_STATUS, entryFilterStatus);
		}

		@SuppressWarnings("unchecked")
		private Map<String, Object> getMap(String key) {
			Object value = state.get(key);
			if (value instanceof Map) {
				return (Map<String, Object>) value;
			}
			return new HashMap<>();
		}

		private static int toInt(Object value, int defaultValue) {
			// Numbers are truncated by intValue, so 2.9 gives 2; text is trimmed and parsed,
			// non-integer text throws NumberFormatException, and null or blank text gives the
			// default.
			if (value instanceof Number) {
				return ((Number) value).intValue();
			}
			if (value != null && !value.toString().trim().isEmpty()) {
				return Integer.parseInt(value.toString().trim());
			}
			return defaultValue;
		}

		static int[] toIntArray(Object value) {
			List<Object> items = new ArrayList<>();
			// Stored int arrays are cloned, so changing the result does not alter the state.
			if (value instanceof int[]) {
				return ((int[]) value).clone();
			} else if (value instanceof Object[]) {
				for (Object o : (Object[]) value) {
					items.add(o);
				}
			} else if (value instanceof Collection) {
				items.addAll((Collection<?>) value);
			} else if (value != null) {
				// A single scalar becomes a one-element array; null or blank elements become -1,
				// so [1, "3", null] gives {1, 3, -1}.
				items.add(value);
			}
			int[] rows = new int[items.size()];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = toInt(items.get(i), -1);
			}
			return rows;
		}
	}
}
