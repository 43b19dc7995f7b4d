/*
 * Server side of a filter grid control: it builds filter columns from an entity type's metadata,
 * sends them to the client, and turns the rows the client posts back into a FilterCondition.
 * Posted rows, the derived condition, the filter columns, custom compare types and the entity
 * number are each kept in the page cache under keys prefixed by the control key. Instance fields
 * act as lazy copies that are reloaded from the cache while null. Clicking a row's value opens an
 * F7 list or a text form whose close callback records the row in a '$'-separated action id, and
 * closedCallBack parses that id to push the chosen values back to the client. Registered listeners
 * can cancel, retarget or adjust each F7 step.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.CreateExtendFilterFieldsResult;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.CoreSingleOrgContextHelper;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageProxy;
import kd.bos.form.ShowType;
import kd.bos.form.SimpleBaseData;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;
import kd.bos.form.control.events.FilterGridF7CloseCallBackEvent;
import kd.bos.form.control.events.FilterGridF7CloseCallBackListener;
import kd.bos.form.control.events.FilterGridValueClickEvent;
import kd.bos.form.control.events.FilterGridValueClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.SelectedRowCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.InteTimeZone;
import kd.bos.service.KDDateUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * Container control for the filter rows; it implements ICloseCallBack so that the F7 lists and
 * text forms it opens report back through closedCallBack with this control's key.
 */
@KSObject
@SdkPublic
public class FilterGrid extends Container implements ICloseCallBack {

	/**
	 * Key of the list of entered values inside each posted row map.
	 */
	private final static String VALUE = "value";
	/**
	 * Lazy copy of the filter columns; null means not loaded yet, and a changed entity number
	 * resets it to null so the columns are rebuilt.
	 */
	private List<Map<String, Object>> filterColumns;
	/**
	 * Sent next to filterColumns in the createFilterColumns payload; it is never written to the
	 * page cache, so it lives only in this instance.
	 */
	private List<Map<String, Object>> fieldColumns = new ArrayList<>();
	/**
	 * Whitelist applied only inside setFilterColumns, so it must be set before that call to have
	 * any effect; an empty list keeps every column.
	 */
	private List<String> filterFieldKeys = new ArrayList<>();
	private static final String CONSTANT_FILTER_COLUMNS = "filterColumns";
	private static final String FIELD_NAME = "fieldName";
	/**
	 * Resolved lazily by getMainEntityType and cleared when the entity number changes.
	 */
	private MainEntityType mainEntityType;
	private String entityNumber;
	/**
	 * Lazy copy of the condition built from the last post; loadFilterGridState restores it from
	 * the page cache.
	 */
	private FilterGridState filterGridState;

	/**
	 * Columns per page-cache entry; 23 columns are stored as three entries holding 10, 10 and 3.
	 */
	private static final int REDISBATCHSIZE = 10;

	private final static String POSTDATACACHEKEY = "pd";
	private final static String FILTERCONDITIONKEY = "fc";
	/**
	 * Rows last posted by the client, in client order; f7Click, getF7RefEntityId and
	 * fieldValueClick find a row by its position in this list.
	 */
	private List<Map<String, Object>> postData = null;
	/**
	 * First segment of the close-callback id for reference bill lists; closedCallBack compares it
	 * ignoring case.
	 */
	private static final String REF_BILL_CALLBACK_PREFIX = "RefBill";

	/**
	 * Each cache key starts with the control key, so two grids on one page keep separate entries.
	 */
	private String getPostDataKey() {
		return getKey() + "_" + POSTDATACACHEKEY;
	}

	private String getFilterConditionKey() {
		return getKey() + "_" + FILTERCONDITIONKEY;
	}

	private String getFilterColumnsKey() {
		return getKey() + "_" + CONSTANT_FILTER_COLUMNS;
	}

	/**
	 * Reads the cache only while the field is null; when nothing was ever posted it returns a new
	 * empty list, which is kept in the field but not written back to the cache.
	 */
	private List<Map<String, Object>> loadPostDataCache() {
		IPageCache pageCache = this.view.getService(IPageCache.class);
		if (this.postData == null && pageCache.get(getPostDataKey()) != null) {
			this.postData = SerializationUtils.fromJsonStringToList(pageCache.get(getPostDataKey()), Map.class);
		}
		if (this.postData == null) {
			this.postData = new ArrayList<Map<String, Object>>();
		}
		return this.postData;
	}

	private void savePostData(List<Map<String, Object>> postData) {
		this.postData = postData;
		IPageCache pageCache = this.view.getService(IPageCache.class);
		pageCache.put(getPostDataKey(), SerializationUtils.toJsonString(postData));
	}

