/*
 * Pastes a batch of grid rows into an entry grid. setRowData turns rows, each keyed by "rk" (row
 * index) and "data" (column values), into per-column lists of (row, value) pairs. It may add entry
 * rows, then fires the set-row-data listeners so plugins can add per-column filters, and wraps
 * each value in a RowDataObject. For basedata, multi-basedata and bill-reference columns, pasted
 * text is first matched by name, then checked against the reference data; numbers not found are
 * blanked before setItemValueByNumber. Other columns go through setValue, each cell only if its
 * BeforeFieldPostBack event is not cancelled.
 */
package kd.bos.form.control;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IRefBillField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;

public class EntryGridSetRowData {
	private static final Log log = LogFactory.getLog(EntryGridSetRowData.class);
	private static final String SPAN_TYPE_NAME = "EntryGridSetRowData";
	private static final String SPAN_METHOD_NAME = "EntryGridSetRowDataListener";
	/**
	 * Regex for splitting one multi-basedata cell on a comma, a semicolon or a full-width
	 * semicolon, e.g. "A,B；C" gives "A", "B" and "C".
	 */
	private static final String MUL_SPLIT_KEY= ",|;|；";
	private static final String SYSTEM_TYPE = "bos-form-metadata";

	private final List<EntryGridSetRowDataListener> setRowDataListeners;
	private final EntryGrid entryGrid;
	/**
	 * Fallback row limit, used when the configured limit is zero, negative or not a number.
	 */
	private static final Integer MAX_ROW_SIZE = 1000;
	/**
	 * Explicit settings from the grid; when null, each setting below is read from the view's page
	 * cache instead.
	 */
	private final EntryGridSetRowDataConfig setRowDataConfig;

	public EntryGridSetRowData(EntryGrid entryGrid){
		this.entryGrid = entryGrid;
		this.setRowDataListeners = entryGrid.getSetRowDataListeners();
		this.setRowDataConfig = entryGrid.getSetRowDataConfig();
	}

	/**
	 * 获取名称查询配置
	 */
	private boolean supportNameConfig(){
		// Without a config object, name lookup is on by default.
		if (setRowDataConfig != null) {
			return setRowDataConfig.isSupportName();
		}
		return true;
	}

	/**
	 * 获取功能启用配置
	 */
	private boolean disabledConfig(){
		if (setRowDataConfig != null) {
			return setRowDataConfig.isDisabled();
		}
		// Only the exact string "true" in the page cache disables the feature, so a missing key
		// leaves it enabled.
		return "true".equals(entryGrid.getView().getPageCache().get("BOS.setRowDataByNumberDisable"));
	}

	/**
	 * 获取允许新增行数据配置
	 */
	private boolean addRowDisabledConfig(){
		if (setRowDataConfig != null) {
			return setRowDataConfig.isAddRowDisabled();
		}
		// The cache key says whether rows are added automatically, so adding is disabled only when
		// it holds exactly "false"; a missing key allows new rows.
		return "false".equals(entryGrid.getView().getPageCache().get("BOS.setRowDataByNumberAutoAddRow"));
	}

	/**
	 * 获取立即更新数据录入配置
	 */
	private boolean updateViewConfig(){
		if (setRowDataConfig != null) {
			return setRowDataConfig.isUpdateView();
		}
		return "true".equals(entryGrid.getView().getPageCache().get("BOS.setRowDataByNumberUpdateView"));
	}

	/**
	 * 获取最大行数配置
	 */
	private int getMaxRowSize(){
		int maxRowSize = 0;
		if (setRowDataConfig != null) {
			maxRowSize = setRowDataConfig.getMaxRowSize();
		} else {
			// A missing key makes parseInt throw NumberFormatException, which is caught here, so
			// the value stays 0 and falls back to the default below.
			try {
				maxRowSize = Integer.parseInt(entryGrid.getView().getPageCache().get("BOS.setRowDataByNumberMaxRowSize"));
			}catch (Exception e){
				// 非数字时使用默认值
			}
		}
		// Example: a cached "abc", "0" or no key gives 1000, while "50" gives 50.
		if (maxRowSize <= 0){
			maxRowSize = MAX_ROW_SIZE;
		}
		return maxRowSize;
	}

	/**
	 * Builds one event from the entry's row type and the pivoted column map, and hands that same
	 * event to every listener in turn, each call in its own trace span. Earlier listeners' changes
	 * are therefore visible to later ones, and the caller reads the collected per-column filters
	 * from the returned event.
	 */
	private EntryGridSetRowDataEvent triggerBeforeSetRowDataEvent(Map<String, List<Tuple<Integer, Object>>> rowData) {
		IDataModel model = this.entryGrid.getModel();
		IDataEntityType dataEntityType = ((ICollectionProperty) model.getProperty(this.entryGrid.getEntryKey())).getItemType();
		EntryGridSetRowDataEvent setRowDataEvent = new EntryGridSetRowDataEvent(this, dataEntityType, rowData);
		for (EntryGridSetRowDataListener listener : this.setRowDataListeners) {
			try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_NAME, SPAN_METHOD_NAME)) {
				listener.entryGridSetRowData(setRowDataEvent);
			}
		}
		return setRowDataEvent;
	}

	/**
	 * 取得该基础资料的过滤条件
	 * @param dataEntityType 基础资料
	 * @param prop           基础资料属性
	 * @return 查询条件
	 */
	private List<QFilter> buildRowDataFilter(IDataEntityType dataEntityType, IDataEntityProperty prop) {
		IDataModel model = this.entryGrid.getModel();
		IFormView formView = this.entryGrid.getView();
		List<QFilter> qFilterList = new ArrayList<>();
		// Field-level F7 filters apply only to basedata, multi-basedata and bill-reference fields;
		// any other property gets just the permission rule below.
		if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
			List<QFilter> fieldFilters = FilterUtil.buildBaseDataF7QFilters(
					(IBasedataField) prop, model, formView.getFormShowParameter().getAppId(), dataEntityType.getName(), new ArrayList<>(), "47150e89000000ac", true);
			qFilterList.addAll(fieldFilters);
		} else if (prop instanceof RefBillProp) {
			List<QFilter> fieldFilters = FilterUtil.buildRefBillF7QFilters((IRefBillField) prop, model,
					formView.getFormShowParameter().getAppId(), dataEntityType.getName(), new ArrayList<>(), "47150e89000000ac",true);
			qFilterList.addAll(fieldFilters);
		}
		// Adds the current user's data rule for this field of the main entity; a null result means
		// no rule and nothing is added.
		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		QFilter qfilter = permissionService.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), null,
				model.getDataEntityType().getName(),
				prop.getName());
		if (qfilter != null) {
			qFilterList.add(qfilter);
		}
		return qFilterList;
	}

    /**
     * 设置行数据
     *
	 * @param rowData 行数据
     */
	public void setRowData(List<Map<String, Object>> rowData) {
		// The trace span records the call before any check, so disabled or empty pastes are traced
		// too; a JSON failure while tagging is logged and does not stop the paste.
		try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_NAME, SPAN_METHOD_NAME)) {
			span.addTag("entryKey", this.entryGrid.getEntryKey());
		    span.addTag("disabled", disabledConfig() ? "true": "false");
			span.addTag("addRowDisabled", addRowDisabledConfig() ? "true": "false");
			span.addTag("maxRowSize", MAX_ROW_SIZE.toString());
			span.addTag("inputRowSize", (rowData != null ? rowData.size(): 0) + "");
			try {
				span.addTag("rowData", rowData != null ? JSONUtils.toString(rowData): "null");
			} catch (IOException e) {
				log.error("setRowData input rowData format error:%s", e.getMessage());
			}
		}
		if (disabledConfig() || CollectionUtils.isEmpty(rowData)) {
			return;
		}
		// Too many rows rejects the whole paste with a tip that shows the limit; no row is
		// applied.
		if (rowData.size() > getMaxRowSize()) {
			String msg = String.format(ResManager.loadKDString("单次粘贴不允许超过%s行，当前粘贴已超最大行数，请减少行数再试。",
															   "EntryGridSetRowData_0",SYSTEM_TYPE, new Object[0]),
									   getMaxRowSize());
			this.entryGrid.getView().showTipNotification(msg);
			return;
		}
		boolean addRowDisabled = addRowDisabledConfig();
		int entryRowCount = this.entryGrid.getRowCount();
		// Computed as a long so that the row count plus the limit cannot overflow int. Example: 10
		// existing rows and a limit of 1000 accept rk 0 to 1009 and skip any other rk.
		long rowIndexLimit = (long) entryRowCount + getMaxRowSize();
		int maxRowCount = 0;
		// Insertion order keeps columns in the order they first appear, and that is the order in
		// which they are written later.
		Map<String, List<Tuple<Integer, Object>>> columnMap = new LinkedHashMap<>(16);
		for (Map<String, Object> rowMap : rowData) {
			// The cast needs rk to be an Integer; any other type throws ClassCastException, and
			// null throws NullPointerException on unboxing.
			int rk = (int) rowMap.get("rk");
			if (rk < 0 || rk >= rowIndexLimit) {
				continue;
			}
			// maxRowCount ends up as the highest accepted rk plus one, which is the number of rows
			// the paste needs.
			maxRowCount = Math.max(rk + 1, maxRowCount);
			// When adding rows is disabled, rows past the current count are dropped and the count
			// is clamped. Example: 5 rows and rk 7 give 8, which is clamped back to 5 and the row
			// is skipped.
			if (addRowDisabled && maxRowCount > entryRowCount) {
				maxRowCount = entryRowCount;
				continue;
			}
			Map<String, Object> colMap = (Map<String, Object>)rowMap.get("data");
			for (Map.Entry<String, Object> columnEntry : colMap.entrySet()) {
				String key = columnEntry.getKey();
				Object value = columnEntry.getValue();
				// Each column keeps its (rk, value) pairs in input row order; a row that lacks a
				// column simply adds no pair for it.
				if(!columnMap.containsKey(key)) {
					columnMap.put(key, new ArrayList<>(rowData.size()));
				}
				columnMap.get(key).add(new Tuple<>(rk, value));
			}
		}
		boolean updateView = updateViewConfig();

		if (updateView) {
			// Paired with endInit and a view refresh at the end, so only this setting decides
			// whether the grid is refreshed here.
			this.entryGrid.getModel().beginInit();
		}
		// New rows are created in one batch, and only when the entry is not in filter-and-sort
		// mode.
		if (maxRowCount > entryRowCount && !this.entryGrid.getModel().isFilterAndSortModel(this.entryGrid.getEntryKey())) {//如果行数超过当前行数，且不是普通代码没有排序分组,则新增行
			this.entryGrid.getModel().batchCreateNewEntryRow(this.entryGrid.getEntryKey(), maxRowCount - entryRowCount);
		}
		// Listeners run after rows are created but before values are wrapped, so they see the raw
		// pasted values.
		EntryGridSetRowDataEvent setRowDataEvent = triggerBeforeSetRowDataEvent(columnMap);
		Map<String, List<QFilter>> columnQFilter = setRowDataEvent.getQFilters();
		Map<String, List<RowDataObject>> newColumnMap = createRowDataObject(columnMap);

		setRowDataHandler(newColumnMap, columnQFilter);
		if (updateView) {
			this.entryGrid.getModel().endInit();
			this.entryGrid.getView().updateView(this.entryGrid.getEntryKey());
		}
	}

	/**
	 * Wraps each (row, value) pair. Basedata, multi-basedata, bill-reference and item-class-type
	 * columns are turned into strings, with null becoming "". Multi-basedata cells are split with
	 * one object per part, its position kept as index, e.g. rk 3 with "A;B" gives (3,"A",0) and
	 * (3,"B",1). Unknown columns, whose prop is null, keep their raw value.
	 */
	private Map<String, List<RowDataObject>> createRowDataObject(Map<String, List<Tuple<Integer, Object>>> columnMap){
		Map<String, List<RowDataObject>> newColumnMap = new LinkedHashMap<>(columnMap.size());
		IDataModel model = this.entryGrid.getModel();
		IDataEntityType dataEntityType = ((ICollectionProperty) model.getProperty(this.entryGrid.getEntryKey())).getItemType();
		for (Map.Entry<String, List<Tuple<Integer, Object>>> item : columnMap.entrySet()) {
			String key = item.getKey();
			IDataEntityProperty prop = dataEntityType.getProperties().get(key);
			List<Tuple<Integer, Object>> valueList = item.getValue();
			List<RowDataObject> newValueList = new ArrayList<>(valueList.size());
			for(Tuple<Integer, Object> tuple : valueList) {
				if (prop instanceof ItemClassTypeProp || prop instanceof BasedataProp
						|| prop instanceof RefBillProp || prop instanceof MulBasedataProp){
					String value = tuple.item2 == null ? "" : tuple.item2.toString();
					if (prop instanceof MulBasedataProp) {
						String[] itemList = value.split(MUL_SPLIT_KEY);
						for (int i = 0; i < itemList.length; i++) {
							newValueList.add(new RowDataObject(tuple.item1, itemList[i], i));
						}
					} else {
						newValueList.add(new RowDataObject(tuple.item1, value, 0));
					}
				} else {
					newValueList.add(new RowDataObject(tuple.item1, tuple.item2, 0));
				}
			}
			newColumnMap.put(key, newValueList);
		}
		return newColumnMap;
	}

	/**
	 * Returns null for a column name that the entry's row type does not define.
	 */
	private IDataEntityProperty getProperty(String columnName){
		IDataModel model = this.entryGrid.getModel();
		IDataEntityType dataEntityType = ((ICollectionProperty) model.getProperty(this.entryGrid.getEntryKey())).getItemType();
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		return properties.get(columnName);
	}

	/**
	 * Writes every column into the model. Reference columns first have their numbers resolved in
	 * place by the matching handler, and every cell is offered to BeforeFieldPostBack before it is
	 * set.
	 */
	private void setRowDataHandler(Map<String, List<RowDataObject>> columnMap, Map<String, List<QFilter>> columnQFilter) {
		IDataModel model = this.entryGrid.getModel();
		for (Map.Entry<String, List<RowDataObject>> columnEntry : columnMap.entrySet()) {
			IDataEntityProperty prop = getProperty(columnEntry.getKey());
			boolean isSimpleValue = true;
			// Unknown, flex and item-class columns are never written here, even though
			// item-class-type values were turned into strings earlier.
			if (prop == null || prop instanceof FlexProp || prop instanceof ItemClassProp || prop instanceof ItemClassTypeProp) {
				continue;
			}
			List<RowDataObject> rkValues = columnMap.get(prop.getName());
			// The handlers rewrite each RowDataObject's number in place, turning names into
			// numbers and unknown entries into "". They also append filters to this column's entry
			// in columnQFilter.
			if (prop instanceof BasedataProp) {
				isSimpleValue = false;
				baseDataPropHandler(prop, rkValues, columnQFilter);
			} else if (prop instanceof MulBasedataProp) {
				isSimpleValue = false;
				multiBaseDataPropHandler(prop, rkValues, columnQFilter);
			} else if (prop instanceof RefBillProp) {
				isSimpleValue = false;
				refBillPropHandler(prop, rkValues, columnQFilter);
			}

			List<Tuple<Integer, Object>> tupleList = new ArrayList<>(rkValues.size());
			if (prop instanceof MulBasedataProp){
				// Puts the split parts back together per row. Sorting by index is stable, so parts
				// return to their pasted order, e.g. (3,"A",0) and (3,"B",1) become row 3 with
				// "A;B". The HashMap leaves the order in which rows are written unspecified.
				Map<Integer, List<Object>> valueMap = new HashMap<>();
				rkValues.sort(Comparator.comparingInt(RowDataObject::getIndex));
				for (RowDataObject rowDataObject : rkValues) {
					if (valueMap.containsKey(rowDataObject.getRowNumber())) {
						valueMap.get(rowDataObject.getRowNumber()).add(rowDataObject.getNumber());
					} else {
						List<Object> objects = new ArrayList<>(5);
						objects.add(rowDataObject.getNumber());
						valueMap.put(rowDataObject.getRowNumber(), objects);
					}
				}
				for (Map.Entry<Integer, List<Object>> entry: valueMap.entrySet()) {
					tupleList.add(new Tuple<>(entry.getKey(), StringUtils.join(entry.getValue().toArray(), ";")));
				}
			} else {
				rkValues.forEach(x -> tupleList.add(new Tuple<>(x.getRowNumber(), x.getNumber())));
			}
			for(Tuple<Integer, Object> tuple: tupleList) {
				Integer rowIndex = tuple.item1;
				Object value = tuple.item2;
				if (isSimpleValue) {
					// Time values are converted to seconds before the event and setValue see them.
					if (prop instanceof TimeProp) {
						value = TimeProp.timeToSecond(value, prop.getName());
					}
					// A plugin can cancel a single cell; a cancelled cell keeps its current value
					// while the other cells are still written.
					BeforeFieldPostBackEvent e = triggerBeforeFieldPost(prop, model, value, rowIndex);
					if (!e.isCancel()) {
						model.setValue(prop.getName(), value, rowIndex);
					}
				} else {
					BeforeFieldPostBackEvent e = triggerBeforeFieldPost(prop, model, value.toString(), rowIndex);
					if (!e.isCancel()) {
						// Passes a new copy of the column's collected filters (listener, F7 and
						// permission filters) along with the number to look up.
						List<QFilter> qFilters = new ArrayList<>(columnQFilter.get(prop.getName()));
						model.setItemValueByNumber(prop.getName(), value.toString(), rowIndex, qFilters);
					}
				}
			}
		}
	}


	/**
	 * Looks up the field's edit control by property name. For a sub-entry field, the parent row
	 * index is the current row of the parent entry, otherwise it is -1. The event goes through the
	 * plugin proxy and the caller checks isCancel.
	 */
	private BeforeFieldPostBackEvent triggerBeforeFieldPost(IDataEntityProperty prop, IDataModel model, Object value, int rowIndex) {
		FieldEdit edit = (FieldEdit) this.entryGrid.getView().getControl(prop.getName());
		int parentRowIndex = -1;
		if(prop.getParent() instanceof SubEntryType) {
			parentRowIndex = model.getEntryCurrentRowIndex(prop.getParent().getParent().getName());
		}
		BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(edit, value, rowIndex, parentRowIndex);
		e.setKey(prop.getName());
		this.entryGrid.getView().getService(FormViewPluginProxy.class).fireBeforeFieldPostBack(e);
		return e;
	}


	/**
	 * 根据基础资料特殊化处理
	 * @param prop           基础资料属性
	 * @param rkValues       序号对象集合
	 * @param columnQFilter  字段及条件集合
	 */
	private void baseDataPropHandler(IDataEntityProperty prop, List<RowDataObject> rkValues,
								 Map<String, List<QFilter>> columnQFilter) {
		BasedataEntityType dataEntityType = (BasedataEntityType) ((BasedataProp) prop).getDynamicComplexPropertyType();
		if (dataEntityType == null) {
			return;
		}
		// Listener filters and the F7 and permission filters are merged into the shared entry for
		// this column, which is later used to set values. The copy keeps the number IN filter
		// below local to the validation query.
		columnQFilter.computeIfAbsent(prop.getName(), k -> new ArrayList<>());
		columnQFilter.get(prop.getName()).addAll(buildRowDataFilter(dataEntityType, prop));
		List<QFilter> qFilterList = new ArrayList<>(columnQFilter.get(prop.getName()));

		String searchKey = dataEntityType.getSearchNumberKey();
		String name = dataEntityType.getNameProperty();
		IDataEntityProperty nameProp = dataEntityType.getProperties().get(name);
		// Name matching runs first so that matched names are already replaced by numbers when the
		// IN set is built.
		loadRowDataByName(dataEntityType, nameProp, rkValues, searchKey);
		Set<Object> values =  getRowDataObjectNumbers(rkValues);
		QFilter filter = new QFilter(searchKey, QCP.in, values);
		qFilterList.add(filter);

		loadRowDataByNumber(dataEntityType, rkValues, searchKey, qFilterList);

	}

	/**
	 * 根据基础资料多选特殊化处理
	 * @param prop           基础资料属性
	 * @param rkValues       序号对象集合
	 * @param columnQFilter  字段及条件集合
	 */
	private void multiBaseDataPropHandler(IDataEntityProperty prop, List<RowDataObject> rkValues,
								 Map<String, List<QFilter>> columnQFilter) {
		// Multi-basedata takes its reference type from the single basedata property it wraps.
		BasedataEntityType dataEntityType = (BasedataEntityType) ((MulBasedataProp) prop).getRefBaseProp().getDynamicComplexPropertyType();
		if (dataEntityType == null) {
			return;
		}
		columnQFilter.computeIfAbsent(prop.getName(), k -> new ArrayList<>());
		columnQFilter.get(prop.getName()).addAll(buildRowDataFilter(dataEntityType, prop));
		List<QFilter> qFilterList = new ArrayList<>(columnQFilter.get(prop.getName()));

		String searchKey = dataEntityType.getSearchNumberKey();
		String name = dataEntityType.getNameProperty();
		IDataEntityProperty nameProp = dataEntityType.getProperties().get(name);
		loadRowDataByName(dataEntityType, nameProp, rkValues, searchKey);
		Set<Object> values =  getRowDataObjectNumbers(rkValues);
		QFilter filter = new QFilter(searchKey, QCP.in, values);
		qFilterList.add(filter);

		loadRowDataByNumber(dataEntityType, rkValues, searchKey, qFilterList);

	}

	/**
	 * 根据单据属性特殊化处理
	 * @param prop           单据属性
	 * @param rkValues       序号对象集合
	 * @param columnQFilter  字段及条件集合
	 */
	private void refBillPropHandler(IDataEntityProperty prop, List<RowDataObject> rkValues,
								 Map<String, List<QFilter>> columnQFilter) {
		BasedataEntityType dataEntityType = (BasedataEntityType) ((RefBillProp) prop).getComplexType();
		if (dataEntityType == null) {
			return;
		}
		columnQFilter.computeIfAbsent(prop.getName(), k -> new ArrayList<>());
		columnQFilter.get(prop.getName()).addAll(buildRowDataFilter(dataEntityType, prop));
		List<QFilter> qFilterList = new ArrayList<>(columnQFilter.get(prop.getName()));

		// The bill number field is the search key. Name lookup and validation use the property's
		// dynamic complex type, while the filters are built from its complex type.
		String searchKey = dataEntityType.getBillNo();
		DynamicObjectType dynamicObjectType = ((RefBillProp) prop).getDynamicComplexPropertyType();

		String name = dataEntityType.getNameProperty();
		IDataEntityProperty nameProp = dataEntityType.getProperties().get(name);
		loadRowDataByName(dynamicObjectType, nameProp, rkValues, searchKey);
		Set<Object> values = getRowDataObjectNumbers(rkValues);
		QFilter filter = new QFilter(searchKey, QCP.in, values);
		qFilterList.add(filter);
		loadRowDataByNumber(dynamicObjectType, rkValues, searchKey, qFilterList);

	}

	/**
	 * 获取行数据中的number值
	 * @param rowDataObjectList 数据信息集合
	 * @return 集合
	 */
	private Set<Object> getRowDataObjectNumbers(List<RowDataObject> rowDataObjectList){
		// Duplicate numbers fold into one entry, so each value appears once in the IN filter.
		Set<Object> objectList = new HashSet<>(rowDataObjectList.size());
		rowDataObjectList.forEach(x -> objectList.add(x.getNumber()));
		return objectList;
	}

	/**
	 * 取基础资料表
	 * @param dynamicObjectType 基础资料类型
	 * @return 基础资料表
	 */
	private DynamicObjectType getMasterType(DynamicObjectType dynamicObjectType){
		// When the type has a master id property of master id type 2 that is a MasterBasedataProp,
		// the master's type is returned so names are looked up in the master table; otherwise the
		// type itself is returned.
		if (dynamicObjectType instanceof BasedataEntityType){
			BasedataEntityType dt = (BasedataEntityType) dynamicObjectType;
			if (StringUtils.isNotBlank(dt.getMasteridPropName())
					&&  dt.getMasteridType() == 2){
				IDataEntityProperty masteridProp = dt.findProperty(dt.getMasteridPropName());
				if (masteridProp instanceof MasterBasedataProp) {
					return (RefEntityType) ((MasterBasedataProp) masteridProp).getComplexType();
				}
			}
		}
		return dynamicObjectType;
	}

	/**
	 * 根据基础资料名称加载数据并匹配相同名称基础资料
	 * @param dynamicObjectType  基础资料类型
	 * @param nameProp            基础资料名称属性
	 * @param rowDataObjectList   行数据能信息集合
	 * @param searchNumberKey    基础资料编码属性名
	 */
	private void loadRowDataByName(DynamicObjectType dynamicObjectType, IDataEntityProperty nameProp, List<RowDataObject> rowDataObjectList, String searchNumberKey) {
		try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_NAME, "loadRowDataByName")) {
			span.addTag("entryKey", this.entryGrid.getEntryKey());
			span.addTag("typeName", dynamicObjectType.getName());
			span.addTag("alias", dynamicObjectType.getAlias());
			span.addTag("nameProp", nameProp != null ? nameProp.getName(): "");
			span.addTag("searchKey", searchNumberKey);
			span.addTag("supportName", supportNameConfig() ? "true" : "false");
			try {
				span.addTag("rowData", rowDataObjectList != null ? JSONUtils.toString(rowDataObjectList): "null");
			} catch (IOException e) {
				log.error("loadRowDataByName input rowDataObjectList format error:%s", e.getMessage());
			}
		}
		// Runs only when name lookup is enabled, the name property is multilingual and the list
		// exists. The raw pasted text (rowData, not number) is what gets matched as names.
		if (supportNameConfig() && nameProp instanceof MuliLangTextProp && rowDataObjectList != null) {
			Set<Object> nameList = new HashSet<>(rowDataObjectList.size());
			for (RowDataObject rowDataObject : rowDataObjectList) {
				nameList.add(rowDataObject.getRowData());
			}
			Map<String, List<Object>> result = null;
			// 使用基础资料表
			DynamicObjectType masterType = getMasterType(dynamicObjectType);
			try {
				// Joins the multilingual table (alias + "_l") to the main table on fid, keeps only
				// rows with fenable '1' and names in the pasted set, and returns distinct id and
				// name pairs. The query is routed by the original type's DB route key.
				SqlBuilder sqlBuilder = new SqlBuilder()
						.append("select distinct(l.fid),l.fname from " + masterType.getAlias() + "_l l ")
						.append("join " + masterType.getAlias() +" a on a.fid=l.fid where a.fenable='1' and ")
						.appendIn("l.fname", nameList.toArray());
				result = DB.query(new DBRoute(dynamicObjectType.getDBRouteKey()),
						sqlBuilder, rs -> {
							// Builds a map from each name to every id that carries it, so
							// duplicated names can be seen below.
							Map<String, List<Object>> map = new HashMap<>(16);
							while (rs.next()) {
								Object id = rs.getObject(1);
								String name = rs.getString(2);
								if (map.containsKey(name)) {
									map.get(name).add(id);
								} else {
									List<Object> list = new ArrayList<>();
									list.add(id);
									map.put(name, list);
								}
							}
							return map;
						});
			} catch (Exception e) {
				log.error("loadRowDataByName error:%s", e.getMessage());
			}
			if (result == null) {
				return;
			}
			// Each cell whose text matches any name is marked loaded and has its number cleared
			// first; only an unambiguous match gets a number back below.
			for (RowDataObject rowDataObject : rowDataObjectList) {
				String name = rowDataObject.getRowData().toString();
				if (result.containsKey(name)) {
					rowDataObject.setLoaded(true);
					rowDataObject.setNumber("");
				}
			}
			Map<String, Object> nameIdMap = new HashMap<>(16);
			for (Map.Entry<String, List<Object>> entry : result.entrySet()) {
				// 名称相同时只能处理一条数据
				if (entry.getValue().size() == 1) {
					nameIdMap.put(entry.getKey(), entry.getValue().get(0));
				}
			}
			if (nameIdMap.isEmpty()) {
				return;
			}
			// Reads the matched records by id from the cache, using the master type.
			Map<Object, DynamicObject> idObjectMap = BusinessDataReader.loadFromCache(nameIdMap.values().toArray(), masterType);
			// A two-part key such as "masterid.number" gives "number", and a single-part key is
			// used as it is.
			String[] keyArr = searchNumberKey.split("\\.");
			String numberKey = keyArr.length == 2 ? keyArr[1] : keyArr[0];
			for (RowDataObject rowDataObject : rowDataObjectList) {
				String name = rowDataObject.getRowData().toString();
				if (nameIdMap.containsKey(name) && idObjectMap.containsKey(nameIdMap.get(name))) {
					DynamicObject dynamicObject = idObjectMap.get(nameIdMap.get(name));
					// The number is set only when the record has the property and it is not null;
					// otherwise the cell stays "".
					if (dynamicObject.containsProperty(numberKey) && dynamicObject.get(numberKey) != null) {
						rowDataObject.setNumber(dynamicObject.get(numberKey));
					}
				}
			}
		}
	}

	/**
	 * 根据基础编码加载并判断编码是否存在
	 * @param dataEntityType     基础资料类型
	 * @param rowDataObjectList  行数据能信息集合
	 * @param searchNumberKey   基础资料编码属性名
	 * @param qFilterList        查询属性
	 */
	private void loadRowDataByNumber(DynamicObjectType dataEntityType, List<RowDataObject> rowDataObjectList, String searchNumberKey, List<QFilter> qFilterList){
		try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_NAME, "loadRowDataByNumber")) {
			span.addTag("entryKey", this.entryGrid.getEntryKey());
			span.addTag("typeName", dataEntityType.getName());
			span.addTag("alias", dataEntityType.getAlias());
			span.addTag("searchKey", searchNumberKey);
			try {
				span.addTag("rowData", rowDataObjectList != null ? JSONUtils.toString(rowDataObjectList): "null");
			} catch (IOException e) {
				log.error("loadRowDataByNumber input rowDataObjectList format error:%s", e.getMessage());
			}
		}
		if (rowDataObjectList == null) {
			return;
		}
		// One batch query under every filter, including the IN set of candidate numbers, so only
		// records that pass the F7, permission and listener filters come back.
		Map<Object, DynamicObject> data = this.entryGrid.getModel().loadReferenceDataBatch(dataEntityType, qFilterList);
		// 查不到的编码清空
		List<Object> keys = new ArrayList<>();
		for (DynamicObject dynamicObject : data.values()) {
			String number = null;
			// The number is read through the full, possibly dotted, key first; if that throws or
			// is blank, the last key segment is tried instead.
			try {
				if (StringUtils.isNotBlank(dynamicObject.get(searchNumberKey))) {
					number = dynamicObject.getString(searchNumberKey);
				}
			} catch (RuntimeException e) {
				// 取不到带点的编码时，改由下面的编码属性取
			} finally {
				if (StringUtils.isBlank(number)) {
					String[] keyArr = searchNumberKey.split("\\.");
					String numberKey = keyArr.length == 2 ? keyArr[1] : keyArr[0];
					if (dynamicObject.containsProperty(numberKey)
							&& StringUtils.isNotBlank(dynamicObject.get(numberKey))) {
						number = dynamicObject.getString(numberKey);
					}
				}
			}
			if (StringUtils.isNotBlank(number)) {
				keys.add(number);
			}
		}
		// Any non-blank number missing from the loaded records is cleared to "", so unknown or
		// filtered-out entries are later set with an empty number; values already blank stay as
		// they are.
		for (RowDataObject rowDataObject : rowDataObjectList) {
			Object number = rowDataObject.getNumber();
			if (StringUtils.isNotBlank(number) && !keys.contains(number)) {
				rowDataObject.setNumber("");
			}
		}

	}

	/**
	 * One pasted cell, or one part of a multi-value cell. rowNumber is the target row, rowData is
	 * the pasted text, and number is the value that will be set. index is the part's position
	 * within its cell, and loaded is set once a name lookup matched.
	 */
	static class RowDataObject {
		private Integer rowNumber;
		private Object rowData;
		private Boolean loaded;
		private Object number;
		private Integer index;
		/**
		 * number starts out equal to the pasted text and is rewritten only by name matching and
		 * number checking.
		 */
		public RowDataObject(Integer rowNumber, Object rowData, int index) {
			this.rowNumber = rowNumber;
			this.rowData = rowData;
			this.loaded = false;
			this.number = this.rowData;
			this.index = index;
		}

		public Integer getRowNumber() {
			return rowNumber;
		}

		public void setRowNumber(Integer rowNumber) {
			this.rowNumber = rowNumber;
		}

		public Object getRowData() {
			return rowData;
		}

		public void setRowData(Object rowData) {
			this.rowData = rowData;
		}

		public Boolean getLoaded() {
			return loaded;
		}

		public void setLoaded(Boolean loaded) {
			this.loaded = loaded;
		}

		public Object getNumber() {
			return number;
		}

		public void setNumber(Object number) {
			this.number = number;
		}

		public Integer getIndex() {
			return index;
		}

		public void setIndex(Integer index) {
			this.index = index;
		}
	}
}