	/**
	 * Same lazy pattern as loadPostDataCache: the cached FilterCondition is wrapped in a new
	 * state, and with no cache entry an empty condition is used.
	 */
	private FilterGridState loadFilterGridState() {

		IPageCache pageCache = this.view.getService(IPageCache.class);
		if (this.filterGridState == null && pageCache.get(getFilterConditionKey()) != null) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(
					pageCache.get(getFilterConditionKey()), FilterCondition.class);
			this.filterGridState = new FilterGridState(getKey(), filterCondition);
		}
		if (this.filterGridState == null) {
			this.filterGridState = new FilterGridState(getKey(), new FilterCondition());
		}
		return this.filterGridState;
	}

	/**
	 * Writes only the cache; callers assign filterGridState themselves, so both must be updated
	 * together to stay in step.
	 */
	private void saveFilterGridState(FilterCondition filterCondition) {
		IPageCache pageCache = this.view.getService(IPageCache.class);
		pageCache.put(getFilterConditionKey(), SerializationUtils.toJsonString(filterCondition));
	}

	/**
	 * Notified in f7Click after the row's current values are gathered; a listener can cancel,
	 * change multi-select, the referenced entity, the use org, custom params and the QFilters used
	 * for the list.
	 */
	List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

	/**
	 * Returns the listeners notified before an F7 selection form is shown.
	 * 
	 * @return - the F7 select listeners
	 */
	public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
		return beforeF7SelectListeners;
	}

	/**
	 * Replaces the listeners notified before an F7 selection form is shown.
	 * 
	 * @param beforeF7SelectListeners - the F7 select listeners
	 */
	public void setBeforeF7SelectListeners(List<BeforeFilterF7SelectListener> beforeF7SelectListeners) {
		this.beforeF7SelectListeners = beforeF7SelectListeners;
	}

	/**
	 * Adds a listener notified before an F7 selection form is shown.
	 * 
	 * @param listener the F7 select listener
	 */
	public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
		this.beforeF7SelectListeners.add(listener);
	}

	/**
	 * Called for each row in convertPostDataToFilterCondition and for each click in f7Click; an
	 * entity number set on the event makes the field resolve against that entity, and cancel stops
	 * the F7 but, during conversion, only skips the field check.
	 */
	List<FilterGridF7ClickListener> filterGridF7ClickListeners = new ArrayList<>();

	/**
	 * Returns the listeners notified when an F7 field of the grid is clicked.
	 */
	public List<FilterGridF7ClickListener> getFilterGridF7ClickEvents() {
		return filterGridF7ClickListeners;
	}

	/**
	 * Replaces the F7 click listeners.
	 */
	public void setFilterGridF7ClickEvents(List<FilterGridF7ClickListener> filterGridF7ClickEvents) {
		this.filterGridF7ClickListeners = filterGridF7ClickEvents;
	}

	/**
	 * Adds an F7 click listener.
	 * 
	 * @param listener the F7 click listener
	 */
	public void addFilterGridF7ClickEvents(FilterGridF7ClickListener listener) {
		this.filterGridF7ClickListeners.add(listener);
	}

	/**
	 * Only filterGridValueClick reads this list.
	 */
	List<FilterGridValueClickListener> filterGridValueClickListeners = new ArrayList<FilterGridValueClickListener>(10);

	public void addFilterGridValueClickListener(FilterGridValueClickListener filterGridValueClickListener) {
		this.filterGridValueClickListeners.add(filterGridValueClickListener);
	}

	/**
	 * Fires one event to every value-click listener in registration order; the grid does nothing
	 * else with the row.
	 */
	@KSMethod
	public void filterGridValueClick(int row) {
		FilterGridValueClickEvent event = new FilterGridValueClickEvent(this, row);
		for (FilterGridValueClickListener filterGridValueClickListener : filterGridValueClickListeners) {
			filterGridValueClickListener.filterGridValueClick(event);
		}
	}

	/**
	 * Consulted in closeCallBackForBaseData; a cancel sends the event's own values, if any, to the
	 * client instead of the selected rows.
	 */
	List<FilterGridF7CloseCallBackListener> filterGridF7CloseCallBackListeners = new ArrayList<>();

	/**
	 * Returns the listeners notified when an F7 selection form of the grid is closed.
	 */
	public List<FilterGridF7CloseCallBackListener> getFilterGridF7CloseCallBackListeners() {
		return filterGridF7CloseCallBackListeners;
	}

	/**
	 * Replaces the F7 close listeners.
	 */
	public void setFilterGridF7CloseCallBackListeners(
			List<FilterGridF7CloseCallBackListener> filterGridF7CloseCallBackListeners) {
		this.filterGridF7CloseCallBackListeners = filterGridF7CloseCallBackListeners;
	}

	/**
	 * Adds an F7 close listener.
	 * 
	 * @param listener - the F7 close listener
	 */
	public void addFilterGridF7CloseCallBackListeners(FilterGridF7CloseCallBackListener listener) {
		this.filterGridF7CloseCallBackListeners.add(listener);
	}

	/**
	 * Returns the number of the entity whose fields are filtered, as kept in the page cache.
	 */
	public String getEntityNumber() {
		// The cached value wins on every call, so the field only matters while the cache holds
		// nothing.
		String cacheKey = String.format("%s_%s_%s", getKey(), "prop", "entityNumber");
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		if (pageCache.get(cacheKey) != null) {
			this.entityNumber = pageCache.get(cacheKey);
		}
		return this.entityNumber;
	}

	/**
	 * Sets the number of the entity whose fields are filtered.
	 * 
	 * @param entityNumber - the entity number
	 */
	@KSMethod
	public void setEntityNumber(String entityNumber) {
		String currentEntityNumber = this.getEntityNumber();
		// A blank number, or one that differs from the current one ignoring case, is stored and
		// resets everything derived from the entity; an equal number does nothing, so cached
		// columns and rows survive.
		if (StringUtils.isBlank(entityNumber) || !entityNumber.equalsIgnoreCase(currentEntityNumber)) {
			String cacheKey = String.format("%s_%s_%s", getKey(), "prop", "entityNumber");
			IPageCache pageCache = this.getView().getService(IPageCache.class);
			pageCache.put(cacheKey, entityNumber);

			// drop the metadata and filter state cached for the previous entity
			this.mainEntityType = null;
			this.filterColumns = null;
			this.postData = null;
			this.filterGridState = null;
			// With the batch-count key gone, setFilterMetaData finds no cached columns and
			// rebuilds them from the new entity's metadata.
			pageCache.remove(getFilterColumnsKey());
			pageCache.remove(getPostDataKey());
			pageCache.remove(getFilterConditionKey());
		}
	}

	private String getFieldCompareTypeMapKey() {
		return getKey() + "_" + "fieldCompareTypeMapKey";
	}

	/**
	 * Field name to extra compare types, passed to FilterBuilder.getCompareType; null until set or
	 * restored.
	 */
	private Map<String, List<CompareType>> fieldCompareTypeMap;

	/**
	 * Returns the custom compare types per field, restored from the page cache when needed.
	 */
	@SdkInternal
	Map<String, List<CompareType>> getFieldCompareTypeMap() {
		// Returns the in-memory map when present, otherwise rebuilds it from the cached
		// FilterCompareTypeList; with nothing cached it returns null, which addCustomCompareTypes
		// treats as an empty map.
		if (this.fieldCompareTypeMap != null) {
			return this.fieldCompareTypeMap;
		}
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		String fieldCompareTypeMapStr = pageCache.get(getFieldCompareTypeMapKey());
		if (StringUtils.isNotBlank(fieldCompareTypeMapStr)) {
			FilterCompareTypeList filterCompareTypeList = SerializationUtils
					.fromJsonString(fieldCompareTypeMapStr, FilterCompareTypeList.class);
			fieldCompareTypeMap = filterCompareTypeList.toFieldCompareTypeMap();
		}
		return fieldCompareTypeMap;
	}

	@SdkInternal
	private void setFieldCompareTypeMap(Map<String, List<CompareType>> fieldCompareTypeMap) {
		this.fieldCompareTypeMap = fieldCompareTypeMap;
		FilterCompareTypeList filterCompareTypeList = FilterCompareTypeList
				.create(fieldCompareTypeMap);
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		pageCache.put(getFieldCompareTypeMapKey(), SerializationUtils.toJsonString(filterCompareTypeList));
	}

	/**
	 * Adds a custom compare type for a field.
	 * 
	 * @param fieldName 	the field name
	 * @param compareType 	the compare type
	 */
	public void addCustomCompareTypes(String fieldName, CompareType compareType) {
		// The singleton list is immutable, which is fine because the list overload either copies
		// it or appends its items rather than storing it.
		this.addCustomCompareTypes(fieldName, Collections.singletonList(compareType));
	}

	/**
	 * Flex field keys searched by getFlexFilterField when a name is not a plain field of the
	 * entity; kept in this instance only, not in the page cache.
	 */
	private Set<String> flexFields = new HashSet<>(16);

	/**
	 * Registers a flex field whose extended filter fields may be used.
	 * 
	 * @param flexField  the flex field key
	 */
	public void addFlexField(String flexField) {
		flexFields.add(flexField);
	}

	/**
	 * Adds custom compare types for a field.
	 * 
	 * @param fieldName 		the field name
	 * @param compareTypes 		the compare types
	 */
	public void addCustomCompareTypes(String fieldName, List<CompareType> compareTypes) {
		// Appends to any list already held for the field, so calls accumulate: adding A and then B
		// gives [A, B], and duplicates are kept.
		Map<String, List<CompareType>> compareTypeMap = this.getFieldCompareTypeMap();
		if (compareTypeMap == null) {
			// The first list stored for a new map is a copy, so later changes to the caller's list
			// do not reach the map.
			compareTypeMap = new HashMap(1);
			compareTypeMap.put(fieldName, compareTypes == null ? null : new ArrayList<>(compareTypes));
		} else {
			List<CompareType> existingCompareTypes = compareTypeMap.get(fieldName);
			if (existingCompareTypes == null) {
				existingCompareTypes = new ArrayList(10);
			}
			existingCompareTypes.addAll(compareTypes);
			compareTypeMap.put(fieldName, existingCompareTypes);
		}
		setFieldCompareTypeMap(compareTypeMap);
	}

	/**
	 * Sets the entity type whose fields are filtered.
	 * 
	 * @param mainEntityType 		the entity type
	 */
	public void setMainEntityType(MainEntityType mainEntityType) {
		// Takes precedence over the entity number until a changed entity number clears it.
		this.mainEntityType = mainEntityType;
	}

	/**
	 * Resolution order is the field, then the cached entity number, then the view model's own
	 * entity type; the result is kept in the field.
	 */
	private MainEntityType getMainEntityType() {
		if (mainEntityType == null && StringUtils.isNotBlank(this.getEntityNumber())) {
			mainEntityType = EntityMetadataCache.getDataEntityType(this.getEntityNumber());
		} else if (mainEntityType == null) {
			mainEntityType = this.getView().getModel().getDataEntityType();
		}
		return mainEntityType;
	}

	/**
	 * Sets the status of the add button on the client.
	 */
	public void setBtnStatus() {
		// The status sent to the client is always true.
		this.clientViewProxy.invokeControlMethod(getKey(), "setAddBtnStatus", true);
	}

	/**
	 * Sends the default encoding keys to the client.
	 */
	public void setEncoding() {
		// Sends a one-entry map keyed default to the client's setEncodingKeys method.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("default", "");
		this.clientViewProxy.invokeControlMethod(getKey(), "setEncodingKeys", map);
	}

	/**
	 * Returns the field columns sent to the client with the filter columns.
	 */
	public List<Map<String, Object>> getFieldColumns() {
		return fieldColumns;
	}

	public void setFieldColumns(List<Map<String, Object>> fieldColumns) {
		this.fieldColumns = fieldColumns;
	}

	/**
	 * Returns the keys of the fields kept as filter columns; empty keeps all.
	 */
	public List<String> getFilterFieldKeys() {
		return filterFieldKeys;
	}

	public void setFilterFieldKeys(List<String> filterFieldKeys) {
		this.filterFieldKeys = filterFieldKeys;
	}

	/**
	 * Returns the filter columns, restored from the page cache when needed.
	 */
	public List<Map<String, Object>> getFilterColumns() {
		// Unlike setFilterMetaData it never builds columns from metadata: with no field and no
		// cache it returns, and keeps, an empty list, and a later setFilterMetaData call then
		// sends that list as it is.
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		String filterColumnsKey = getFilterColumnsKey();
		if (this.filterColumns == null && pageCache.get(filterColumnsKey) != null) {
			this.filterColumns = getCachedFilterColumns(pageCache.get(filterColumnsKey), filterColumnsKey);
		}
		if (this.filterColumns == null) {
			this.filterColumns = new ArrayList();
		}
		return this.filterColumns;
	}

	/**
	 * Sets the filter columns, keeping only those listed in the filter field keys when any are set.
	 * 
	 * @param filterColumns the filter columns
	 */
	public void setFilterColumns(final List<Map<String, Object>> filterColumns) {
		// Each column whose fieldName matches any key, ignoring case, is kept once; with no keys
		// every column is kept. When keys are set each column needs a non-null fieldName, since
		// toString is called on it.
		List<Map<String, Object>> filteredColumns = new ArrayList();
		for (Map<String, Object> filterColumn : filterColumns) {
			if (this.filterFieldKeys.isEmpty()) {
				filteredColumns.add(filterColumn);
			} else {
				for (String filterFieldKey : filterFieldKeys) {
					if (StringUtils.equalsIgnoreCase(filterColumn.get(FIELD_NAME).toString(), filterFieldKey)) {
						filteredColumns.add(filterColumn);
						break;
					}
				}
			}
		}
		// The field now holds the filtered list, not the caller's list.
		this.filterColumns = filteredColumns;

		// cache the batch count under the key and the columns in batches of REDISBATCHSIZE
		String filterColumnsKey = getFilterColumnsKey();
		IPageCache pageCache = this.getView().getService(IPageCache.class);

		int size = filteredColumns.size();
		List<Map<String, Object>> pageBatch = new ArrayList<>(size);
		// The stored count is the ceiling of size over the batch size: 23 columns give 2 + 1 = 3,
		// 20 give 2 and 0 give 0.
		pageCache.put(filterColumnsKey, Integer.toString(size / REDISBATCHSIZE + (size % REDISBATCHSIZE == 0 ? 0 : 1)));
		// i counts from 1 so that i % REDISBATCHSIZE is 0 right after each tenth column, and i /
		// REDISBATCHSIZE is that batch's 1-based number; with 23 columns batches 1 and 2 are
		// written inside the loop.
		for (int i = 1; i <= size; i++) {
			pageBatch.add(filteredColumns.get(i - 1));
			if (i % REDISBATCHSIZE == 0) {
				pageCache.put(filterColumnsKey + "_" + i / REDISBATCHSIZE, SerializationUtils.toJsonString(pageBatch));
				pageBatch = new ArrayList<>();
			}
		}
		// The leftover partial batch takes the next number, 3 in the 23-column example, matching
		// the count written before the loop.
		if (size % REDISBATCHSIZE != 0) {
			pageCache.put(filterColumnsKey + "_" + (size / REDISBATCHSIZE + 1),
					SerializationUtils.toJsonString(pageBatch));
		}
	}

	/**
	 * Sets the filter rows from posted row data and loads them on the client.
	 * 
	 * @param value the filter rows
	 */
	public void SetValue(List<Map<String, List<Object>>> value) {
		// Goes through this class's postBack, so the rows are stored and converted exactly like a
		// client post, including the F7 click listeners and the field check, before the client is
		// told to load them.
		postBack(value);
		this.clientViewProxy.invokeControlMethod(getKey(), "loadCommonConditions", value);
	}

	/**
	 * Sets the filter rows from a filter condition and loads them on the client.
	 * 
	 * @param filterCondition the filter condition
	 */
	public void SetValue(FilterCondition filterCondition) {
		// Calls the superclass postBack, not this class's override, so no posted rows are decoded
		// or saved here and the postData rows stay as they were.
		super.postBack(null);

		// A null condition returns right after that call and leaves the grid state untouched.
		if (filterCondition == null) {
			return;
		}

		// The state wraps a new FilterCondition filled with the caller's rows, while the page
		// cache stores the caller's condition itself.
		FilterGridState myFilterGridState = new FilterGridState(getKey(), new FilterCondition());

		List<SimpleFilterRow> filterRows = new ArrayList<>();
		filterRows.addAll(filterCondition.getFilterRow());
		myFilterGridState.getFilterCondition().getFilterRow().addAll(filterRows);
		this.filterGridState = myFilterGridState;
		saveFilterGridState(filterCondition);
		this.clientViewProxy.invokeControlMethod(getKey(), "loadCommonConditions",
				myFilterGridState.getFilterCondition().createMetaData());
	}

	@SdkInternal
	@Override
	public void postBack(Object postValue) {

		// A client post may arrive as an encoded string, which decodePropertyValue turns into a
		// list of row maps; any other value is taken to be that list already.
		postValue = decodePropertyValue(postValue);

		List<Map<String, Object>> state = (List<Map<String, Object>>) postValue;
		// The raw rows are saved first because later clicks find a row by its position in them;
		// the condition derived from them then replaces the state in both the field and the cache.
		savePostData(state);
		this.filterGridState = convertPostDataToFilterCondition(state);
		saveFilterGridState(this.filterGridState.getFilterCondition());
	}

	private Object decodePropertyValue(Object param) {

		// The decoder is picked by the encoding configured on the form, and the decoded text is
		// parsed as JSON into row maps.
		if (!(param instanceof String)) {
			return param;
		}
		String type = this.getView().getFormShowParameter().getFormConfig().getKdEncoding();
		String decodeStr = DecodeHandlerFactory.getDecodeHandler(type).decode(param.toString());
		return SerializationUtils.fromJsonStringToList(decodeStr, Map.class);
	}

	/**
	 * Converts the posted rows into a filter grid state.
	 * 
	 * @param state the posted rows
	 * @return the filter grid state
	 */
	private FilterGridState convertPostDataToFilterCondition(List<Map<String, Object>> state) {
		// Each posted map becomes one SimpleFilterRow in posted order; compareType must be present
		// because toString is called on it, and value must be a list.
		FilterGridState newState = new FilterGridState(getKey(), new FilterCondition());
		for (Map<String, Object> map : state) {
			String id = (String) map.get("id");
			String leftBracket = (String) map.get("leftBracket");
			String compareType = map.get("compareType").toString();
			String fieldName = (String) map.get("fieldName");
			String rightBracket = (String) map.get("rightBracket");
			String logic = (String) map.get("logic");
			List<Object> valueList = (List<Object>) map.get("value");
			List<Object> idList = (List<Object>) map.get("baseDataIds");

			// Listeners see each row exactly as in f7Click, so a field retargeted there is
			// resolved against the same entity here.
			FilterGridF7ClickEvent f7ClickEvent = new FilterGridF7ClickEvent(this, fieldName);
			for (FilterGridF7ClickListener listener : filterGridF7ClickListeners) {
				listener.filterGridF7Click(f7ClickEvent);
			}
			MainEntityType dataEntityType;// a listener may point the field to another entity
			if (StringUtils.isEmpty(f7ClickEvent.getEntityNumber())) {
				dataEntityType = getMainEntityType();
			} else {
				dataEntityType = EntityMetadataCache.getDataEntityType(f7ClickEvent.getEntityNumber());
			}
			// A cancelled event skips the field lookup and the empty-value check, so the row is
			// kept even with no values.
			if (!f7ClickEvent.isCancel()) {
				FilterField filterField = getFilterField(fieldName, dataEntityType);
				// An unknown field is recorded by EntityTracer and then thrown, so one bad row
				// aborts the whole post and leaves the state unchanged.
				if (filterField == null) {
					KDBizException e = new KDBizException(BosErrorCode.fieldNotExist,
							dataEntityType.getName(),
							String.format(
									ResManager.loadKDString("%1$s\uff0c\u9519\u8bef\u4ee3\u7801: %2$s", "FilterGrid_1",
											"bos-form-metadata", new Object[0]),
									fieldName, "FIELDNOTEXISTS000013"));
					Map<String, Object> tags = new HashMap<>(2);
					tags.put("fieldName", fieldName);
					tags.put("dataEntityType", dataEntityType);
					EntityTracer.throwException("FilterGrid", "convertPostDataToFilterCondition", null, e, tags);
					throw e;
				}
				String filterFieldName = filterField.getFieldName();
				// The compare type lookup uses the field's prefix before the last dot: a name such
				// as org.number gives org, and a name without a dot is used whole.
				int lastIndexOf = filterFieldName.lastIndexOf(".");
				String preFilterName = filterFieldName;
				if (lastIndexOf > -1) {
					preFilterName = filterFieldName.substring(0, lastIndexOf);
				}
				// rows whose compare type needs input but that have no valid value are skipped
				CompareType fieldCompareType = FilterBuilder.getCompareType(preFilterName, filterField, compareType,
						this.getFieldCompareTypeMap());
				List<String> newValueList = FilterUtil.getValidValues(valueList);
				// Rows whose compare type needs input but that have no valid value are dropped;
				// compare types that need no input keep the row even when it is empty.
				if (newValueList.isEmpty() && fieldCompareType.isNeedInput()) {
					continue;
				}
			}
			// The raw values are stored rather than the valid ones, so a kept row carries its
			// entries as posted.
			List<FilterValue> values = new ArrayList<>(10);
			for (Object value : valueList) {
				FilterValue filterValue = new FilterValue();
				filterValue.setValue(value);
				values.add(filterValue);
			}
			List<FilterValue> ids = new ArrayList<>(10);
			// baseDataIds is optional; a missing list leaves the row with an empty id list.
			if (idList != null) {
				for (Object value : idList) {
					FilterValue filterValue = new FilterValue();
					filterValue.setValue(value);
					ids.add(filterValue);
				}
			}
			SimpleFilterRow simpleFilterRow = new SimpleFilterRow(id, leftBracket, compareType, fieldName,
					rightBracket, logic, values);
			simpleFilterRow.setBaseDataIds(ids);
			newState.put(simpleFilterRow);
		}
		return newState;
	}

	/**
	 * Finds the filter field among the extended fields of the registered flex fields.
	 * 
	 * @param fieldName        the field name
	 * @param dataEntityType    the entity type
	 * @return the filter field, or null
	 */
	private FilterField getFlexFilterField(String fieldName, MainEntityType dataEntityType) {
		// Builds the extended filter fields of every registered flex property on each call and
		// looks the name up among them; keys that are not FlexProp properties are skipped, and a
		// later flex field overwrites an earlier one with the same field name.
		Map<String, FilterField> filterFieldMap = new HashMap<>(16);
		for (String flexField : flexFields) {
			IDataEntityProperty property = dataEntityType.findProperty(flexField);
			if (property instanceof FlexProp) {
				CreateExtendFilterFieldsResult createExtendFilterFieldsResult = ((FlexProp) property)
						.createExtendFilterFields(dataEntityType);
				List<FilterField> filterFields = createExtendFilterFieldsResult.getFilterFields();
				for (FilterField field : filterFields) {
					filterFieldMap.put(field.getFieldName(), field);
				}
			}
		}
		return filterFieldMap.get(fieldName);
	}

	/**
	 * Sends the filter fields to the client.
	 * 
	 * @param filterColumns
	 *            the filter fields
	 */
	public void setFilterFields(List<?> filterColumns) {
		// Hands the list to the client as the setFilterFields property of this control.
		IClientViewProxy proxy = this.view.getService(IClientViewProxy.class);
		proxy.setFieldProperty(this.getKey(), "setFilterFields", filterColumns);
	}

	/**
	 * Sends the compare filter fields to the client.
	 * 
	 * @param filterColumns
	 *            the compare filter fields
	 * @deprecated 
	 */
	@Deprecated
	@SdkInternal
	public void setCompareFilterFields(List<?> filterColumns) {
		IClientViewProxy proxy = this.view.getService(IClientViewProxy.class);
		proxy.setFieldProperty(this.getKey(), "setCompareFilterFields", filterColumns);
	}

	@Deprecated
	@SdkInternal
	@KSMethod
	public void setEnabled(boolean value) {
		IClientViewProxy proxy = this.view.getService(IClientViewProxy.class);
		proxy.setFieldProperty(getKey(), "eb", value);
	}

	/**
	 * Loads the filter columns and sends them to the client.
	 * 
	 * @param onFilterMetaReady called with the filter columns before they are sent
	 */
	@SdkInternal
	private void setFilterMetaData(final Consumer<List<Map<String, Object>>> onFilterMetaReady) {
		// Column source, in order: the field, the batched page-cache copy, and finally the entity
		// metadata, which setFilterColumns filters and caches.
		if (this.filterColumns == null) {
			IPageCache pageCache = this.getView().getService(IPageCache.class);
			String filterColumnsKey = getFilterColumnsKey();
			if (pageCache.get(filterColumnsKey) != null) {
				this.filterColumns = getCachedFilterColumns(pageCache.get(filterColumnsKey), filterColumnsKey);
			}
			if (this.filterColumns == null) {
				setFilterColumns(EntityTypeUtil.getInstance().getFilterColumns(this.getMainEntityType()));
			}
		}

		// The callback edits the column maps in place after the cache was written, so its changes,
		// such as the today value, reach this.filterColumns and the client but not the cached
		// batches.
		if (onFilterMetaReady != null) {
			onFilterMetaReady.accept(this.filterColumns);
		}

		// The payload holds the filtered columns under filterColumns and the field columns under
		// fieldColumns, and is passed with the entity type to CoreSingleOrgContextHelper before it
		// is sent.
		Map<String, List<Map<String, Object>>> fieldMap = new HashMap<>();
		fieldMap.put(CONSTANT_FILTER_COLUMNS, this.filterColumns);
		fieldMap.put("fieldColumns", this.fieldColumns);
		CoreSingleOrgContextHelper.createFilterGridSingleOrgContext(fieldMap, this.getMainEntityType());
		this.clientViewProxy.invokeControlMethod(this.getKey(), "createFilterColumns", fieldMap);
	}

	/**
	 * Reads the filter columns stored in batches in the page cache.
	 * 
	 * @param content           the number of batches
	 * @param filterColumnsKey  the cache key of the filter columns
	 * @return the filter columns
	 */
	private List<Map<String, Object>> getCachedFilterColumns(String content, String filterColumnsKey) {
		// Reads batches 1 to the stored count in order, so the columns keep the order
		// setFilterColumns saw; a null or zero count yields an empty list, and every numbered
		// entry up to the count must exist.
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		int batchCount = 0;
		List<Map<String, Object>> cacheFilterColumns = new ArrayList();
		if (content != null) {
			batchCount = Integer.parseInt(content);
		}
		if (batchCount > 0) {
			for (int i = 1; i <= batchCount; i++) {
				cacheFilterColumns.addAll(
						SerializationUtils.fromJsonStringToList(pageCache.get(filterColumnsKey + "_" + i), Map.class));
			}
		}
		return cacheFilterColumns;
	}

	/**
	 * Returns the filter grid state, loading it from the page cache when needed.
	 */
	public FilterGridState getFilterGridState() {
		// Loads lazily so that a state restored from the cache is reused across calls in this
		// instance.
		if (this.filterGridState == null) {
			this.filterGridState = loadFilterGridState();
		}
		return this.filterGridState;
	}

	/**
	 * Opens the F7 selection form for a filter row.
	 */
	public void f7Click(String entityId, String fieldName, String compareTypeId, int clientType, int rowIndex) {
		// Path: click listeners may cancel or retarget the field, the field is resolved, reference
		// bill fields open a bill list, and other fields open a base data list built from
		// permission filters, the row's current values and the BeforeFilterF7Select listeners,
		// with the close callback id recording what closeCallBackForBaseData needs.
		FilterGridF7ClickEvent f7ClickEvent = new FilterGridF7ClickEvent(this, fieldName);
		for (FilterGridF7ClickListener listener : filterGridF7ClickListeners) {
			listener.filterGridF7Click(f7ClickEvent);
		}
		if (f7ClickEvent.isCancel()) {
			return;
		}
		// a listener may point the field to another entity
		MainEntityType mainType = StringUtils.isBlank(f7ClickEvent.getEntityNumber()) ? getMainEntityType()
				: EntityMetadataCache.getDataEntityType(f7ClickEvent.getEntityNumber());
		FilterField filterField = getFilterField(fieldName, mainType);

		// An unknown field is recorded by EntityTracer and then thrown, so no form opens.
		if (filterField == null) {
			KDBizException e = new KDBizException(BosErrorCode.fieldNotExist, mainType.getName(),
					String.format(ResManager.loadKDString("%1$s\uff0c\u9519\u8bef\u4ee3\u7801: %2$s", "FilterGrid_1",
							"bos-form-metadata", new Object[0]), fieldName, "FIELDNOTEXISTS000014"));
			Map<String, Object> tags = new HashMap<>(2);
			tags.put("mainEntityType", mainType);
			tags.put("fieldName", fieldName);
			EntityTracer.throwException("FilterGrid", "f7Click", null, e, tags);
			throw e;
		}

		if (filterField != null && filterField.getLatestParent() instanceof RefBillProp) {
			// reference bill fields open a bill list
			showRefBillF7Form(fieldName, true, true, null, "setF7Value", clientType, rowIndex, filterField);
			return;
		}

		// For an item class field the list entity comes from the type row of the grid instead of
		// entityId.
		String refEntityId = getF7RefEntityId(filterField, entityId, rowIndex);

		// Past the reference bill check, the field's latest parent is treated as a base data field
		// and also as an IDataEntityProperty; the casts fail for any other parent.
		IBasedataField basedataProp = (IBasedataField) filterField.getLatestParent();
		List<QFilter> qFilters = new ArrayList<>();
		IDataEntityType parent = ((IDataEntityProperty) basedataProp).getParent();

		// restrict the main org of a bill to permitted orgs
		if (EntityTypeUtil.isMainOrgProp((IDataEntityProperty) basedataProp) && parent instanceof BillEntityType) {
			QFilter mainOrgFilter = PermissionFilterUtil.getMainOrgFilter(basedataProp, parent.getName(), "", null, "",
					-1, "47150e89000000ac");
			if (mainOrgFilter != null) {
				qFilters.add(mainOrgFilter);
			}
		}

		// index tracks the position of each posted row, so rowIndex must count all posted rows; a
		// row matches only when both its position and its field name agree.
		int index = 0;
		List<Object> filterValues = new ArrayList<Object>(10);
		// values already entered in this row; ids take precedence over texts
		boolean isSelectedId = false;
		for (Map<String, Object> map : loadPostDataCache()) {
			String postFieldName = (String) map.get("fieldName");
			List<Object> valueList = (List<Object>) map.get("value");
			Object baseDataIds = map.get("baseDataIds");
			if (index == rowIndex && fieldName.equals(postFieldName)) {
				// Selected ids are preferred when any exist and set isSelectedId; otherwise the
				// non-empty texts are used. For example ids [101, null] give [101] and rows are
				// later preselected by primary key.
				if (baseDataIds != null && !((List<Object>) baseDataIds).isEmpty()) {
					isSelectedId = true;
					for (Object object : (List<Object>) baseDataIds) {
						if (object != null && StringUtils.isNotEmpty(object.toString())) {
							filterValues.add(object);
						}
					}
				} else {
					for (Object filterValue : valueList) {
						if (filterValue != null && StringUtils.isNotEmpty(filterValue.toString())) {
							filterValues.add(filterValue);
						}
					}
				}
				break;
			}
			index++;
		}

		// Same prefix rule as in convertPostDataToFilterCondition: org.number gives org.
		String preFilterName = fieldName.lastIndexOf('.') > -1 ? fieldName.substring(0, fieldName.lastIndexOf('.')) : fieldName;
		// Multi-selection follows this row's compare type, and the event starts with the field's
		// ref property key and the org filter gathered so far.
		BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(refEntityId, filterField.getRefPropKey(),
				FilterBuilder.getCompareType(preFilterName, filterField, compareTypeId, this.getFieldCompareTypeMap()).isMulti(),
				fieldName, new Object[] {}, qFilters);
		evt.setRowIndex(rowIndex);
		for (BeforeFilterF7SelectListener listener : beforeF7SelectListeners) {
			listener.beforeF7Select(evt);
		}
		// A listener's cancel stops the click before any form is built.
		if (evt.isCancel()) {
			return;
		}
		ListShowParameter para;
		if (evt.isMulti()) {
			para = CoreShowFormHelper.createShowListForm(evt.getRefEntityId(), true);
		} else {
			para = CoreShowFormHelper.createShowListForm(evt.getRefEntityId(), false);
		}
		// The use org and custom params come from the event, so listener changes apply to the
		// list.
		para.setUseOrgId(evt.getUseOrgId());
		para.setCustomParams(evt.getCustomParams());
		// lock the org function when the org property has one
		if (basedataProp instanceof OrgProp) {
			// A null org function leaves the function unlocked; any value locks it and is passed
			// to the list.
			String orgFuncID = ((OrgProp) basedataProp).getOrgFunc();
			if (orgFuncID == null) {
				para.setCustomParam("islockfunc", false);
			} else {
				para.setCustomParam("islockfunc", true);
				para.setCustomParam("orgFuncId", orgFuncID);
			}
		}

		// Added after the listeners ran, for the entity the event finally names.
		QFilter approvedQFilter = PermissionFilterUtil
				.getApprovedFilter(EntityMetadataCache.getDataEntityType(evt.getRefEntityId()));
		if (approvedQFilter != null) {
			qFilters.add(approvedQFilter);
		}

		if (!filterValues.isEmpty()) {
			// preselect the current values
			if (isSelectedId) {
				// Ids preselect rows by primary key; texts become a SelectedRowCondition matched
				// on the field's ref property key.
				para.setSelectedRows(filterValues.toArray(new Object[0]));
			} else {
				para.setSelectedRowCondition(new SelectedRowCondition(filterValues, filterField.getRefPropKey()));
			}
		}
		para.getListFilterParameter().setQFilters(evt.getMergeQFilters());

		// F7ClickByFilter is on unless a listener set the custom param showDisabledCheckbox to
		// false, compared as text, so both Boolean false and the string false turn it off.
		para.setF7ClickByFilter(true);
		Object showDisabledCheckbox = evt.getCustomParams().get("showDisabledCheckbox");
		if (showDisabledCheckbox != null && "false".equals(showDisabledCheckbox.toString())) {
			para.setF7ClickByFilter(false);
		}

		CloseCallBack closeCallBack = new CloseCallBack();
		closeCallBack.setControlKey(getKey());
		// refEntityId$clientType$rowIndex$refPropKey$fieldName$entityNumber
		closeCallBack.setActionId(evt.getRefEntityId() + "$" + clientType + "$" + rowIndex + "$" + evt.getRefPropKey()
				+ "$" + fieldName + "$"
				+ ((f7ClickEvent.getEntityNumber() == null) ? "" : f7ClickEvent.getEntityNumber()));
		para.setCloseCallBack(closeCallBack);
		this.view.showForm(para);
	}

	/**
	 * Plain fields of the entity are tried first, and flex extended fields only when no plain
	 * field is found.
	 */
	private FilterField getFilterField(String fieldName, MainEntityType mainType) {
		FilterField filterField = FilterField.create(mainType, fieldName);
		if (filterField == null) {
			filterField = getFlexFilterField(fieldName, mainType);
		}
		return filterField;
	}

	/**
	 * For item class fields, returns the entity chosen in the type row of the grid; otherwise defEntityId.
	 * 
	 * @param filterField the filter field
	 * @param defEntityId the default entity id
	 * @param rowIndex 	  the row index
	 * @return the entity id to show
	 */
	private String getF7RefEntityId(FilterField filterField, String defEntityId, int rowIndex) {
		// Searches the posted rows before rowIndex, nearest first, then the rows after it, for a
		// row of the item class's type field with a valid value, and returns that value. Example:
		// with rows [type=X, amount, this row] and rowIndex 2, indices 1 and 0 are checked and X
		// is returned; with no match defEntityId is kept.
		String refEntityId = defEntityId;
		if (filterField.getSrcFieldProp() instanceof ItemClassProp) {
			ItemClassProp itemClassProp = (ItemClassProp) filterField.getSrcFieldProp();
			// rowIndex counts the posted rows, rows without values included
			List<Map<String, Object>> rows = loadPostDataCache();
			for (int i = Math.min(rowIndex, rows.size()) - 1; i >= 0; i--) {
				String value = getTypeValue(rows.get(i), itemClassProp.getTypePropName());
				if (value != null) {
					return value;
				}
			}
			for (int i = rowIndex + 1; i < rows.size(); i++) {
				String value = getTypeValue(rows.get(i), itemClassProp.getTypePropName());
				if (value != null) {
					return value;
				}
			}
		}
		return refEntityId;
	}

	private String getTypeValue(Map<String, Object> row, String typePropName) {
		// Returns the first valid value only when the row's field name equals the type property
		// name exactly, case included; otherwise null, so the search continues.
		List<String> values = FilterUtil.getValidValues((List<Object>) row.get(VALUE));
		return StringUtils.equals(String.valueOf(row.get(FIELD_NAME)), typePropName) && !values.isEmpty()
				? values.get(0) : null;
	}

	@SdkInternal
	public void ShowTextForm() {
	}

	@SdkInternal
	@Override
	public void bindData(BindingContext bctx) {
		// Before the columns are sent each date-time column gets a today value: DateProp columns
		// get KDDateUtils.today() and other DateTimeProp columns KDDateUtils.now().
		MainEntityType mainEntityType = this.getMainEntityType();
		this.setFilterMetaData(conditions -> {
			for (Map<String, Object> condition : conditions) {
				IDataEntityProperty prop = mainEntityType.getProperty((String) condition.get("fieldName"));
				if (prop instanceof DateTimeProp) {
					condition.put("today",
							prop instanceof DateProp ? KDDateUtils.today() : KDDateUtils.now());
				}
			}
		});
		// The base binding runs only after the columns have been sent.
		super.bindData(bctx);
	}

	/*
	 * actionIds = {"text",rowIndex,fieldName}
	 */
	private void closeCallBackForText(ClosedCallBackEvent e, String[] actionIds) {
		// The text form's return data is split into values and set on the row at rowIndex of
		// fieldName on the client.
		Object value = e.getReturnData();
		int rowIndex = Integer.parseInt(actionIds[1]);
		String fieldName = actionIds[2];

		IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
		Map<String, Object> clientMeta = new HashMap<>();
		clientMeta.put("fieldName", fieldName);
		clientMeta.put("rowIndex", rowIndex);
		value = convertMultiValueToArray(value);
		clientMeta.put(VALUE, value);
		viewProxy.invokeControlMethod(this.key, "setFieldValue", clientMeta);
	}

	private Object convertMultiValueToArray(Object value) {
		// Example: " a,b\nc " is trimmed to "a,b\nc", commas become line breaks, and the split
		// gives [a, b, c]; null or blank input returns an empty String rather than an array.
		if (value == null || "".equals(value.toString().trim())) {
			return "";
		}
		String text = value.toString().trim();
		text = text.replaceAll(",", "\n");
		return text.split("\n");
	}

	/*
	 * actionIds={entityId,clientType,rowIndex,key,fieldName,entityNumber}
	 */
	private void closeCallBackForBaseData(ClosedCallBackEvent e, String[] actionIds) {
		// Only a ListSelectedRowCollection is handled; any other return value, null included, ends
		// the callback with no client update.
		if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
			return;
		}

		String methodName = "setF7Value";
		ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
		if (rows == null) {
			return;
		}

		// The indices follow the action id written in f7Click: entity id, client type, row index,
		// ref property key, field name, entity number.
		String entityId = actionIds[0];
		int clientType = Integer.parseInt(actionIds[1]);
		int rowIndex = Integer.parseInt(actionIds[2]);
		String fieldKey = actionIds[3];
		String fieldName = actionIds[4];
		String selfEntityNumber = null;
		// String.split drops trailing empty strings, so when f7Click wrote an empty entity number
		// the array has five items and selfEntityNumber stays null.
		if (actionIds.length >= 6) {
			selfEntityNumber = actionIds[5];
		}

		FilterGridF7CloseCallBackEvent f7CloseCallBackEvent = new FilterGridF7CloseCallBackEvent(this, fieldName);
		for (FilterGridF7CloseCallBackListener listener : filterGridF7CloseCallBackListeners) {
			listener.filterGridF7CloseCallBack(f7CloseCallBackEvent);
		}
		// On cancel the client row receives the listener's values, or only the row coordinates
		// when the listener set none, and the selection is ignored.
		if (f7CloseCallBackEvent.isCancel()) {
			Map<String, Object> clientMeta = new HashMap<>();
			clientMeta.put("fieldName", fieldName);
			clientMeta.put("clientType", clientType);
			clientMeta.put("rowIndex", rowIndex);
			if (!f7CloseCallBackEvent.getValues().isEmpty()) {
				clientMeta.put(VALUE, f7CloseCallBackEvent.getValues());
			}
			IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
			viewProxy.invokeControlMethod(this.getKey(), methodName, clientMeta);
			return;
		}
		// when the main org is chosen, refresh the time zone of the date time columns
		MainEntityType dataEntityType;
		if (StringUtils.isEmpty(selfEntityNumber)) {
			dataEntityType = this.getMainEntityType();
		} else {
			dataEntityType = EntityMetadataCache.getDataEntityType(selfEntityNumber);
		}

		String mainOrgKey = dataEntityType.getMainOrg();
		// Applies only when the first dotted segment of the field name equals the entity's main
		// org key, ignoring case: org.name matches a main org key org.
		if (StringUtils.isNotBlank(mainOrgKey) && StringUtils.isNotBlank(fieldName) && mainOrgKey.equalsIgnoreCase(fieldName.split("\\.")[0])) {
			final Object[] pkIds = rows.getPrimaryKeyValues();
			// Re-sends the columns with refreshed time zones before the selected values are set.
			this.setFilterMetaData(conditions -> {
				for (Map<String, Object> condition : conditions) {
					IDataEntityProperty prop = dataEntityType.getProperty((String) condition.get("fieldName"));
					if (prop instanceof DateTimeProp) {
						DateTimeProp datetimeProp = (DateTimeProp) prop;
						Set<String> utc = new HashSet<>();
						// Only columns whose transform type is the org time zone get a zone: each
						// selected org's zone description is collected, one distinct zone is set
						// on the column, and several distinct zones clear it and throw, which
						// stops the callback before any value reaches the client.
						if (pkIds != null && pkIds.length > 0
								&& InteTimeZone.TransType.get(datetimeProp.getTimeZoneTransType()) == InteTimeZone.TransType.OrgTimeZone) {
							for (Object orgId : pkIds) {
								// The selected primary keys must be Long values here because of
								// the cast.
								InteTimeZone zone = datetimeProp.getTimeZone((Long) orgId);
								utc.add(zone.getTimeZoneDesc());
							}
							if (utc.size() == 1) {
								condition.put("timeZone", utc.iterator().next());
							} else {
								condition.put("timeZone", "");
								if (utc.size() > 1) {
									throw new KDBizException(ResManager.loadKDString(
											"\u5f53\u5b58\u5728\u65f6\u533a\u8f6c\u6362\u7c7b\u578b\u4e3a\u7ec4\u7ec7\u65f6\u533a\u7684\u957f\u65e5\u671f\u5b57\u6bb5\u65f6\uff0c\u8fc7\u6ee4\u6761\u4ef6\u53ea\u80fd\u9009\u62e9\u540c\u4e00\u65f6\u533a\u7684\u7ec4\u7ec7\uff01",
											"FilterGrid_2", "bos-form-metadata",
											new Object[0]));
								}
							}
						}
						// Every date-time column's today value is refreshed, whatever its
						// transform type.
						condition.put("today",
								prop instanceof DateProp ? KDDateUtils.today() : KDDateUtils.now());
					}
				}
			});
		}
		// entityId is the list entity from the action id; it must be a base data entity type
		// because of the cast, and its names are loaded by fieldKey for the selected keys.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
		SimpleBaseData simpleBaseData = SimpleBaseData.loadSimpleBaseDataWithPkToName((BasedataEntityType) entityType,
				rows, fieldKey);
		MessageProxy.sendBaseDataSetValueAction(getKey(), fieldName, getView(), clientType, rowIndex, methodName,
				simpleBaseData.getIds(), simpleBaseData.getValues());
	}

	@SdkInternal
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Routes on the first '$' segment: text goes to the text form handler, RefBill in any case
		// to the bill list handler, and anything else is taken as the entity id written by
		// f7Click.
		String[] actionIds = e.getActionId().split("\\$");
		if ("text".equals(actionIds[0])) {
			closeCallBackForText(e, actionIds);
		} else if (REF_BILL_CALLBACK_PREFIX.equalsIgnoreCase(actionIds[0])) {
			closeCallBackForRefBill(e, actionIds);
		} else {
			closeCallBackForBaseData(e, actionIds);
		}
	}

	/**
	 * Opens the text input form for a text filter row.
	 */
	public void fieldValueClick(String entityId, String fieldName, String compareTypeId, int clientType, int rowIndex) {
		// A null form id falls back to bos_multitext.
		if (entityId == null) {
			entityId = "bos_multitext";
		}

		MainEntityType entityType = this.getMainEntityType();
		if (entityType == null) {
			throw new KDBizException(BosErrorCode.fieldNotExist, entityType, entityType);
		}
		FilterField filterColumn = getFilterField(fieldName, entityType);
		if (filterColumn == null) {
			KDBizException e = new KDBizException(BosErrorCode.fieldNotExist, entityType.getName(), fieldName);
			Map<String, Object> tags = new HashMap<>(2);
			tags.put("fieldName", fieldName);
			tags.put("entityType", entityType);
			EntityTracer.throwException("FilterGrid", "fieldValueClick", null, e, tags);
			throw e;
		}
		// Only text filter columns open a form; other control types return without any effect.
		if ("text".equals(filterColumn.getFilterControlType())) {
			// The form receives the current value of the row at rowIndex, or the default empty
			// string when no row matches.
			Object value = getValueByFieldName(fieldName, loadPostDataCache(), rowIndex);
			FormShowParameter formParam = new FormShowParameter();
			formParam.setFormId(entityId);
			formParam.getOpenStyle().setShowType(ShowType.Modal);
			formParam.setCustomParam("params", value);
			formParam.setCaption(filterColumn.getCaption().toString());

			CloseCallBack closeCallBack = new CloseCallBack();
			closeCallBack.setControlKey(getKey());
			// The id starts with the control type, which is text here, so closedCallBack routes it
			// to closeCallBackForText.
			closeCallBack.setActionId(filterColumn.getFilterControlType() + "$" + rowIndex + "$" + fieldName);
			formParam.setCloseCallBack(closeCallBack);
			this.view.showForm(formParam);
		}

	}

	/**
	 * index counts every row, not only rows of fieldName, so a match needs the row at position
	 * rowIndex to carry this field name. Example: rows [a, b] with rowIndex 1 and field b return
	 * b's value; each row needs a non-null fieldName.
	 */
	private Object getValueByFieldName(String fieldName, List<Map<String, Object>> filter, int rowIndex) {
		Object value = "";
		if (filter == null) {
			return "";
		} else {
			int index = 0;
			for (int i = 0; i < filter.size(); i++) {
				Map<String, Object> map = filter.get(i);
				if (map.get("fieldName").equals(fieldName) && index == rowIndex) {
					value = map.get(VALUE);
					break;
				}
				index++;
			}
		}
		return value;
	}

	/**
	 * Opens the bos_listf7 list for the bill entity referenced by the field's RefBillProp; f7Click
	 * calls it with multi-select and lookup on and no selected ids.
	 */
	private void showRefBillF7Form(String fieldName, boolean isMulti, boolean isLookUP, List<String> selectedIds,
			String clientMethodName, int clientType, int rowIndex, FilterField filterField) {
		RefBillProp refBillProp = (RefBillProp) filterField.getLatestParent();
		RefEntityType refEntityType = (RefEntityType) refBillProp.getComplexType();
		String refEntityId = refEntityType.getName();
		ListShowParameter para = new ListShowParameter();
		para.setBillFormId(refEntityId);
		if (isLookUP) {
			para.setLookUp(true);
			para.getOpenStyle().setShowType(ShowType.Modal);
			StyleCss css = new StyleCss();
			css.setWidth("960px");
			css.setHeight("580px");
			para.getOpenStyle().setInlineStyleCss(css);
			para.setF7Style(2);
		}
		para.setFormId("bos_listf7");
		FormConfig listFormConfig = FormMetadataCache.getListFormConfig(refEntityId);
		para.setCaption(listFormConfig.getCaption().toString());
		para.setMultiSelect(isMulti);
		para.setShowTitle(false);
		para.setHasRight(true);
		para.setShowUsed(false);
		para.setShowApproved(true);
		// F7ClickByFilter is set only when the property isn't limited to audited bills.
		if (!refBillProp.isShowOnlyAudited()) {
			para.setF7ClickByFilter(true);
		}
		if (selectedIds != null && selectedIds.size() > 0) {
			// Selected ids arrive as strings and are parsed to long when the bill's primary key is
			// a LongProp, a blank id becoming 0L; otherwise they are passed unchanged.
			if (refEntityType.getPrimaryKey() instanceof LongProp) {
				List<Object> pkIds = new ArrayList<>(selectedIds.size());
				for (String selectedId : selectedIds) {
					long pkId = StringUtils.isBlank(selectedId) ? 0L : Long.parseLong(selectedId);
					pkIds.add(pkId);
				}
				para.setSelectedRows(pkIds.toArray());
			} else {
				para.setSelectedRows(selectedIds.toArray());
			}
		}
		CloseCallBack closeCallBack = new CloseCallBack();
		closeCallBack.setControlKey(getKey());
		String refPropKey = filterField.getRefPropKey();
		// The segment order must match the indices read in closeCallBackForRefBill: prefix, entity
		// id, client type, row index, ref property key, client method, field name.
		closeCallBack.setActionId(REF_BILL_CALLBACK_PREFIX + "$" + refEntityId + "$" + clientType + "$" + rowIndex
				+ "$" + refPropKey + "$" + clientMethodName + "$" + fieldName);
		para.setCloseCallBack(closeCallBack);
		this.getView().showForm(para);
	}

	// actionIds={"RefBill", entityNumber,clientType,rowIndex,refPropKey,
	// "setF7Value",fieldName}
	private void closeCallBackForRefBill(ClosedCallBackEvent e, String[] actionIds) {
		// Any return value other than a ListSelectedRowCollection, null included, ends the
		// callback with no client update.
		if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
			return;
		}
		int clientType = Integer.parseInt(actionIds[2]);
		int rowIndex = Integer.parseInt(actionIds[3]);
		String fieldKey = actionIds[4];
		String clientMethodName = actionIds[5];
		String fieldName = actionIds[6];

		ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
		if (rows == null) {
			return;
		}

		// A clear flag sends empty id and value lists so the client empties the row.
		if (rows.isClearFlag()) {
			MessageProxy.sendBaseDataSetValueAction(getKey(), fieldName, getView(), clientType, rowIndex,
					clientMethodName, new ArrayList(), new ArrayList());
			return;
		}

		BillEntityType billEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(actionIds[1]);
		// setCommonF7Value is handed to MessageProxy; f7Click passes setF7Value, which takes the
		// other branch.
		if ("setCommonF7Value".equals(clientMethodName)) {
			MessageProxy.sendRefBillSetValueAction(getKey(), fieldKey, fieldName, billEntityType, rows, getView(),
					clientType, rowIndex, clientMethodName);
		} else {
			// The selected bills are loaded in one batch, and ids are taken from the loaded
			// objects, so keys that fail to load are left out.
			List<Object> pkValues = new ArrayList();
			if (!rows.isEmpty()) {
				for (ListSelectedRow row : rows) {
					pkValues.add(row.getPrimaryKeyValue());
				}
			}
			Map<Object, DynamicObject> mapObjects = getModel().loadReferenceDataBatch(billEntityType,
					pkValues.toArray(new Object[0]));
			List<String> ids = new ArrayList(10);
			for (DynamicObject entry : mapObjects.values()) {
				ids.add(entry.getPkValue().toString());
			}

			// Display text comes from the ref property, or from the bill number property when the
			// bill has no such property; null values are skipped, so values can be shorter than
			// ids.
			IDataEntityProperty property = billEntityType.findProperty(fieldKey);
			if (property == null) {
				property = billEntityType.getProperty(billEntityType.getBillNo());
			}
			List<Object> values = new ArrayList();
			if (property != null) {
				for (DynamicObject entry : mapObjects.values()) {
					Object value = property.getValue(entry);
					if (value != null) {
						values.add(value.toString());
					}
				}
			}

			MessageProxy.sendBaseDataSetValueAction(getKey(), fieldName, getView(), clientType, rowIndex,
					clientMethodName, ids, values);
		}
	}

	/**
	 * Pairs the control key with the FilterCondition built from the grid's rows; put appends a row
	 * to that condition and setState replaces the condition and returns it.
	 */
	public static class FilterGridState {

		public FilterGridState(String key, FilterCondition filterCondition) {
			this.key = key;
			this.filterCondition = filterCondition;
		}

		private String key;
		private FilterCondition filterCondition;

		public final String getKey() {
			return this.key;
		}

		public FilterCondition getFilterCondition() {
			return this.filterCondition;
		}

		public FilterCondition setState(FilterCondition filterCondition) {
			this.filterCondition = filterCondition;
			return filterCondition;
		}

		public void put(SimpleFilterRow simpleFilterRow) {
			this.filterCondition.addFilterRow(simpleFilterRow);
		}

	}
}
