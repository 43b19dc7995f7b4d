package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.ITreeEntryType;
import kd.bos.entity.NumberFormatInitParam;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.SummaryToField;
import kd.bos.entity.datamodel.FmtBaseDataPropField;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.flex.CreateFlexMetaArgs;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexType;
import kd.bos.entity.format.CurrencyFormatObject;
import kd.bos.entity.format.DateFormatObject;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.NumberFormatObject;
import kd.bos.entity.format.TimeFormatObject;
import kd.bos.entity.list.SummaryType;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ExchangeRateProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.flex.FlexService;
import kd.bos.form.BinderMap;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICallParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.TotalType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.events.EntryFilterChangedEvent;
import kd.bos.form.control.events.EntryFilterChangedListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridColAllCheckedEvent;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.control.events.EntryGridFilterEntryEvent;
import kd.bos.form.control.events.EntryGridFilterEntryListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.grid.DragEntryRow;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.ExRateConfigUtil;
import kd.bos.form.field.ExchangeRateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.format.FlexValueFormatter;
import kd.bos.form.flex.AbstractFlexBasedataService;
import kd.bos.form.flex.FlexFormMetaUtils;
import kd.bos.form.flex.IFlexBasedataService;
import kd.bos.form.flex.PartialFlexMeta;
import kd.bos.form.flex.event.GridFlexBindDataEvent;
import kd.bos.form.gridconfig.GridConfigRenderUtils;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.attach.IAttachmentEdit;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.userconfig.GridConfigDAO;
import kd.bos.userconfig.UserConfigQuery;
import kd.bos.utils.SortUtil;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 单据体控件
 */
@KSObject
@SdkPublic
public class EntryGrid extends AbstractGrid implements ISupportInitialize, IConfirmCallBack, ICloseCallBack {

	
	private static final Log log = LogFactory.getLog(EntryGrid.class);
	
	/**
	 * Prefix of the confirm-dialog callback id built in onFetchPageData; confirmCallBack strips it
	 * to get the target page back, so a callback id of cp3 means page 3.
	 */
	private static final String CONTINUE_FETCH_PAGE_DATA = "cp";
	
	private static final String SPAN_TYPE_PLUGIN = "plugin";
	
	/**
	 * Keys of the format-info map sent with each page; getEntryData and getFmtInfo fill the
	 * colfmt, currencyfmt, unitfmt and timezonefmt entries, and setFmtInfo and setRowFmtInfo later
	 * add to the same sub-maps by these keys.
	 */
	private static final String COLFMT = "colfmt";
	private static final String UNITFMT = "unitfmt";
	private static final String CURRENCYFMT = "currencyfmt";
	private static final String TIMEZONE = "timezonefmt";
	private static final String AMTPRECISION = "amtprecision";
	private static final String MEASUREUNITS_PRECISION = "precision";
	private static final String NUMBER="number";
	/**
	 * Client method names used through preInvokeControlMethod when no format map is held yet, so a
	 * single format entry is pushed on its own instead of being merged into fmtinfo.
	 */
	private static final String SET_UNITFMTINFO = "setUnitFmtInfo";
	private static final String SET_COLFMTINFO = "setColFmtInfo";
	private static final String LIST_FIELDS_CONTROL = "listFieldsControl";
	private static final String CONSTANT_FMTINFO = "fmtinfo";
	private static final String BOS_FORM_METADATA = "bos-form-metadata";
	private static final String SET_FLOAT_BOTTOM = "setFloatBottom";
	private static final String SUMMARY_FIELD = "summaryField";
	/**
	 * Flag name placed in the grid part of the page config that setEntryGridPageConfig sends when
	 * server-side filtering is on.
	 */
	private static final String IS_SERVERFILTERMODLE = "isServerFilterModle";
	private static final String ENTRY_ISFILTER = "entryIsFilter";
	/**
	 * Property name looked up on the bill parameter object by isServerFilterModle; the next
	 * constant is used both as a model context variable and as a page-cache key for the same
	 * switch.
	 */
	private static final String BOS_SERVERFILTERMODLE = "bosentryserverfiltersort";
	private static final String MODEL_BOSENTRYSERVERFILTERSORT = "MODEL_BOSENTRYSERVERFILTERSORT";
	/**
	 * One-based row-number field; subtracting 1 gives the model row index, which is how
	 * filter-and-sort mode maps a displayed row back to its model row.
	 */
	private static final String KEY_ENTRY_SEQ = "seq";
	/**
	 * Model context variable that holds the current user's FormatObject, so
	 * getFormatObjectFromModel loads it at most once per model context.
	 */
	private static final String ENTRYFORMATOBJECTKEY = "EntryGrid_Bind_FormatObject";
	/**
	 * Application id put into the AppParam that updateControlMeta uses to read the system
	 * parameter holding the suppresscopy flag.
	 */
	private static final String DevAppId = "83bfebc800003dac";
	private static final String SUPPRESS_COPY = "suppresscopy";
	private static final String FILTER_FIELDNAME = "FieldName";
	private static final String FILTER_COMPARE = "Compare";
	private static final String CLIENTACTIONS_SETGRIDSORTING = "setGridSorting";
	private static final String CLIENTACTIONS_RESETFILTER = "resetFilter";
	/**
	 * Key added to float-bottom data to tell the client to format the total itself instead of
	 * showing the server string as is.
	 */
	private static final String FLOATBUTTOMDATA_CILENTFORMAT = "__cilentFormat";
	/**
	 * 制单据体标识
	 */
	private String entryKey;

	/**
	 * Nesting counter rather than a flag: each setStopUpdateCell(true) adds one and each false
	 * subtracts one, and cells stay suspended while it is above zero, so nested callers must pair
	 * their calls; bindData returns early in that state.
	 */
	private int stopUpdateCellLevel = 0;
	
	/**
	 * Called once for every control of every row in getRowBindValue; a listener can replace the
	 * formatted value, add no-link column keys or mark the row as not selectable.
	 */
	private java.util.List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();

	private java.util.List<EntryGridBindDataListener> bindDataListeners = new ArrayList<>();

	private java.util.List<EntryFilterChangedListener> filterChangedListeners=new ArrayList<>();

	private java.util.List<EntryGridColAllCheckedListener> colAllCheckedListeners = new ArrayList<>();

	private final java.util.List<EntryGridSetRowDataListener> setRowDataListeners = new ArrayList<>();

	private java.util.List<EntryGridFilterEntryListener> filterEntryListeners = new ArrayList<>();

	/**
	 * Held only for callers through getSetRowDataConfig; nothing in this class reads it.
	 */
	private EntryGridSetRowDataConfig setRowDataConfig;

	/**
	 * Binding context of the last bindData call; loadRows passes it as the parent context of every
	 * row context, and bindData(null) from filterEntry clears it while bindPageData(null) leaves
	 * it as it was.
	 */
	private BindingContext bctx = null;

	/**
	 * 分录规则个数
	 */
	private int ruleCount;
	/**
	 * Keys of child grids that focusedRowChanged redraws whenever the focused row moves.
	 */
	private java.util.List<String> subEntryGrids;
	private boolean sumWithFilter;
	/**
	 * Format map of the last bindPageData call, handed to the client with the page;
	 * getFmtInfo(String) adds missing sub-maps to it, and while it is null the format setters push
	 * each entry through a separate client call instead.
	 */
	private Map<String, Object> fmtinfo;

	@KSMethod
	public void addPackageDataListener(Consumer<PackageDataEvent> packageDataListener) {
		packageDataListeners.add(packageDataListener);
	}

	@KSMethod
	public void addSetRowDataListener(EntryGridSetRowDataListener setRowDataListener) {
		setRowDataListeners.add(setRowDataListener);
	}

	/**
	 * Returns the live list held by this grid, so adding to it registers a listener just as
	 * addSetRowDataListener does.
	 */
	public java.util.List<EntryGridSetRowDataListener> getSetRowDataListeners() {
		return setRowDataListeners;
	}

	@KSMethod
	public void addFilterEntryListener(EntryGridFilterEntryListener filterEntryListener){
		filterEntryListeners.add(filterEntryListener);
	}

	public java.util.List<EntryGridFilterEntryListener> getFilterEntryListeners(){
		return filterEntryListeners;
	}

	@KSMethod
	public void setSetRowDataConfig(EntryGridSetRowDataConfig setRowDataConfig) {
		this.setRowDataConfig = setRowDataConfig;
	}

	public EntryGridSetRowDataConfig getSetRowDataConfig() {
		return setRowDataConfig;
	}

	@KSMethod
	@SimplePropertyAttribute
	public java.util.List<String> getSubEntryGrids() {
		return subEntryGrids;
	}

	public void setSubEntryGrids(java.util.List<String> subEntryGrids) {
		this.subEntryGrids = subEntryGrids;
	}

	public void setEntryKey(String key) {
		this.entryKey = key;
	}

	@Override
	@SimplePropertyAttribute
	@KSMethod
	public String getEntryKey() {
		return entryKey;
	}
	
	@SimplePropertyAttribute
	public int getRuleCount() {
		return ruleCount;
	}
	
	public void setRuleCount(int ruleCount) {
		this.ruleCount = ruleCount;
	}

	@SimplePropertyAttribute
	public boolean isSumWithFilter() {
		return sumWithFilter;
	}

	public void setSumWithFilter(boolean sumWithFilter) {
		this.sumWithFilter = sumWithFilter;
	}

	@Override
	protected void focusedRowChanged(int newRow, int oldRow) {
		super.focusedRowChanged(newRow, oldRow);
		// Child grids show rows that depend on the focused parent row, so each one is redrawn
		// after the base class has moved the focus; nothing happens when no child keys were set.
		if(getSubEntryGrids() != null) {
			for (String subEntryKey : getSubEntryGrids()) {
				getView().updateView(subEntryKey);
			}
		}
	}

	/**
	 * Binding is skipped while cell updates are suspended. Otherwise the user's saved column
	 * configuration is rendered first, the page data is built and pushed inside a trace span, and
	 * then the server-filter page config and the copy-suppression metadata follow.
	 */
	@SdkInternal
	@Override
	public void bindData(BindingContext bctx) {
		// 暂停更新单元格期间跳过绑定数据
		if(isStopUpdateCell()) {
			return;
		}
		this.bctx = bctx;
		GridConfigRenderUtils.renderGridConfig(getView(),getKey());
		try (EntityTraceSpan span = EntityTracer.create("formview", "EntryGrid.bindData")) {
			bindPageData(bctx);
		}
		setEntryGridPageConfig();
		updateControlMeta();
	}

	/**
	 * Paging is on when the filtered row count exceeds the model's entry page size or the
	 * inherited split-page switch is set; for example 120 rows with a page size of 100 gives true.
	 */
	public boolean isNeedPaged() {
		return getRowCount() > getModel().getEntryPageInfo(entryKey).getPageSize() || isSplitPage();
	}

	@SdkInternal
	protected void bindPageData(BindingContext bctx) {
		// The steps must stay in this order: masking state is set before rows are formatted, flex
		// fields are split before getEntryData builds values, and totals and filter markers go out
		// only after the new rows.
		java.util.List<FieldEdit> fieldEdits = getFieldEdits();

		for(FieldEdit ctl: fieldEdits) {
			// Masked fields that belong to an entry are checked against the header data entity
			// with row index -1, so one masking state applies to the whole column.
			if(bctx != null && ctl.isDesensitizeField() && !StringUtils.isEmpty(ctl.getEntryKey())) {
				// 分录脱敏子字段场景
				BindingContext bctx2 = new BindingContext(bctx.getEntityEntityType(), (DynamicObject) bctx.getDataEntity(), -1);
				boolean isDesensitizedState = ctl.isDesensitized(bctx2);
				boolean canShowDetail = false;
				if (isDesensitizedState) {
					String strategy = PrivacyCenterUtils.getDesensitizeStrategy(ctl.getDesenPropByEntry(), "FORM", (DynamicObject) bctx.getDataEntity());
					// 脱敏点击查看
					if (!"PLAINTEXT".equals(strategy) && "CLICKVIEW".equals(strategy)) {
						canShowDetail = true;
					}

					// A total over masked numbers would expose them, so the column's sum property
					// is set to 0 on the client for masked decimal fields.
					if (ctl instanceof DecimalEdit) {
						// 脱敏数据求和总计需要置为不展示
						clientViewProxy.invokeControlMethod(entryKey, "setColProp", ctl.getFieldKey(), "sum", 0);
					}
				}

				ctl.setDesensitizedState(bctx2, isDesensitizedState, canShowDetail);
			}
		}

		for(FieldEdit ctl : fieldEdits){
			if(ctl instanceof FlexEdit) {
				((FlexEdit) ctl).splitShow();
			}
		}
		// The page data and its format map are computed once here; fmtinfo keeps that map so later
		// format setters can add to it.
		EntryData entrydata = getEntryData();
		fmtinfo = entrydata.getFmtInfo();
		IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);

		// Pending row actions for this grid are dropped before the whole row set is replaced, so
		// none of them runs against the new rows.
		clientViewProxy.clearEntryRowActions(this.getKey());
		clientViewProxy.setEntryProperty(getKey(), "data", entrydata.getData());
		clientViewProxy.setEntryProperty(getKey(), "fmtinfo", entrydata.getFmtInfo());
		selectRows(-1);
		// Flex metadata is derived from the rows of the current page only and is stored in the
		// field as well as sent to the client.
		this.flexmeta = this.getFlexInfo(entrydata.getDataEntitys());
		clientViewProxy.setEntryProperty(getKey(), "flexMeta", flexmeta);

		// Each flex field's basedata service can add partial flex metadata for the bound page; the
		// combined result is sent only when some service added something.
		PartialFlexMeta partialFlexMeta = new PartialFlexMeta();
		for(FieldEdit ctl : fieldEdits){
			if(ctl instanceof FlexEdit){
				// Without a binding context, as when paging calls bindPageData(null), the model's
				// header entity stands in as the owner data.
				DynamicObject dataEntity = (DynamicObject) (bctx != null ? bctx.getDataEntity() : getModel().getDataEntity());
				GridFlexBindDataEvent event = new GridFlexBindDataEvent(this, ctl.getKey(), dataEntity);
				event.setClientData(entrydata);
				event.setPartialFlex(partialFlexMeta);
				((FlexEdit) ctl).getFlexBasedataService().afterGridBindData(event);
			}else if(ctl instanceof  DateTimeEdit){
				((DateTimeEdit) ctl).updateDateTimeRangeMeta();
			}else if(ctl instanceof ExchangeRateEdit){
				ExchangeRateEdit.autoRegisterExchangeRatePlugin(getModel(), getView());
			}
		}
		if(!partialFlexMeta.getFlexMeta().isEmpty()){
			this.clientViewProxy.invokeControlMethod(this.key, "setPartialFlexMeta", partialFlexMeta.getFlexMeta());
		}
		// Totals are queued after the rows are sent, and the saved web filter and sort markers are
		// then re-sent or cleared to match the model.
		summary();
		resetWebFilterAndSort();
	}


	/**
	 * Works out the row window of the current page and clamps the page index. For example 250
	 * filtered rows, 100 page rows and a stored page index of 5 give 3 pages, clamp the index to 3
	 * and yield startIndex 200 and endIndex min(200 + getPageRow(), 250) = 250. When paging is off
	 * the window is the whole row set, the page count stays 0 and page index 1 is reported.
	 */
	@SdkInternal
	public EntryData getEntryData() {
		AbstractGrid.GridState entryState = getEntryState();
		entryState.setMaxPageSize(5000);
		int startIndex = 0;
		int endIndex = 0;
		int rowCount = this.getRowCount();
		int pageCount = 0;
		Boolean needPaged = isNeedPaged();
		if (needPaged) { // 是否需要分页

			pageCount = rowCount / entryState.getPageRows().intValue() + (rowCount % entryState.getPageRows().intValue() > 0 ? 1 : 0);
			// With paging forced by the split-page switch the row count can be 0, which would give
			// 0 pages, so at least one page is kept.
			if (pageCount == 0) {
				pageCount = 1;
			}
			if (entryState.getCurrentPageIndex().intValue() < 1) {
				entryState.setCurrentPageIndex(1); // 小于1，设置为第一页
			} else if (entryState.getCurrentPageIndex().intValue() > pageCount) {
				entryState.setCurrentPageIndex(pageCount); // 大于总页数，设置为最后一页
			}
			startIndex = (entryState.getCurrentPageIndex().intValue() - 1) * entryState.getPageRows().intValue();
			endIndex = Math.min(startIndex + getPageRow(), rowCount);// 如果分页后的数据量比下一页短
		}
		// 单页
		else {
			endIndex = rowCount;
		}
		return getEntryData(rowCount, startIndex, endIndex, pageCount, entryState.getPageRows().intValue(),
				(needPaged.booleanValue() ? entryState.getCurrentPageIndex().intValue() : 1), needPaged);
	}

	/**
	 * Builds the client data map for rows startIndex to endIndex; the format maps come from the
	 * provider used to build the rows unless a listener asked for the rows to be rebuilt, in which
	 * case they are recomputed.
	 */
	@SdkInternal
	public EntryData getEntryData(int rowCount, int startIndex, int endIndex, int pageCount, int pageRows,
								  int currPageIndex, Boolean needPaged) {

		java.util.List<RowDataEntity> objs = new ArrayList<>(10);// 组装原值
		java.util.List<Object> rows = new ArrayList<>(10);
		DynamicObject[] dataEntitys = getEntryDataEntities(startIndex, endIndex);
		NumberFormatProvider formatProvider = null;
		if (dataEntitys != null && dataEntitys.length > 0) {
			IDataEntityType entityType = dataEntitys[0].getDataEntityType();
			boolean filterAndSortModel = getModel().isFilterAndSortModel(entryKey);
			// Each row keeps the model row index it must report: in filter-and-sort mode that is
			// seq - 1, so a row with seq 57 gets 56; otherwise it is the page offset plus the
			// start, so the first row of a page starting at 200 gets 200.
			for (int rowIndex = 0; rowIndex < endIndex - startIndex && rowIndex < dataEntitys.length; rowIndex++) {
				DynamicObject dataEntity = dataEntitys[rowIndex];
				if(filterAndSortModel){
					objs.add(new RowDataEntity(dataEntity.getInt(KEY_ENTRY_SEQ)-1, dataEntitys[rowIndex]));
				}else {
					objs.add(new RowDataEntity(rowIndex + startIndex, dataEntitys[rowIndex]));
				}
			}

			// Entry rules are raised as an Initialized event over the page rows only when rules
			// are configured, before values are formatted so their effects show in the page.
			if (ruleCount > 0) {
				RuleContainer<FormRuleExecuteContext> ruleContainer = view.getService(RuleContainer.class);
				ruleContainer.raise(new RaiseEventSource(RaiseEventType.Initialized, objs, entityType),
						new FormRuleExecuteContext(view));
			}
			formatProvider = getNumberFormatProvider(dataEntitys, startIndex);
			rows = loadRows(entityType, objs, formatProvider);
		}

		Map<String, Object> data = new HashMap<>();
		data.put("rowcount", rowCount);
		data.put("rows", rows);
		data.put("pagerows", pageRows);
		data.put("pageindex", currPageIndex);
		data.put("isSplitPage", needPaged);
		data.put("phide", !needPaged);
		data.put("pagecount", pageCount);
		data.put("datacount", rowCount);
		data.put("dataindex", getDataIndex());
		EntryInfo entryInfo = getModel().getEntryPageInfo(entryKey);
		 // The data map is handed to the page helper together with the model's entry page info
		 // before listeners see it.
		 new EntryGridPageHelper().ensureEntryData(data, entryInfo);

		 // Listeners see the row list and the data map; if one sets reloadRows, the rows are
		 // rebuilt from the possibly changed row list with the same format provider, or replaced
		 // by an empty list when no rows remain.
		 EntryGridBindDataEvent e = new EntryGridBindDataEvent(this,objs, data, startIndex);
		 fireBindEntryGridDataEvent(e);
		 if(e.isReloadRows()) {
			 data.put("rows",objs.size()> 0?loadRows(objs.get(0).getDataEntity().getDataEntityType(), objs, formatProvider):new ArrayList<>(0));
		 }

		// 子单据体行号
		IDataEntityProperty property = getModel().getProperty(getEntryKey());
		// For a sub-entry grid the client also needs the parent entry's current row, sent under
		// the pr key.
		if (property instanceof SubEntryProp) {
			data.put("pr", getModel().getEntryCurrentRowIndex(property.getParent().getName()));
		}

		Map<String, Object> fmtInfo;
		// The provider's maps are reused only when rows were not rebuilt; otherwise a fresh
		// provider is built over the fetched entities.
		if (formatProvider != null && !e.isReloadRows()) {
			fmtInfo = new HashMap<String, Object>(6);
			fmtInfo.put(COLFMT, formatProvider.getColfmt());
			fmtInfo.put(CURRENCYFMT, formatProvider.getCurrencyfmt());
			fmtInfo.put(UNITFMT, formatProvider.getUnitfmt());
			fmtInfo.put("timezonefmt", formatProvider.getTimeZoneFmt());
		} else {
			fmtInfo = getFmtInfo(dataEntitys, startIndex);
		}
		return new EntryData(getEntryKey(), startIndex, endIndex, (Integer)data.get("pagecount"), dataEntitys ,data, fmtInfo);
	}

	/**
	 * 组装分录行的绑定数据，组装前预加载弹性域字段值
	 * */
	private java.util.List<Object> loadRows(IDataEntityType entityType, java.util.List<RowDataEntity> objs, NumberFormatProvider formatProvider) {
		// preLoadFlexValue empties the list it gets, so it receives a copy. The format provider is
		// parked in a model context variable keyed by this grid so getRowBindValue can read
		// per-row formats, and it is removed once all rows are built.
		java.util.List<RowDataEntity> objects = new ArrayList<>(objs);
		FlexValueFormatter flexValueFormatter = preLoadFlexValue(objects);
		java.util.List<Object> rows = new ArrayList<>(10);
		String fmtProviderKey = String.format("MVC_ENTRYGRIDFMTPROVIDER_%s", this.getKey());
		getModel().putContextVariable(fmtProviderKey, formatProvider);
		for (RowDataEntity obj : objs) {
			BindingContext bindCtx = new BindingContext(entityType, obj.getDataEntity(), obj.getRowIndex(), bctx, flexValueFormatter);
			rows.add(getRowBindValue(bindCtx));
		}
		getModel().removeContextVariable(fmtProviderKey);
		return rows;
	}

	/** 弹性域预加载时的分批数据 */
	private DynamicObjectCollection dataEntities=new DynamicObjectCollection();
	private ArrayList<RowDataEntity> data = new ArrayList<>();

	/**
	 * 将弹性域字段值预加载到缓存，减少查询次数
	 * 1.按照10000条来进行分割
	 * 2.分次数来对数据进行查询
	 * 3.将查询到的数据放到缓存中
	 * 4.将加载过的数据清除
	 * */
	private FlexValueFormatter preLoadFlexValue(java.util.List<RowDataEntity> objects){
		// Collects the distinct flex properties of this grid's flex fields and preloads their
		// values into the formatter cache in batches of 10000 rows. Each batch takes the first
		// rows of the shrinking list and then removes them, so 25000 rows run as batches of 10000,
		// 10000 and 5000. The formatter is returned even when there are no flex fields.
		java.util.List<FlexProp> flexProps = new ArrayList<>(10);
		FlexValueFormatter flexValueFormatter=new FlexValueFormatter();
		for (Control ctl : getControls()) {
			if(ctl instanceof FlexEdit){
				if(!flexProps.contains(((FlexEdit) ctl).getProperty())){
					flexProps.add((FlexProp) ((FlexEdit) ctl).getProperty());
				}
			}
		}
		if(!CollectionUtils.isEmpty(flexProps)){
			int count = 10000;
			int size = objects.size();
			int total=(size/10000);
			if(size%10000!=0){
				total++;
			}
			for (int i = 0; i < total; i++) {
				// The last batch takes the remainder; for 25000 rows that is 25000 - 2 * 10000 =
				// 5000.
				if(i==total-1 ){
					count=size-(total-1)*10000;
				}
				for (int j = 0; j < count; j++) {
					data.add(objects.get(j));
					dataEntities.add(objects.get(j).getDataEntity());
				}
				if(!CollectionUtils.isEmpty(dataEntities)){
					flexValueFormatter.preLoadFlexValueToCache(flexProps,dataEntities);
				}

				//去除已经加载过的数据
				objects.removeAll(data);
				data.clear();
				dataEntities.removeAll(dataEntities);
			}
		}
		return flexValueFormatter;
	}

	/**
	 * Counts rows after any model-side filter; a grid with no entry key cannot count and throws a
	 * business exception instead.
	 */
	protected int getRowCount() {
		IDataModel model = view.getService(IDataModel.class);
		if(this.getEntryKey()==null) {
			throw new KDBizException(BosErrorCode.bOS,
					ResManager.loadKDString("移动表单中配置的单据体未关联单据体。", "EntryGrid_0", BOS_FORM_METADATA, new Object[0]));
		}
		return model.getFilterEntryRowCount(this.getEntryKey());
	}

	/** 合计计算时，是否不经过滤直接拉取分录行 */
	private boolean loadAllEntryRowsInFilter = false;
	/**
	 * Format keys already pushed by setFmtInfo and setRowFmtInfo; a key is added on first use, so
	 * each format is sent at most once for the life of this grid object.
	 */
	private Set<String> fmtinfoSet;

	/**
	 * Returns model rows between the two indexes, unfiltered while totals are being computed and
	 * filtered otherwise.
	 */
	protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
		IDataModel model = view.getService(IDataModel.class);
		// 合计计算时，不经过滤直接拉取分录行
		if (loadAllEntryRowsInFilter) {
			return model.getEntryEntity(getEntryKey(), startIndex, endIndex);
		} else {
			return model.getFilterEntryRows(getEntryKey(), startIndex, endIndex);
		}
	}

	@SdkInternal
	public void summary() {
		summary(false);
	}

	/**
	 * Queues every decimal column with a summary for lazy recomputation. When called for a changed
	 * row while a client-side filter is active the column is skipped, because the client then sums
	 * the filtered rows itself. If any column has a summary, the whole total cache is emptied so
	 * the queued columns are recomputed from scratch.
	 */
	@SdkInternal
	public void summary(boolean isChangedRow) {
		for (Control control : getFieldEdits()) {
			// 金额、数量、价格
			if (control instanceof DecimalEdit) {
				if(isChangedRow) {
					// 客户端过滤不重新计算合计，合计在客户端通过行号进行过滤计算
					if(isClientEntryFilterChanged()) {
						continue;
					}
				}
				setAmountTotalFloatButtomData(control.getKey());
			}
		}
		if (existSummaryField()) { // 是否存在合计回填字段
			clearAllSummaryCache();
		}
	}

	/**
	 * True when at least one decimal column of this grid has a summary type or a summary target
	 * field.
	 */
	private boolean existSummaryField() {
		for (Control control : getFieldEdits()) {
			if (control instanceof DecimalEdit) {
				if (!getSummaryInfo(control.getKey()).isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Columns without summary info are ignored; the rest join the lazy queue and the grid is
	 * registered with the client proxy's lazy summary list.
	 */
	public void setAmountTotalFloatButtomData(String amountKey) {
		if (!getSummaryInfo(amountKey).isEmpty()) {
			addLazySummaryCtl(amountKey);
			IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
			proxy.addLazySummaryGrid(getKey());
		}
	}

	/**
	 * Returns an empty map when the control is not a decimal field or belongs to another entry.
	 * Otherwise setFloatBottom holds the summary type as text when it is sum, max, min, average or
	 * count, and summaryField holds the target field key when a sum-type summary target is set and
	 * the model has that property.
	 */
	private Map<String, String> getSummaryInfo(String amountKey) {
		Map<String, String> summaryMap = new HashMap<>();

		Control control = getView().getControl(amountKey);
		if (!(control instanceof DecimalEdit)) {
			return summaryMap;
		}

		DecimalEdit decimalEdit = (DecimalEdit) control;

		if (!entryKey.equals(((DecimalEdit) control).getEntryKey()))
			return summaryMap;

		if (decimalEdit.getSummary() == SummaryType.SUM.getValue()
				|| decimalEdit.getSummary() == SummaryType.MAX.getValue()
				|| decimalEdit.getSummary() == SummaryType.MIN.getValue()
				|| decimalEdit.getSummary() == SummaryType.AVG.getValue()
				|| decimalEdit.getSummary() == SummaryType.COUNT.getValue()) {
			summaryMap.put(SET_FLOAT_BOTTOM, String.valueOf(decimalEdit.getSummary()));
		}

		// 合计汇总赋值字段，只支持合计汇总金额字段下指向与金额求和类型一致的金额字段
		if (decimalEdit.getProperty() != null && decimalEdit.getProperty() instanceof DecimalProp) {
			SummaryToField summaryToField = ((DecimalProp) decimalEdit.getProperty()).getSummaryToField();
			if (summaryToField != null && summaryToField.getSumType() == SummaryType.SUM.getValue() && StringUtils.isNotBlank(summaryToField.getFieldKey())) {
				String fieldKey = summaryToField.getFieldKey();
				if (StringUtils.isNotBlank(fieldKey) && getModel().getProperty(fieldKey) != null) {
					summaryMap.put(SUMMARY_FIELD, fieldKey);
				}
			}
		}

		return summaryMap;
	}

	/**
	 * Reads the cached totals from the page cache; values come back from JSON as whatever number
	 * type the parser chose and are converted to BigDecimal, while null values stay null. No cache
	 * entry gives an empty map.
	 */
	private Map<String, BigDecimal> getTotalCache() {
		String gridSummary = getView().getPageCache().get(getGridSummaryKey());
		Map<String, BigDecimal> gridSummaryMap = new HashMap<>();
		if (gridSummary != null) {
			gridSummaryMap = SerializationUtils.fromJsonString(gridSummary, Map.class);
			for (Map.Entry<String, BigDecimal> keyValue : gridSummaryMap.entrySet()) {
				boolean isBigDecimal = keyValue.getValue() instanceof BigDecimal;
				if (!isBigDecimal && keyValue.getValue() != null) {
					keyValue.setValue(toBigDecimal(keyValue.getValue()));
				}
			}
		}
		return gridSummaryMap;
	}

	/**
	 * Null and empty strings count as zero. Float and Double go through their decimal string form,
	 * so the double 0.1 becomes 0.1 and not its long binary expansion; other numbers go through
	 * doubleValue, and any other object is parsed from its text, which throws for non-numeric
	 * text.
	 */
	private BigDecimal toBigDecimal(Object o) {
		if (o == null)
			return BigDecimal.ZERO;
		if (o instanceof String && StringUtils.isEmpty(o.toString())) {
			return BigDecimal.ZERO;
		}
		if (o instanceof BigDecimal) {
			return (BigDecimal) o;
		}
		if (o instanceof Number) {
			if (o instanceof Float) {
				return new BigDecimal(Float.toString(((Float) o).floatValue()));
			} else if (o instanceof Double) {
				return new BigDecimal(Double.toString(((Double) o).doubleValue()));
			} else {
				return BigDecimal.valueOf(((Number) o).doubleValue());
			}
		}
		return new BigDecimal(o.toString());
	}

	@SdkInternal
	protected boolean isCalcAllSummary = false;  //是否从头开始计算合计。否则，进行增量计算。

	/**
	 * Sends totals for every queued column. Columns with a cached value are sent straight away;
	 * the others are computed together in one calculateSum pass. If that pass gives up, their
	 * values are sent as null. New values are cached under the column key and its .buttom key
	 * unless isCalcAllSummary is set, and the queue is emptied at the end.
	 */
	@SdkInternal
	public void postLazySummaryAction() {
		Set<String> ctlKeys = lazySummaryFields;
		if (ctlKeys.isEmpty()) {
			return;
		}
		Map<String, BigDecimal> gridSummaryMap = new HashMap<String, BigDecimal>(); // 合计数值缓存
		if (!isCalcAllSummary) {
			gridSummaryMap = getTotalCache(); // 合计金额从头计算则不取缓存
		}

		Set<EntrySummary> gridSummarySet = new HashSet<>(16);
		for (String amountKey : ctlKeys) {
			Control control = getView().getControl(amountKey);
			if (!(control instanceof DecimalEdit))
				continue;
			String controlPropName = ((DecimalEdit) control).getControlPropName();
			Map<String, String> summaryInfo = getSummaryInfo(amountKey);
			EntrySummary entrySummary = new EntrySummary();
			entrySummary.setSummary(summaryInfo.get(SET_FLOAT_BOTTOM) == null ? SummaryType.NOT.getValue()
					: Integer.parseInt(summaryInfo.get(SET_FLOAT_BOTTOM)));
			entrySummary.setKey(amountKey);
			entrySummary.setAmountFieldKey(((DecimalEdit) control).getFieldKey());
			entrySummary.setCurrencyKey(controlPropName);

			// The currency object used to format amounts is read from the model only when the
			// entry has rows.
			if (StringUtils.isNotBlank(controlPropName) && getModel().getEntryRowCount(entryKey) > 0) {
				entrySummary.setControlDynObj((DynamicObject) getModel().getValue(controlPropName));
			}
			if (gridSummaryMap.containsKey(amountKey)) { // 缓存值，直接调用前端
				entrySummary.setSumValue(gridSummaryMap.get(amountKey));
				entrySummary.setFloatButtomSumValue(gridSummaryMap.get(getButtomSummaryKey(amountKey)));
				callClientAction(amountKey, entrySummary);
			} else { // 需要重新计算普通合计
				gridSummarySet.add(entrySummary);
			}
		}
		// 计算合计数值
		boolean isSumCalculated = calculateSum(gridSummarySet); // 是否算出数值合计值，否则放弃：不同币别的合并数值统计
		for (EntrySummary entrySummary : gridSummarySet) {
			// 放弃本次计算的数值
			if (!isSumCalculated) {
				entrySummary.setFloatButtomSumValue(null);
				entrySummary.setSumValue(null);
			}
			String amountKey = entrySummary.getKey();
			callClientAction(amountKey, entrySummary);
			// Only computed sums are cached, so a column whose calculation was abandoned is
			// computed again next time.
			if (!isCalcAllSummary && entrySummary.getSumValue() != null) {
				gridSummaryMap.put(amountKey, entrySummary.getSumValue());
				gridSummaryMap.put(getButtomSummaryKey(amountKey), entrySummary.getFloatButtomSumValue());
			}
		}
		if (!isCalcAllSummary) {
			getView().getPageCache().put(getGridSummaryKey(), SerializationUtils.toJsonString(gridSummaryMap));
		}
		clearLazySummaryCtl();
	}

	/**
	 * 金额变化后更新合计
	 * 
	 * @param fieldKey
	 * @param oldValue
	 * @param newValue
	 */
	@SdkInternal
	@Deprecated
	public void onAmountChange(String fieldKey, BigDecimal oldValue, BigDecimal newValue) {
		// Wraps one old and new pair into a batch of one.
		java.util.List<Tuple<BigDecimal, BigDecimal>> valueList = new ArrayList<>(1);
		valueList.add(new Tuple<>(oldValue, newValue));
		onBatchAmountChange(fieldKey, valueList);
	}

	/**
	 * Updates a cached total by the difference of each changed value instead of summing all rows
	 * again. For example a cached sum of 100 with a change from 20 to 35 becomes 115. The column
	 * is first queued, so when any step returns early the next postLazySummaryAction recomputes
	 * it; on success the new values are sent, cached and the column is taken off the queue.
	 */
	@SdkInternal
	public void onBatchAmountChange(String fieldKey, java.util.List<Tuple<BigDecimal, BigDecimal>> valueList) {
		DecimalEdit edit = (DecimalEdit) getView().getControl(fieldKey);
		// 是否勾选了合计
		if (getSummaryInfo(fieldKey).isEmpty())
			return;
		// 从头开始计算合计
		if (isCalcAllSummary) {
			setAmountTotalFloatButtomData(fieldKey);
			return;
		}
		DynamicObject currency = null;
		// Amount fields without a currency field, or with an empty currency value, drop their
		// cache entry so they are always recomputed in full.
		if (edit instanceof AmountEdit) {
			if (StringUtils.isBlank(edit.getControlPropName())) {
				// 如果是金额且元素下拉框信息不存在，则不使用缓存。仅在金额合计下使用
				clearSummaryCache(fieldKey);
			} else {
				currency = (DynamicObject) getModel().getValue(edit.getControlPropName());
				if (currency == null) {
					// 如果是金额且币别值不存在，则不使用缓存。仅在金额合计下使用
					clearSummaryCache(fieldKey);
				}
			}
		}
		setAmountTotalFloatButtomData(fieldKey);
		// 获取合计缓存并判断缓存中是否有金额合计
		Map<String, BigDecimal> map = getTotalCache();
		// Without a cached value for this column there is nothing to adjust; the queued column is
		// computed in full later.
		if (CollectionUtils.isEmpty(map) || !map.containsKey(fieldKey)) {
			return;
		}
		Map<String, String> summaryInfo = getSummaryInfo(fieldKey);
		int summaryType = summaryInfo.get(SET_FLOAT_BOTTOM) == null ? SummaryType.NOT.getValue()
				: Integer.parseInt(summaryInfo.get(SET_FLOAT_BOTTOM));
		BigDecimal sumValue = map.get(fieldKey) == null ? BigDecimal.ZERO : map.get(fieldKey);
		BigDecimal buttomSumValue = map.get(getButtomSummaryKey(fieldKey)) == null ? BigDecimal.ZERO
				: map.get(getButtomSummaryKey(fieldKey));
		for (Tuple<BigDecimal, BigDecimal> value : valueList) {
			BigDecimal oldValue = (value.item1 == null ? BigDecimal.ZERO : value.item1);
			BigDecimal newValue = (value.item2 == null ? BigDecimal.ZERO : value.item2);
			// Unchanged values leave both totals as they are.
			if (oldValue.compareTo(newValue) == 0) {
				continue;
			}
			// 重新计算合计值
			sumValue = sumValue.add(newValue).subtract(oldValue);
			// No bottom value is kept when the column has no summary type or no cached bottom
			// value.
			if (summaryType == SummaryType.NOT.getValue() || map.get(getButtomSummaryKey(fieldKey)) == null) {
				buttomSumValue = null;
			} else {
				buttomSumValue = getButtomSumValue(buttomSumValue, oldValue, newValue, summaryType);
				// A null result means max or min can no longer be derived from the change alone,
				// so the cache entry is dropped and the column stays queued for a full
				// recomputation.
				if (buttomSumValue == null) {
					// 普通合计的最大、最小值需要从头计算
					clearSummaryCache(fieldKey);
					return;
				}
			}
		}
		EntrySummary entrySummary = new EntrySummary();
		entrySummary.setSummary(summaryType);
		entrySummary.setControlDynObj(currency);
		entrySummary.setSumValue(sumValue);
		entrySummary.setFloatButtomSumValue(buttomSumValue);
		map.put(fieldKey, sumValue);
		map.put(getButtomSummaryKey(fieldKey), buttomSumValue);
		callClientAction(fieldKey, entrySummary);
		removeLazySummaryCtl(fieldKey);
		getView().getPageCache().put(getGridSummaryKey(), SerializationUtils.toJsonString(map));

	}

	/**
	 * 增量计算浮动合计值，返回null表示需要从头计算
	 */
	private BigDecimal getButtomSumValue(BigDecimal buttomSumValue, BigDecimal oldValue, BigDecimal newValue,
			int summaryType) {
		// Returns the new bottom value or null when a full recomputation is needed; the case
		// labels are the summary type codes noted beside them. Sum and average keep a running
		// total, since the average is divided only when formatted. For max, a current max of 50
		// and a new value of 60 gives 60, while lowering the row that held the max, or any other
		// change that does not reach the max, gives null; min mirrors this. Count returns the
		// current filtered row count.
		switch (summaryType) {
		case 1: // 求和
		case 4: // 算数平均值
			return buttomSumValue.add(newValue).subtract(oldValue);
		case 2: // 最大值
			if (buttomSumValue.compareTo(newValue) <= 0) {
				return newValue;
			}
			if (buttomSumValue.compareTo(oldValue) == 0) {
				// 最大值需要从头计算
				return null;
			}
			break;
		case 3: // 最小值
			if (buttomSumValue.compareTo(newValue) >= 0) {
				return newValue;
			}
			if (buttomSumValue.compareTo(oldValue) == 0) {
				// 最小值需要从头计算
				return null;
			}
			break;
		case 5:// 计数
			return new BigDecimal(getRowCount());
		default:
			break;
		}
		return null;
	}

	/**
	 * Removes one column and its .buttom entry from the cached totals; when there is no cache
	 * entry nothing is written.
	 */
	@SdkInternal
	public void clearSummaryCache(String fieldKey) {
		String gridSummary = getView().getPageCache().get(getGridSummaryKey());
		if (gridSummary != null) {
			Map<String, BigDecimal> map = SerializationUtils.fromJsonString(gridSummary, Map.class);
			map.remove(fieldKey);
			map.remove(getButtomSummaryKey(fieldKey));
			getView().getPageCache().put(getGridSummaryKey(), SerializationUtils.toJsonString(map));
		}
	}

	/**
	 * Page-cache key of this grid's totals, and the suffix that keeps each column's bottom value
	 * next to its sum, for example amount and amount.buttom.
	 */
	protected String getGridSummaryKey() {
		return getKey() + ".gridsummary";
	}

	protected String getButtomSummaryKey(String summaryKey) {
		return summaryKey + ".buttom";
	}

	/**
	 * Writes an empty JSON map instead of removing the entry, so getTotalCache afterwards returns
	 * an empty map.
	 */
	private void clearAllSummaryCache() {
		Map<String, BigDecimal> map=new HashMap<>();
		getView().getPageCache().put(getGridSummaryKey(), SerializationUtils.toJsonString(map));
	}

	/**
	 * Sums the given columns over the entry rows and returns false when totals are not computed at
	 * all. Rows are fetched in batches of the model's page size from the unfiltered rows; with a
	 * client filter only rows whose index is in the filter list count. Each counted row adds to
	 * the plain sum and feeds the bottom value by summary type, and amount columns whose rows
	 * carry no currency or more than one currency keep no bottom value.
	 */
	private Boolean calculateSum(Set<EntrySummary> entrySummarys) {
		Set<String> giveUpSummarySet = new HashSet<>();// 不需要累加合计的单据体字段key值

		int count = getModel().getEntryRowCount(getEntryKey()); // 不含过滤后的总行数
		// 大分录不支持合计
		if (exceedEntryRowCount()) {
			return Boolean.FALSE;
		}
		DynamicObject[] entryDatas= new DynamicObject[0];
		GridState entryState = getEntryState();
		int startIndex = 0;

		// sumWithFilter = true时，合计区域显示过滤后的合计值；sumWithFilter =
		// false时，合计区域显示总合计值
		// 分录显示全部数据时，合计全部数据；分录分页显示时，过滤模式下只针对页面数据计算
		if (!isServerFilterModle() && isSumWithFilter() && isNeedPaged()) { // 分页情况
			// 客户端仅合计页面合计
			startIndex = (entryState.getCurrentPageIndex().intValue() - 1) * entryState.getPageRows().intValue();
			int endIndex = Math.min(startIndex + getPageRow(), getRowCount());
			// endIndex在startIndex之前的处理。dataIndex由大到小排序时，例如：第一页，startIndex=0，endIndex=-10。
			endIndex = Math.max(startIndex, endIndex);
			entryDatas = getEntryDataEntities(startIndex, endIndex);
			count = entryDatas.length;
		}
		// 获取过滤列表
		loadAllEntryRowsInFilter = true;
		java.util.List<Integer> filterRkList = getFilterRkList();

		Map<String, Set<String>> currencyMap = new HashMap<>(16);// 不同币别同时合计，进行放弃
		Map<String, Object> entryFilter = getEntryState().getEntryFilter();
		int pageSize = getModel().getEntryPageSize();
		int start = 0;
		// The counter i walks all rows while start walks the current batch. For example 2500 rows
		// with a page size of 1000 load rows 0 to 1000, 1000 to 2000 and 2000 to 2500; in the
		// paged case above the preloaded page covers every row and no further batch is loaded.
		for (int i = 0; i < count; i++, start++) {
			if (start >= entryDatas.length) {
				// A failed or empty fetch abandons the totals and clears the unfiltered-read flag
				// first, so later reads are filtered again.
				try {
					entryDatas = getEntryDataEntities(i, i + Math.min(pageSize, count - i));
				} catch (Exception ex) {
					log.info("合计计算，获取分录数不正常" + ex.getMessage());
					loadAllEntryRowsInFilter = false;
					return Boolean.FALSE;
				}
				// 容错：取不到分录数据时放弃合计
				if (entryDatas.length == 0) {
					loadAllEntryRowsInFilter = false;
					return Boolean.FALSE;
				}
				start = 0;
			}
			// 客户端分录过滤合计
			if (!isServerFilterModle() && isClientEntryFilterChanged()) {
				Integer rowIndex = 0;
				if(this instanceof SubEntryGrid) {
					rowIndex = ((Integer)entryDatas[start].get(KEY_ENTRY_SEQ)) - 1;
				}else {
					rowIndex = ((Integer)entryDatas[start].get(KEY_ENTRY_SEQ)) - 1 + startIndex;
				}
				// rk不包含rowIndex，过滤合计
				if (!((java.util.List<Integer>) entryFilter.get("filterRowIndexs")).contains(rowIndex)) {
					continue;
				}
			}
			BigDecimal value;
			for (EntrySummary entrySummary : entrySummarys) {
				value = toBigDecimal(entryDatas[start].get(entrySummary.getAmountFieldKey()));
				value = value == null ? BigDecimal.ZERO : value;
				// 金额字段进行多币别同时合计判断
				Control control = getView().getControl(entrySummary.getAmountFieldKey());
				// Only amount columns whose currency field is on this entry are checked. A row
				// counted for the bottom value with no currency number, or a second distinct
				// currency number, marks the column, because max and min across currencies mean
				// nothing; the plain sum is still accumulated.
				if (control instanceof AmountEdit) {
					if (getModel().getDataEntityType().getAllEntities().get(getEntryKey())
							.getProperty(entrySummary.getCurrencyKey()) != null) {
						// 计算最大、最小值需要缓存，则需要判断几种过滤模式
						// (like, equal, greater, less)
						if (isCountFloatButtomSumValue(i, filterRkList)) {
							DynamicObject curDynamicObj = (DynamicObject) entryDatas[start].get(entrySummary.getCurrencyKey());
							if (curDynamicObj == null || curDynamicObj.get(NUMBER) == null) {// 币别字段存在其值为空
								giveUpSummarySet.add(entrySummary.getAmountFieldKey());
							} else {
								Set<String> currency = currencyMap.get(entrySummary.getAmountFieldKey());

								if (currency == null) {
									currency = new HashSet<>(16);
								}
								currency.add(curDynamicObj.get(NUMBER).toString());
								currencyMap.put(entrySummary.getAmountFieldKey(), currency);
								if (currency.size() > 1) {
									giveUpSummarySet.add(entrySummary.getAmountFieldKey());
								}
							}
						}

					}
				}

				// 金额合计计算
				if (entrySummary.getSumValue() == null) {
					entrySummary.setSumValue(value);
				} else {
					entrySummary.setSumValue(entrySummary.getSumValue().add(value));
				}
				calculateFloatButtomSumValue(filterRkList, i, entrySummary, value);
			}

			for (EntrySummary entrySummary : entrySummarys) {
				// 不同币别原值合计，对最大、最小进行放弃
				if (giveUpSummarySet.contains(entrySummary.getAmountFieldKey())) {
					entrySummary.setFloatButtomSumValue(null);
				}
			}
		}
		loadAllEntryRowsInFilter = false;
		return Boolean.TRUE;
	}

	/**
	 * 按合计方式累加计算浮动合计值
	 */
	private void calculateFloatButtomSumValue(java.util.List<Integer> filterRkList, int i, EntrySummary entrySummary, BigDecimal value) {
		// Rows outside the filtered row keys in filter-and-sort mode are not counted. Columns
		// without a summary type get no bottom value, the first counted row seeds it, and later
		// rows add to it for sum and average or replace it when larger for max and smaller for
		// min.
		if (isCountFloatButtomSumValue(i, filterRkList)) {// 计算最大、最小值需要缓存，则需要判断几种过滤模式(like, equals, greater,
			// less)
			if (entrySummary.getSummary() == SummaryType.NOT.getValue()) {
				return;
			}
			if (entrySummary.getFloatButtomSumValue() == null) {
				entrySummary.setFloatButtomSumValue(value);
				return;
			}
			// 按照合计方式进行累加计算
			switch (entrySummary.getSummary()) {
			case 1:// 求和
			case 4:// 算数平均值
				entrySummary.setFloatButtomSumValue(entrySummary.getFloatButtomSumValue().add(value));
				break;
			case 2:// 最大值
				if (entrySummary.getFloatButtomSumValue().compareTo(value) < 0) {
					entrySummary.setFloatButtomSumValue(value);
				}
				break;
			case 3:// 最小值
				if (entrySummary.getFloatButtomSumValue().compareTo(value) > 0) {
					entrySummary.setFloatButtomSumValue(value);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * In filter-and-sort mode a row counts only when its index is among the filtered row keys; a
	 * null list counts nothing. Otherwise every row counts.
	 */
	private boolean isCountFloatButtomSumValue(int rowIndex, java.util.List<Integer> filterRkList) {
		if (getModel().isFilterAndSortModel(entryKey)) {
			if (filterRkList != null && filterRkList.contains(rowIndex)) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * Returns true when the entry has no rows, or when it has more rows than the model's entry
	 * page size and the data entity is loaded in batches. For example with a page size of 1000,
	 * 1500 rows loaded in batches give true, while 1500 rows loaded at once give false.
	 */
	private boolean exceedEntryRowCount() {
		int count = getModel().getEntryRowCount(entryKey); // 不含过滤后的总行数
		// 大分录且分批时不支持合计
		if (count > 0
				&& (count <= getModel().getEntryPageSize() || !getModel().getDataEntity().getDataEntityState().isSplitPage())) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * Column positions in the row arrays sent to the client, built once on first use.
	 */
	@SdkInternal
	protected Map<String, Integer> dataIndex;

	/**
	 * Positions 0 to 3 are rk, seq, id and pid, then one position per non-flat field and per
	 * operation column in getControls order, then l, s, vi and cprop. For example two fields A and
	 * B give A 4, B 5, l 6, s 7, vi 8 and cprop 9. The map is cached, so controls added later get
	 * no position.
	 */
	@KSMethod
	public Map<String, Integer> getDataIndex() {
		if (dataIndex == null) {
			dataIndex = new HashMap<>();
			dataIndex.put("rk", 0);
			dataIndex.put("seq", 1);
			dataIndex.put("id", 2);
			dataIndex.put("pid", 3);
			int i = 4;
			for (Control ctl : getControls()) {
				if (ctl instanceof FieldEdit) {
					FieldEdit edit = (FieldEdit) ctl;
					if(edit.isFlatField()) {
						continue;
					}
					dataIndex.put(edit.getKey(), i);
					i++;
				} else if (ctl instanceof OperationColumn) {
					dataIndex.put(ctl.getKey(), i);
					i++;
				}
			}
			dataIndex.put("l", i);
			dataIndex.put("s", i + 1);
			dataIndex.put("vi", i + 2);
			dataIndex.put("cprop", i + 3);

		}
		return dataIndex;
	}

	/**
	 * Collects field controls depth-first through nested containers in item order; the list is
	 * rebuilt on each call.
	 */
	@KSMethod
	public java.util.List<FieldEdit> getFieldEdits() {
		java.util.List<FieldEdit> fieldEdits = new ArrayList<FieldEdit>();
		addFieldEditToList(fieldEdits, this.getItems());
		return fieldEdits;
	}
	

	private void addFieldEditToList(java.util.List<FieldEdit> fieldEdits, java.util.List<Control> items) {
		for (Control c : items) {
			
			if (c instanceof Container) {
				addFieldEditToList(fieldEdits,  ((Container) c).getItems());
			} else {
				if (c instanceof FieldEdit)
					fieldEdits.add((FieldEdit) c);
			}
		}
	}

	/**
	 * Flattens containers like getFieldEdits, except that an operation column is kept as one
	 * control rather than being opened, since it forms a single client column.
	 */
	@KSMethod
	public java.util.List<Control> getControls() {
		java.util.List<Control> controls = new ArrayList<>();
		addControlsToList(controls, this.getItems());
		return controls;
	}

	private void addControlsToList(java.util.List<Control> controls, java.util.List<Control> items) {
		for (Control c : items) {

			if (c instanceof Container) {
				if(c instanceof OperationColumn) {
					controls.add(c);
				} else {
					addControlsToList(controls, ((Container) c).getItems());
				}
				
			} else {
				if (c instanceof Control)
					controls.add(c);
			}
		}
	}

	/**
	 * Builds one positional row: the row index, the one-based row number, id and pid (with the
	 * group flag added for tree entries), one value per non-flat field and operation column, three
	 * empty maps, and a map of per-row cell properties. Every control first passes through the
	 * package-data listeners, and masking is applied to the value they leave.
	 */
	public java.util.List<Object> getRowBindValue(BindingContext arg) {
		java.util.List<Object> entryRow = new ArrayList<Object>();
		entryRow.add(arg.getRowIndex());
		entryRow.add(arg.getRowIndex() + 1);
		if (arg.getDataEntity() != null && arg.getDataEntity() instanceof DynamicObject
				&& arg.getEntityEntityType() != null && arg.getEntityEntityType() instanceof ITreeEntryType) {
			DynamicObject dataEntity = (DynamicObject) arg.getDataEntity();

			entryRow.add("" + dataEntity.getPkValue());
			entryRow.add("" + dataEntity.get("pid"));
			entryRow.add(dataEntity.get("isGroupNode"));
		} else {
			// id
			entryRow.add(null);
			// pid
			entryRow.add(null);
		}

		java.util.List<String> noLinkKey = new ArrayList<>();
		boolean canSelectRow = true;
		for (Control ctl : getControls()) {
			Object formatVal = null;
			java.util.List<OperationColItem> operationColItems = new ArrayList<>();
			if (ctl instanceof FieldEdit) {
				FieldEdit fldEdit = (FieldEdit) ctl;
				//大文本特殊处理
				if(fldEdit instanceof LargeTextOtherEdit) {
					formatVal = view.getModel().getValue(fldEdit.getFieldKey() + "_tag", arg.getRowIndex());
					if (StringUtils.isBlank(formatVal) && StringUtils.isNotBlank(fldEdit.getBindingValue(arg))) {
						formatVal = fldEdit.getBindingValue(arg);
					}
				}
				else {
					formatVal = fldEdit.getBindingValue(arg);
				}
			} else if (ctl instanceof OperationColumn) {
				// Operation items are copied per row so listeners can change them for one row
				// without touching the column's own items.
				for (OperationColItem operationColItem : ((OperationColumn) ctl).getOperationColItems()) {
					operationColItems.add(new OperationColItem(operationColItem));
				}
				formatVal = operationColItems;
			}
			PackageDataEvent packageDataEvent = new PackageDataEvent(ctl, (DynamicObject) arg.getDataEntity(), formatVal,
					arg.getRowIndex());
			for (Consumer<PackageDataEvent> consumer : packageDataListeners) {
				consumer.accept(packageDataEvent);
			}


			if (ctl instanceof FieldEdit) {
				FieldEdit fldEdit = (FieldEdit) ctl;
				// 脱敏数据
				if (fldEdit.isDesensitizeField()) {
					boolean isDesen = false;
					boolean canShowDetail = false;
					// A masked value is replaced by its masked form unless the strategy is
					// PLAINTEXT, and the field records whether this row is masked and whether it
					// may be revealed.
					if (fldEdit.isDesensitized(arg)) {
						String strategy = PrivacyCenterUtils.getDesensitizeStrategy(fldEdit.getDesenPropByEntry(), "FORM", getModel().getDataEntity());
						// 明文查看则保持原值
						if (!"PLAINTEXT".equals(strategy)) {
							if ("CLICKVIEW".equals(strategy)) {
								canShowDetail = true;
							}
							packageDataEvent.setFormatValue(fldEdit.getDesensitizeValue(packageDataEvent.getFormatValue()));
							isDesen = true;
						}
					}

					fldEdit.setDesensitizedState(arg, isDesen, canShowDetail);
				}
			}

			if (ctl instanceof OperationColumn) {
				entryRow.add(((OperationColumn) ctl).getBindingOperationColItems(operationColItems));
			} else if (ctl instanceof FieldEdit) {
				//平铺字段不再单独构建数据
				if (((FieldEdit) ctl).isFlatField()) {
					continue;
				}
				entryRow.add(packageDataEvent.getFormatValue());
			}
			// No-link keys and row selectability are gathered from every control, flat fields
			// included; one control forbidding selection disables the whole row.
			noLinkKey.addAll(packageDataEvent.getNoLinkKey());
			canSelectRow = canSelectRow && packageDataEvent.isCanSelectRow();
		}

		// 占位
		entryRow.add(new HashMap<>(0));
		entryRow.add(new HashMap<>(0));
		entryRow.add(new HashMap<>(0));

		Map<String, Object> cprop = new HashMap<String, Object>(16);

		//数字类单据体行级精度
		String fmtProviderKey = String.format("MVC_ENTRYGRIDFMTPROVIDER_%s", this.getKey());
		// The provider exists only while loadRows runs; its per-row format map is keyed by the
		// absolute row index, so the row's own formats go under fmtinfo in cprop.
		NumberFormatProvider formatProvider = (NumberFormatProvider)getModel().getContextVariable(fmtProviderKey);
		if(formatProvider != null) {
			Map<String, Map<String, Object>> fmt = null;
  			Map<Integer, Map<String, Map<String, Object>>> rowAllFmtInfo = formatProvider.getRowAllFmtInfo();
  			if (!CollectionUtils.isEmpty(rowAllFmtInfo)) {
  				fmt = rowAllFmtInfo.get(arg.getRowIndex());
	  			if (fmt != null) {
	  				cprop.put(CONSTANT_FMTINFO, fmt);
	  			}
  			}
		}

		if (!noLinkKey.isEmpty()) {
			cprop.put("nolink", noLinkKey);
		}
		
		// The disabled key is present only for rows that cannot be selected.
		if(!canSelectRow) {
			cprop.put("disabled", !canSelectRow);
		}

		boolean hasExRateColumn = false;
		for (Control ctl : getControls()) {
			if (ctl instanceof ExchangeRateEdit) {
				hasExRateColumn = true;
				break;
			}
		}
		// When exchange-rate precision control is on, every exchange-rate column gets its scale
		// for this row under ssc in cprop.
		if (hasExRateColumn && ExRateConfigUtil.isEnableExRatePrecisionControl()) {
			for (Control ctl : getControls()) {
				if (ctl instanceof ExchangeRateEdit) {
					int ssc = ((ExchangeRateProp) ((ExchangeRateEdit) ctl).getProperty()).getEnsureScale(getModel(), arg.getDataEntity());
					Map<String, Object> map = new HashMap<>();
					map.put("ssc", ssc);
					cprop.put(ctl.getKey(), map);
				}
			}
		}

		entryRow.add(cprop);
		return entryRow;
	}
	
	/**
	 * Builds a format provider over the single model row with the row itself as start index, so
	 * the provider's map is keyed by that row and its entry becomes the row's fmtinfo.
	 */
	private Map getRowFmtInfo(int row) {
		Map<String, Object> fmtInfo=new HashMap<>(16);
		Map rowFmt =this.getNumberFormatProvider(new DynamicObject[] { getModel().getEntryRowEntity(entryKey, row) }, row)
				.getRowAllFmtInfo();
		if (!CollectionUtils.isEmpty(rowFmt)) {
			fmtInfo.put(CONSTANT_FMTINFO, rowFmt.get(row));
		}
		return fmtInfo;
	}

	/**
	 * Nesting counter for suspended row selection, kept like stopUpdateCellLevel.
	 */
	private int stopSelectRowLevel = 0;

	public boolean isStopUpdateCell() {
		return stopUpdateCellLevel > 0;
	}

	/**
	 * Each call sends the resulting state to the client, so the client keeps suspending cell
	 * updates until the count is back to zero.
	 */
	public void setStopUpdateCell(boolean isStop) {
		if (isStop) {
			stopUpdateCellLevel++;
		} else {
			stopUpdateCellLevel--;
		}
		IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
		clientViewProxy.stopUpdateGridCell(this.getKey(), isStopUpdateCell());
	}

	@Override
	public boolean isStopSelectRow() {
		return stopSelectRowLevel > 0;
	}

	public void setStopSelectRow(boolean isStop) {
		if (isStop) {
			stopSelectRowLevel++;
		} else {
			stopSelectRowLevel--;
		}
		IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
		clientViewProxy.stopSelectGridRow(this.getKey(), isStopSelectRow());
	}
	
	public void updateColFmt(String fieldKey) {
		IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod(this.getKey(), "updateColFmt", fieldKey);
	}
	
	public void updateCellFmt(String fieldKey, int rowIndex) {
		updateCellFmt(Arrays.asList(fieldKey), rowIndex);
	}
	
	public void updateCellFmt(java.util.List<String> fieldKeys, int rowIndex) {
		Map<Integer,java.util.List<String>> fmt=new HashMap<>();
		fmt.put(rowIndex, fieldKeys);
		updateCellFmt(fmt);
	}
	
	/**
	 * The overloads above end here with a map from row index to the field keys whose cell formats
	 * the client should refresh.
	 */
	public void updateCellFmt(Map<Integer,java.util.List<String>> rowsFmtMapping) {
		IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
		clientViewProxy.updateCellFmt(this.getKey(), rowsFmtMapping);
		
		
	}
	

	/**
	 * Describes to the format provider every non-flat field that needs formatting: decimal fields
	 * with the field that holds their currency or unit, date-time fields with their related
	 * organisation (none for date-only fields), date ranges by their start field, and basedata
	 * property fields that show a reference property. The rows are wrapped in a collection of the
	 * entry's item type, and the start index lets the provider key row formats by absolute row
	 * index.
	 */
	private NumberFormatProvider getNumberFormatProvider(DynamicObject[] dataEntitys,int rowStartIndex) {
		IDataModel model = view.getModel();
		IDataEntityType entryType = ((ICollectionProperty) model.getProperty(getEntryKey())).getItemType();
		java.util.List<FmtField> fmtFields = new ArrayList<FmtField>();
		for (FieldEdit ctl : getFieldEdits()) {
			if(ctl.isFlatField()) {
				continue;
			}
			if (ctl instanceof DecimalEdit) {
				IDataEntityProperty prop = entryType.getProperties().get(ctl.getFieldKey());
				String propName = ((DecimalEdit)ctl).getControlPropName();
				FmtField fmtField = new FmtField(prop, ctl.getKey(), propName);
				fmtFields.add(fmtField);
			} else if (ctl instanceof DateTimeEdit) {
				IDataEntityProperty prop = entryType.getProperties().get(ctl.getFieldKey());
				FmtField fmtField = new FmtField(prop, ctl.getKey(),
						ctl instanceof DateEdit ? null : ((DateTimeProp) prop).getRelateOrg());
				fmtFields.add(fmtField);
			}
			else if (ctl instanceof DateRangeEdit) {
				IDataEntityProperty prop = entryType.getProperties().get(((DateRangeEdit)ctl).getStartDateFieldKey());
				FmtField fmtField = new FmtField(prop, ctl.getKey(),
						null);
				fmtFields.add(fmtField);
			}
			else if (ctl instanceof BasedataPropEdit) {
				IDataEntityProperty prop = entryType.getProperties().get(ctl.getFieldKey());
				String refDisplayProp = ((BasedataPropEdit)ctl).getRefDisplayProp();
				if(StringUtils.isNotBlank(refDisplayProp)) {
					FmtBaseDataPropField fmtField = new FmtBaseDataPropField(prop, ctl.getKey(), refDisplayProp, refDisplayProp);
					((java.util.List) fmtFields).add(fmtField);
				}
			}
		}
		DynamicCollectionProperty entryProp = (DynamicCollectionProperty) getModel().getProperty(getEntryKey());
		java.util.List<DynamicObject> dynamicObjects = Arrays.asList(dataEntitys);
		DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(entryProp.getDynamicCollectionItemPropertyType(), entryProp.getParent(), dynamicObjects);

		NumberFormatInitParam initParam = new NumberFormatInitParam(FmtInfoUtils.applyMaterialPrecision(getModel()));
		initParam.setDataEntity(getModel().getDataEntity());
		initParam.setDataEntitys(dynamicObjectCollection);
		initParam.setFmtFields(fmtFields);
		initParam.setFormatObject(getFormatObjectFromModel());
		initParam.setRowStartIndex(rowStartIndex);
		return new NumberFormatProvider(initParam);
	}

	/**
	 * The user's format is loaded from the current user id on the first call and kept in the model
	 * context for later calls.
	 */
	private FormatObject getFormatObjectFromModel(){
		FormatObject formatObject = (FormatObject) getModel().getContextVariable(ENTRYFORMATOBJECTKEY);
		if (formatObject != null) {
			return formatObject;
		}
		formatObject = FormatFactory.getFormat(RequestContext.get().getCurrUserId());
		getModel().putContextVariable(ENTRYFORMATOBJECTKEY, formatObject);
		return formatObject;
	}

	/**
	 * Builds a fresh provider for the given rows and returns its column, currency, unit and
	 * time-zone format maps.
	 */
	private Map<String, Object> getFmtInfo(DynamicObject[] dataEntitys,int rowStartIndex) {
		NumberFormatProvider numberFormatProvider = getNumberFormatProvider(dataEntitys, rowStartIndex);
		Map<String, Object> numFmtInfo = new HashMap<String, Object>();
		numFmtInfo.put(COLFMT, numberFormatProvider.getColfmt());
		numFmtInfo.put(CURRENCYFMT, numberFormatProvider.getCurrencyfmt());
		numFmtInfo.put(UNITFMT, numberFormatProvider.getUnitfmt());
		numFmtInfo.put("timezonefmt", numberFormatProvider.getTimeZoneFmt());
		return numFmtInfo;
	}

	/**
	 * Returns null until a page has been bound; otherwise returns the sub-map for the key, adding
	 * an empty one to fmtinfo first, so writes go into the map that bindPageData passed to the
	 * client proxy.
	 */
	private Map<String, Object> getFmtInfo(String key) {
		if(fmtinfo==null) {
			return null;
		}
		Map<String, Object> numFmt = (Map<String, Object>) (fmtinfo.get(key));
		if (numFmt == null) {
			numFmt = new HashMap<String, Object>();
			fmtinfo.put(key, numFmt);
		}
		return numFmt;
	}

	@Deprecated
	@SdkInternal
	public void setNumFmtInfo(IDataEntityProperty prop, DynamicObject value) {
		setFmtInfo(prop, value);
	}

	/**
	 * 获取BinderMap中的信息
	 */
	private <T extends Control> java.util.List<T> getChildEdits(String propertyName) {
		// A binder map is read from the form metadata cache only when the form config says it has
		// one. The control keys listed under the lower-case property name plus .child are turned
		// into controls, and keys with no control in the view are skipped; with no map the list is
		// empty.
		BinderMap binderMap = null;
		if (view.getFormShowParameter().getFormConfig().isHasBinderMap())
			binderMap = (BinderMap) FormMetadataCache.getControl(view.getFormShowParameter().getFormId(), "_bindermap_");
		java.util.List<Control> childControls=new ArrayList<>();
		  if(binderMap!=null) {
			  java.util.List<String> childKeys = binderMap.getMap().get(propertyName.toLowerCase() + ".child");
			  if(childKeys!=null) {
				  for(String key : childKeys) {
					  if(view.getControl(key)!=null) {
						  childControls.add(view.getControl(key));
					  }
				  }
			  }
		  }
		
		return (java.util.List<T>) childControls;
	}

	/**
	 * With a negative row index the unit formats of every row on the current page are set as
	 * custom row properties. Otherwise only the given row is refreshed, at its index within the
	 * page: with 50 page rows on page 3, row 120 becomes row 20.
	 */
	@SdkInternal
	public void setUnitRowFmtInfo(MaterielProp materialProp, int rowIndex) {
		boolean isSplitPage = this.isNeedPaged();
		if(rowIndex<0) {
			int startIndex = 0;
			int endIndex = 0;
			int rowCount = this.getRowCount();
			// 需要分页
			if (isSplitPage) {
				startIndex = (getEntryState().getCurrentPageIndex().intValue() - 1)
						* getEntryState().getPageRows().intValue();
				endIndex = Math.min(startIndex + getPageRow(), rowCount);
			}
			// 单页
			else {
				endIndex = rowCount;
			}
			DynamicObject[] dataEntitys = getEntryDataEntities(startIndex, endIndex);
			NumberFormatProvider provider  = getNumberFormatProvider(dataEntitys, startIndex);
			Map<Integer, Map<String, Object>> allRowfmtInfo = provider.getRowFmtInfo();
			for (Map.Entry<Integer, Map<String, Object>> row : allRowfmtInfo.entrySet()) {
				Map<String, Object> rowFmtInfo = new HashMap<>(16);
				Map<String, Object> unitFmt = new HashMap<>(16);
				unitFmt.put(UNITFMT, row.getValue());
				rowFmtInfo.put("fmtinfo", unitFmt);
				setCustomProperties(CONSTANT_FMTINFO, row.getKey(), rowFmtInfo);
			}
			
		}else {
			int relativeIndex = rowIndex;
			if(isSplitPage) {
				 int pageRows = getEntryState().getPageRows();
				 int pageIndex = getEntryState().getCurrentPageIndex();
				relativeIndex = rowIndex - (pageRows * (pageIndex - 1));
			}
			setCustomProperties(CONSTANT_FMTINFO, relativeIndex, getRowFmtInfo(rowIndex));
		}
	}


	/**
	 * Pushes the format a changed unit, material or basedata value implies, choosing the path by
	 * where the property lives: on the header, on another entry such as a sub-entry, or on this
	 * grid's entry. Header and other-entry units give one column format per property name; units
	 * on this entry give per-number unit formats or per-row formats.
	 */
	@SdkInternal
	public void setRowFmtInfo(IDataEntityProperty prop, DynamicObject value, int rowIndex) {
		if (fmtinfoSet == null)
			fmtinfoSet = new HashSet<>(16);
		 // Row formats are addressed by index within the current page; for example with 50 page
		 // rows on page 3, model row 120 is row 20.
		 int relativeIndex = rowIndex;
		if(this.isNeedPaged()) {
			 int pageRows = getEntryState().getPageRows();
			 int pageIndex = getEntryState().getCurrentPageIndex();
			relativeIndex = rowIndex - (pageRows * (pageIndex - 1));
		}
		IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
		// A header unit field formats every row of this grid the same way, so its format is pushed
		// once as a column format, taking the material from the header.
		String fmtkey = prop.getName();
		//判断设置值的属性是否为单据头字段
		if (this.getModel().getDataEntityType().getProperty(fmtkey) != null) {
			//判断是否为单位字段，并获取到物料字段。设置列合并参数
			if (prop instanceof UnitProp) {
				String materielKey = ((UnitProp) prop).getMaterielField();
				DynamicObject materiel = null;
				if(StringUtils.isNotBlank(materielKey)) {
					materiel = ((DynamicObject)
							this.getModel().getValue(materielKey));
				}
				// 取单据体上的某个行单位字段时，单据体上所有行单位统一按取到的单位字段格式显示
				if (fmtinfoSet.add(fmtkey)) {
					Map<String, Object> colfmt = getFmtInfo(COLFMT);
					if (colfmt == null) {
						clientViewProxy.preInvokeControlMethod(this.getKey(), "setColFmtInfo", prop.getName(),
								FmtInfoUtils.getUnitFmt((UnitProp) prop, value, materiel));
					} else {
						colfmt.put(prop.getName(), FmtInfoUtils.getUnitFmt((UnitProp) prop, value, materiel));
					}
				}
			}
		} else {
			//判断设置的属性是否为单据体下的子分录字段
			if (!this.getEntryKey().equals(prop.getParent().getName())) {
				// For a unit on another entry, the material comes from the unit value's parent
				// object when the material field is on the same entry, and from the model
				// otherwise; the column format is pushed once per property name.
				if (prop instanceof UnitProp) {
					String materielKey = ((UnitProp) prop).getMaterielField();
					DynamicObject materiel = null;
					if(StringUtils.isNotBlank(materielKey)) {
						if(value == null) {
							materiel=null;
						}else {
							if(prop.getParent().getProperties().containsKey(materielKey)) {//判断物料字段是否与单位字段在同一子分录下
								materiel = value.getParent() == null
										? null
										: (DynamicObject) prop.getParent().getProperties().get(materielKey)
										.getValueFast(value.getParent());
							}else {
								materiel = ((DynamicObject) this.getModel().getValue(materielKey));
							}
						}
					}

					if (fmtinfoSet.add(fmtkey)) {
						Map<String, Object> colfmt = this.getFmtInfo(COLFMT);
						if (colfmt == null) {
							clientViewProxy.preInvokeControlMethod(this.getKey(), SET_COLFMTINFO, prop.getName(),
									FmtInfoUtils.getUnitFmt((UnitProp) prop, value, materiel));
						} else {
							colfmt.put(prop.getName(), FmtInfoUtils.getUnitFmt((UnitProp) prop, value, materiel));
						}

					}
				}
				//判断设置的属性是否为当前单据体字段
			} else if (this.getEntryKey().equals(prop.getParent().getName())) {
				// A unit with no material field is formatted by its own number and does nothing
				// for a null value. With a material field, a per-row format is sent only when that
				// field is a material property.
				if (prop instanceof UnitProp) {
					String materielKey = ((UnitProp) prop).getMaterielField();
					if (StringUtils.isBlank(materielKey)) {
						if(value == null) {
							return;
						}
						String number = (String) value.get(NUMBER);
						Map<String, Object> unitfmt = getFmtInfo(UNITFMT);
						if (unitfmt == null) {
							clientViewProxy.preInvokeControlMethod(this.getKey(), SET_UNITFMTINFO, number,
									FmtInfoUtils.getUnitFmt((UnitProp) prop, value, null));//不存在物料字段，第三个参数传null
						} else {
							unitfmt.put(number, FmtInfoUtils.getUnitFmt((UnitProp) prop, value, null));
						}
					} else {
						if (!(this.getModel().getProperty(materielKey) instanceof MaterielProp)) {
							return;
						}
						this.getModel().getProperty(materielKey);
						setCustomProperties(CONSTANT_FMTINFO, relativeIndex, getRowFmtInfo(rowIndex));
					}
					// 物料字段变化时，刷新绑定到当前单据体的单位字段的行格式
				} else if (prop instanceof MaterielProp) {
					// When a material changes, the row format is refreshed once for each unit
					// field bound to this grid's entry that the binder map lists as its child.
					java.util.List<FieldEdit> fieldEdits = this.getChildEdits(prop.getName());
					for (FieldEdit fieldEdit : fieldEdits) {
						// 判断UnitEdit字段的EntryKey是否与此EntryGrid的EntryKey相等，若相等则为此EntryGrid绑定的UnitEdit
						if (fieldEdit instanceof UnitEdit && fieldEdit.getEntryKey().equalsIgnoreCase(this.entryKey)) {
							setCustomProperties(CONSTANT_FMTINFO, relativeIndex, getRowFmtInfo(rowIndex));
						}
					}
				} else if (prop instanceof BasedataProp) {
					setCustomProperties(CONSTANT_FMTINFO, relativeIndex, getRowFmtInfo(rowIndex));
				}
			}
		}
	}


	/**
	 * Pushes currency, unit or organisation time-zone formats. For properties on this entry a
	 * format is kept per value number, under keys such as currency.001, and a null value is
	 * ignored; for other properties one column format per property name is kept, taken from the
	 * first value seen. Each key is sent at most once, through fmtinfo when a page is bound and by
	 * a direct client call otherwise.
	 */
	@SdkInternal
	public void setFmtInfo(IDataEntityProperty prop, DynamicObject value) {
		if (fmtinfoSet == null) {
			fmtinfoSet = new HashSet<>();
		}
		IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
		if (this.getEntryKey().equals(prop.getParent().getName())) {
			if (value == null)
				return;
			String number = (String) value.get(NUMBER);
			String fmtkey = prop.getName() + "." + number;
			if (fmtinfoSet.add(fmtkey)) {
				if (prop instanceof CurrencyProp) {
					Map<String, Object> currencyfmt = getFmtInfo(CURRENCYFMT);
					if (currencyfmt == null) {
						clientViewProxy.preInvokeControlMethod(this.getKey(), "setCurrencyFmtInfo", number,
								FmtInfoUtils.getCurrencyFmt(value));
					} else {
						currencyfmt.put(number, FmtInfoUtils.getCurrencyFmt(value));
					}
				} else if (prop instanceof UnitProp) {
					Map<String, Object> unitfmt = getFmtInfo(UNITFMT);
					if (unitfmt == null) {
						clientViewProxy.preInvokeControlMethod(this.getKey(), SET_UNITFMTINFO, number,
								FmtInfoUtils.getUnitFmt(value));
					} else {
						unitfmt.put(number, FmtInfoUtils.getUnitFmt(value));
					}
				} else if (prop instanceof OrgProp) {
                    Map<String, Object> timezone = getFmtInfo(TIMEZONE);
                    if (timezone == null) {
                        clientViewProxy.preInvokeControlMethod(this.getKey(), "setOrgTimeZone", number,
                                FmtInfoUtils.getTimeZone(value));
                    } else {
                        timezone.put(number, FmtInfoUtils.getTimeZone(value));
                    }
                }
			}
		} else {
			String fmtkey = prop.getName();
			if (fmtinfoSet.add(fmtkey)) {
				Map<String, Object> colfmt = getFmtInfo(COLFMT);
				if (prop instanceof CurrencyProp) {
					if (colfmt == null) {
						clientViewProxy.preInvokeControlMethod(this.getKey(), SET_COLFMTINFO, prop.getName(),
								FmtInfoUtils.getCurrencyFmt(value));
					} else {
						colfmt.put(prop.getName(), FmtInfoUtils.getCurrencyFmt(value));
					}
				} else if (prop instanceof UnitProp) {
					if (colfmt == null) {
						clientViewProxy.preInvokeControlMethod(this.getKey(), SET_COLFMTINFO, prop.getName(),
								FmtInfoUtils.getUnitFmt(value));
					} else {
						colfmt.put(prop.getName(), FmtInfoUtils.getUnitFmt(value));
					}
				} else if (prop instanceof OrgProp) {
                    if (colfmt == null) {
						clientViewProxy.preInvokeControlMethod(this.getKey(), SET_COLFMTINFO, prop.getName(),
                                FmtInfoUtils.getTimeZone(value));
                    } else {
                        colfmt.put(prop.getName(), FmtInfoUtils.getTimeZone(value));
                    }
                }
			}
		}
	}

	/**
	 * Flex field metadata for the rows of the last bound page, keyed by flex property name.
	 */
	private Map<String, Object> flexmeta;

	/**
	 * For each flex property of the entry, finds the basedata field it is based on and the flex
	 * property of that basedata type, or of its master type when the type defines none and uses a
	 * master id of type 2, and shows an error notification when neither defines one. It then
	 * gathers the flex property ids used by the basedata value of each row and builds client
	 * metadata from those ids, adapted to card fields on mobile views.
	 */
	protected Map<String, Object> getFlexInfo(DynamicObject[] dataEntitys) {
		IDataModel model = view.getModel();
		IDataEntityType entryType = ((ICollectionProperty) model.getProperty(getEntryKey())).getItemType();

		Map<FlexProp, java.util.List<Long>> flexControlPropMap = new HashMap<>();

		Map<String, BasedataProp> basedataProps = new HashMap<>();

		for (IDataEntityProperty prop : entryType.getProperties()) {
			if(prop instanceof FlexProp){
				flexControlPropMap.put((FlexProp)prop, new ArrayList<>());
				continue;
			}
			if (! (prop instanceof BasedataProp)) {
				continue;
			}
			basedataProps.put(prop.getName(), (BasedataProp)prop);
		}
		Map<FlexProp, Set<Long>> flexPropertyIds = new HashMap<>();
		for(FlexProp flexProp : flexControlPropMap.keySet()){
			Set<Long> ids = flexPropertyIds.get(flexProp);
			if(ids == null || ids.isEmpty()){
				ids = new HashSet<>();
				flexPropertyIds.put(flexProp, ids);
			}
			BasedataProp baseProp = basedataProps.get(flexProp.getBasePropertyKey());
			BasedataEntityType bdType = (BasedataEntityType)baseProp.getComplexType();
			BasedataEntityType masterBDType = null;
			String flexPropertyKey = bdType.getFlexProperty();
			// 未定义弹性域属性时，从主资料类型上取
			if(StringUtils.isBlank(bdType.getFlexProperty()) && bdType.getMasteridType() == 2){
				MasterBasedataProp masterProp = (MasterBasedataProp) bdType.getProperty(bdType.getMasteridPropName());
				masterBDType = (BasedataEntityType)masterProp.getComplexType();
				flexPropertyKey = masterBDType.getFlexProperty();
			}
			if(StringUtils.isBlank(flexPropertyKey)){
				getView().showErrorNotification(String.format(ResManager.loadKDString("基础资料“%1$s（%2$s）”未定义弹性域属性。","EntryGrid_1",BOS_FORM_METADATA,new Object[0]),
						bdType.getDisplayName(), bdType.getName()));
			}
			for(DynamicObject rowData : dataEntitys){

				Object baseData = baseProp.getValue(rowData);
				if(baseData == null){
					continue;
				}
				java.util.List<Long> flexProperties = null;
				//基础资料
				if (masterBDType == null) {
					// Plain basedata is looked up by its own entity and primary key; with a master
					// type the row's master object is used, and rows without one add nothing.
					flexProperties = FlexService.getBaseUseFlexProperties(baseProp.getBaseEntityId(), ((DynamicObject) baseData).getPkValue(), flexPropertyKey);
				}else {
					Object masterObj = ((DynamicObject) baseData).get(bdType.getMasteridPropName());
					if(masterObj != null){
						flexProperties = FlexService.getBaseUseFlexProperties(masterBDType.getName(), ((DynamicObject)masterObj).getPkValue(), flexPropertyKey);
					}
				}
				if(flexProperties != null){
					for(Long propId : flexProperties){
						ids.add(propId);
					}
				}
			}
		}

		String formId = this.getView().getFormShowParameter().getFormId();
		Map<String, Object> flexUI = new HashMap<>(16);
		for(Map.Entry<FlexProp, Set<Long>> entry : flexPropertyIds.entrySet()){
			Set<Long> properties = entry.getValue();
			CreateFlexMetaArgs args = new CreateFlexMetaArgs(formId, entry.getKey().getName(), entry.getKey().getFlexTypeId(), new ArrayList<>(properties));
			Map<String, Object> map = FlexFormMetaUtils.getClientFormMeta(args);
			if(this.getView() instanceof IMobileView){
				// Mobile views render flex items as card fields, so each item takes its caption as
				// header and its id as data index.
				java.util.List<Map<String, Object>> items = (java.util.List<Map<String, Object>>) ((java.util.List<Map<String, Object>>)map.get("items")).get(0).get("items");
				for (Map<String, Object> item : items) {
					item.put("type", "cardfield");
					item.put("header", item.get("caption"));
					item.put("dataIndex", item.get("id"));
				}
			}
			flexUI.put(entry.getKey().getName(), map);

		}

		return flexUI;
	}
	/**
	 * Creates the basedata service class named by the flex type, or a default service when the
	 * flex type names none.
	 */
	private IFlexBasedataService getFlexBasedataService(FlexProp flexProp) {
		FlexType flexType = FlexEntityMetaUtils.getFlexType(flexProp.getFlexTypeId());
		if(StringUtils.isBlank(flexType.getBasedataService())){
			return new AbstractFlexBasedataService();
		}
		Class<?> cls = TypesContainer.getOrRegister(flexType.getBasedataService());
		return (IFlexBasedataService)TypesContainer.createInstance(cls);
	}


	/**
	 * Moves one page back; onFetchPageData can refuse while a save confirmation is pending, and
	 * page 0 is later clamped to 1 by getEntryData.
	 */
	@KSMethod
	public void previous() {
		GridState entryState = getEntryState();
		int currentPageIndex = entryState.getCurrentPageIndex().intValue() - 1;
		if (onFetchPageData(currentPageIndex, entryState.getPageRows())) {
			entryState.setCurrentPageIndex(currentPageIndex);
			bindPageData(null);
		}
	}

	@KSMethod
	public void next() {
		GridState entryState = getEntryState();
		int currentPageIndex = entryState.getCurrentPageIndex().intValue() + 1;
		if (onFetchPageData(currentPageIndex, entryState.getPageRows())) {
			entryState.setCurrentPageIndex(currentPageIndex);
			bindPageData(null);
		}
	}

	/**
	 * 拉取当前页数据 true：可以刷新表格，并且开始下一步操作。false：不能刷新表格，页面停留在当前页数
	 * 
	 * @param pageIndex
	 * @return
	 */
	protected boolean onFetchPageData(int pageIndex, int pageRows) {
			
		// Only matters when the model does not use the table cache and the target page lies
		// outside the batch of rows already loaded. Pending edits are synced first; if data
		// changed, a confirm dialog carrying the page in its callback id is shown and false keeps
		// the grid on its page. Otherwise the batch containing the page is fetched.
		EntryInfo entryInfo = getModel().getEntryPageInfo(entryKey);
		int rowCount = getRowCount();
		// 是否缓存模式
		if (!getModel().useTableCache()) { // 是否数据库，缓存模式，影响分页取值
			// 判断，是分批，在分页内，两者不兼容，将在拉取整数页命中
			if (!new EntryGridPageHelper().inCurrentPageIndex(entryInfo, rowCount, pageIndex, pageRows)) {
				getModel().getDataEntity(true); // 保存所有的变更数据
				if (getModel().getDataChanged()) {

					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
							CONTINUE_FETCH_PAGE_DATA + pageIndex, this);
					Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
					btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
							ResManager.loadKDString("返回编辑", "EntryGrid_2", BOS_FORM_METADATA, new Object[0]));
					btnNameMaps.put(MessageBoxResult.Yes.getValue(),
							ResManager.loadKDString("继续操作", "EntryGrid_3", BOS_FORM_METADATA, new Object[0]));
					MessageBoxOptions options = MessageBoxOptions.OKCancel;
					String msg = String.format(ResManager.loadKDString(
							"检测到您有更改内容，请先保存再进行操作%s(由于大分录分批处理机制，跨批次编辑将会丢失数据)", "EntryGrid_4",
							BOS_FORM_METADATA, new Object[0]), "\r\n");

					getView().showConfirm(msg, getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks,
							btnNameMaps);
					return false;
				}

				DynamicObjectCollection coll = getModel().getEntryEntity(entryKey);
				// An empty collection is accepted as is unless an earlier fetch started beyond row
				// 0 and ended at the last row, which means the batch was emptied by fetching past
				// the end.
				if (coll.isEmpty() && !(entryInfo != null && entryInfo.getRowCount() != null && entryInfo.getStartRowIndex() > 0 // 有拉取过数据，
						&& entryInfo.getRowCount().intValue() == entryInfo.getStartRowIndex()// 总行数==拉取开始位置，表示上次取到最后一行
				)) { 
					return true;// 表单没有数据。取数失败
				}
				// A start past the end falls back to the last full page: 230 rows, 50 page rows
				// and page 6 give 250, which becomes max(230 - 50, 0) = 180.
				int startIndex = (pageIndex - 1) * pageRows;
				if (rowCount <= startIndex) {
					startIndex = Math.max((rowCount - pageRows), 0);
				}
				coll.fetchEntryRows(startIndex, getModel().getEntryPageSize());
			}
		}
		return true;
	}

	/**
	 * On Yes for a page-change confirmation the target page is clamped to the current page count,
	 * the batch holding it is fetched and cached, and the page is bound. Any other result only
	 * re-sends the current pager numbers to the client.
	 */
	@SdkInternal
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		//翻页
		if (e.getCallBackId().startsWith(CONTINUE_FETCH_PAGE_DATA) && e.getResult() == MessageBoxResult.Yes) {
			int pageIndex = Integer.parseInt(e.getCallBackId().replace(CONTINUE_FETCH_PAGE_DATA, ""));
			GridState entryState = getEntryState();
			DynamicObjectCollection coll;
			IDataEntityProperty property = getModel().getProperty(entryKey);
			if (property instanceof SubEntryProp) { // 子单据体取值
				coll = getModel().getEntryEntity(entryKey);
			} else {
				coll = (DynamicObjectCollection) property.getValueFast(getModel().getDataEntity());
			}

			if (coll.isEmpty() && !coll.getRootEntity().getDataEntityState().isSplitPage()) { 
				// 单据体为空且未分批，直接再次绑定数据
				entryState.setCurrentPageIndex(pageIndex);
				bindPageData(null);
			} else {					
				int rowCount = getRowCount(); // 最新的记录数
				int pageRows = entryState.getPageRows();
				// Ceiling division: 230 rows with 50 page rows give 4 + 1 = 5 pages.
				int pageCount = rowCount / pageRows + (rowCount % pageRows > 0 ? 1 : 0); // 最新的页数
				if (pageIndex > pageCount)
					pageIndex = pageCount;

				int startIndex = (pageIndex - 1) * entryState.getPageRows();
				EntryInfo entryInfo = getModel().getEntryPageInfo(entryKey);
				coll.fetchEntryRows(startIndex, entryInfo.getPageSize());
				if (property instanceof SubEntryProp) {
					((DynamicObject) coll.getParent()).getLastDirty().set(0, true);
					getModel().updateCache();
				} else {
					getModel().getDataEntity().getLastDirty().set(0,true);
					getModel().updateEntryCache(coll);
				}
				entryState.setCurrentPageIndex(pageIndex);
				bindPageData(null);
			}			
		} else {
			this.updateEntryPaginationInfo();
		}
	}

	/**
	 * Sends only the pager numbers from a freshly computed page, with 0 for any missing value,
	 * without rebinding rows.
	 */
	private void updateEntryPaginationInfo() {
		EntryData entrydata = getEntryData();
		if (entrydata == null) {
			return;
		}
		Map<String, Object> dataInfo = entrydata.getData();
		if (dataInfo == null) {
			return;
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("datacount", dataInfo.get("datacount") == null ? 0 : dataInfo.get("datacount"));
		data.put("pagecount", dataInfo.get("pagecount") == null ? 0 : dataInfo.get("pagecount"));
		data.put("pageindex", dataInfo.get("pageindex") == null ? 0 : dataInfo.get("pageindex"));
		data.put("pagerows", dataInfo.get("pagerows") == null ? 0 : dataInfo.get("pagerows"));
		clientViewProxy.invokeControlMethod(this.getKey(), "updatePaginationInfo", data);
	}

	/**
	 * Jumps to any page; the index is not checked here and getEntryData clamps it to the page
	 * range.
	 */
	@KSMethod
	public void setPageIndex(int pageIndex) {
		GridState entryState = getEntryState();
		int currentPageIndex = pageIndex;
		if (onFetchPageData(currentPageIndex, entryState.getPageRows())) {
			entryState.setCurrentPageIndex(currentPageIndex);
			bindPageData(null);
		}
	}

	@KSMethod
	public int[] getSelectRows() {
		GridState entryState = getEntryState();
		return entryState.getSelectedRows();
	}

	/**
	 * Widens the selected row indexes to long, one for one.
	 */
	@SdkInternal
	@Deprecated
	@KSMethod
	public long[] getAllSelectRows() {
		GridState entryState = getEntryState();
		int[] indexs = entryState.getSelectedRows();// 选择行列表，包括点击操作，滚动翻页等
		long[] selectRows = new long[indexs.length];
		for (int i = 0; i < indexs.length; i++) {
			selectRows[i] = indexs[i];
		}
		return selectRows;
	}

	@SdkInternal
	@Override
	public void beginInit() {
	}

	/**
	 * Gives every nested field this grid's entry key and control key. When at least one non-flat
	 * decimal field exists, a totals listener is registered on the model, at most once per model
	 * because of the context-variable guard, so several grids on one form share it.
	 */
	@SdkInternal
	@Override
	public void endInit() {
		boolean hasTotals = false;
		for(FieldEdit fieldEdit : this.getFieldEdits()) {
			fieldEdit.setEntryKey(getEntryKey());
			fieldEdit.setEntryControlKey(getKey());
			hasTotals |= fieldEdit instanceof DecimalEdit && !fieldEdit.isFlatField();
		}
		IDataModel model = getModel();
		if (hasTotals && model != null && model.getContextVariable("EntryGridTotalListener") == null) {
			model.putContextVariable("EntryGridTotalListener", Boolean.TRUE);
			model.addDataModelChangeListener(new EntryGridTotalListener(getView()));
		}
	}

	@SdkInternal
	@Override
	public boolean isInitialized() {
		return false;
	}

	/**
	 * 分录控件全屏
	 */
	public void fullScreen() {
		this.clientViewProxy.invokeControlMethod(this.getKey(), "gridFullScreen");
	}

	/**
	 * Summary types from sum to count get a bottom value: queued setFloatButtomData calls of this
	 * grid whose first map already has this column are removed so only the newest value is sent.
	 * When the column has a summary target field, the plain sum is written to it, the field is
	 * refreshed once the model is initialised, and it is made read-only under the ENTRY_SUM lock.
	 */
	private void callClientAction(String amountKey, EntrySummary entrySummary) {

		Map<String, String> summaryInfo = getSummaryInfo(amountKey);
		int summaryType = summaryInfo.get(SET_FLOAT_BOTTOM) == null ? SummaryType.NOT.getValue()
				: Integer.parseInt(summaryInfo.get(SET_FLOAT_BOTTOM));

		if (summaryType >= SummaryType.SUM.getValue() && summaryType <= SummaryType.COUNT.getValue()) {
			clientViewProxy
					.removeInvokeControlMethod(param -> Optional.ofNullable(param).filter(p -> this.getKey().equals(p.getkey()) && "setFloatButtomData".equals(p.getmethodname())).map(ICallParameter::getargs).filter(args -> args.length > 0 && args[0] instanceof Map && ((Map<?, ?>) args[0]).containsKey(amountKey)).isPresent()

			);

			Map<String, Object> floatButtomDatas = new HashMap<>();
			Control control = getView().getControl(amountKey);
			// The row count drives the count summary and the division for averages, and follows
			// the same paging and filter rules as calculateSum.
			int rowCount = getSumWithFilterRowCount();
			floatButtomDatas.put(amountKey, entrySummary.getFormatValue((DecimalEdit) control, rowCount));
			// 非计数合计且非金额字段，由客户端进行格式化
			if (summaryType != SummaryType.COUNT.getValue() && !(control instanceof AmountEdit)) {
				floatButtomDatas.put(FLOATBUTTOMDATA_CILENTFORMAT, true);
			}

			clientViewProxy.invokeControlMethod(getKey(), "setFloatButtomData", floatButtomDatas);

		}

		String summaryField = summaryInfo.get(SUMMARY_FIELD);
		if (StringUtils.isNotBlank(summaryField)) {
			// 将合计的结果直接回传回模型
			getModel().setValue(summaryField, entrySummary.getSumValue());
			// ui上只读
			FormRoot root = (FormRoot) getView().getRootControl();
			Control ctl = findControl(summaryField, root.getItems());
			if (ctl instanceof FieldEdit) {
				// 是否初始化完成
				if (getModel().isInitialized()) {
					getView().updateView(ctl.getKey());
				}
				((FieldEdit) ctl).setEnable("ENTRY_SUM", Boolean.FALSE, -1);
			}
		}
	}

	/**
	 * Depth-first search through the control tree for the first field control whose property has
	 * the given name; null when none matches.
	 */
	private Control findControl(String fieldKey, java.util.List<Control> items) {
		for (Control ctl : items) {
			if (ctl instanceof FieldEdit && ((FieldEdit) ctl).getProperty() != null) {
				if (StringUtils.equals(fieldKey, ((FieldEdit) ctl).getProperty().getName())) {
					return ctl;
				}
			} else if (ctl instanceof Container) {
				Control subCtl = findControl(fieldKey, ((Container) ctl).getItems());
				if (subCtl != null)
					return subCtl;
			}
		}
		return null;
	}

	/**
	 * Values sent directly take the columns off the lazy queue so postLazySummaryAction does not
	 * overwrite them.
	 */
	@KSMethod
	public void setFloatButtomData(Map<String, String> floatButtomData) {
		clientViewProxy.invokeControlMethod(this.getKey(), "setFloatButtomData", floatButtomData);
		removeLazySummaryCtl(floatButtomData);
	}

	/**
	 * With fromLazySummary set the queue is left as it is.
	 */
	@Deprecated
	@KSMethod
	@SdkInternal
	public void setFloatButtomData(Map<String, String> floatButtomData, boolean fromLazySummary) {
		clientViewProxy.invokeControlMethod(this.getKey(), "setFloatButtomData", floatButtomData);
		if (fromLazySummary) {
			return;
		}
		removeLazySummaryCtl(floatButtomData);
	}

	@KSMethod
	public void setFloatButtomData(java.util.List<Map<String, String>> floatButtomDatas) {
		clientViewProxy.invokeControlMethod(this.getKey(), "setFloatButtomData", floatButtomDatas.toArray());
		Set<String> keys = new HashSet<>(10);
		for (Map<String, String> floatData : floatButtomDatas) {
			for (Map.Entry<String, String> it : floatData.entrySet()) {
				keys.add(it.getKey());
			}
		}
		removeLazySummaryCtl(keys.toArray(new String[0]));
	}	

	/**
	 * Decimal column keys whose totals are still to be sent; filled by
	 * setAmountTotalFloatButtomData and emptied by postLazySummaryAction.
	 */
	private Set<String> lazySummaryFields = new HashSet<>(3);

	private void addLazySummaryCtl(String... ctlKeys) {
		lazySummaryFields.addAll(Arrays.asList(ctlKeys));
	}

	private void clearLazySummaryCtl() {
		lazySummaryFields.clear();
	}

	private void removeLazySummaryCtl(String... ctlKey) {
		lazySummaryFields.removeAll(Arrays.asList(ctlKey));
	}

	private void removeLazySummaryCtl(Map<String, String> floatButtomData) {
		Set<String> keys = new HashSet<>(10);
		for (Map.Entry<String, String> it : floatButtomData.entrySet()) {
			keys.add(it.getKey());
		}
		lazySummaryFields.removeAll(keys);
	}

	/**
	 * Sums every loaded row of the entry with no filter, skipping null values; a property that is
	 * not a decimal property gives zero.
	 */
	@SdkInternal
	@Deprecated
	public BigDecimal getSum(String prop) {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(getEntryKey());
		BigDecimal sum = BigDecimal.ZERO;
		DynamicProperty property = entryEntity.getDynamicObjectType().getProperty(prop);
		if (property instanceof DecimalProp) {
			for (DynamicObject row : entryEntity) {
				BigDecimal value = row.getBigDecimal(prop);
				if (value != null) {
					sum = sum.add(value);
				}
			}
		}

		return sum;
	}

	@KSMethod
	public void addDataBindListener(EntryGridBindDataListener listener) {
		bindDataListeners.add(listener);
	}

	protected void fireBindEntryGridDataEvent(java.util.List<RowDataEntity> rows, Map<String, Object> data, int startIndex) {
		EntryGridBindDataEvent e = new EntryGridBindDataEvent(this,rows, data, startIndex);
	    fireBindEntryGridDataEvent(e);
	}

     private void fireBindEntryGridDataEvent(EntryGridBindDataEvent e){
        for(EntryGridBindDataListener listener : bindDataListeners) {
			try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, listener.getClass().getName()+".entryGridBindData")) {
				listener.entryGridBindData(e);
			}
		}
	}
	
	/**
	 * The parameters carry the control key under c, the row under r and an optional lock flag
	 * under l, which is false when absent.
	 */
	@SdkInternal
	public void attachmentClick(Map<String, Object> params) {
		String key = params.get("c").toString();
		int row = (Integer)params.get("r");
		boolean lock = Boolean.valueOf(params.get("l") == null ? "false" : params.get("l").toString());
		IAttachmentEdit attachmentEdit =(IAttachmentEdit)getView().getControl(key);
		attachmentEdit.openEntryUploadView(row, lock);
	}

	public void switchGridView(EntryViewType entryViewType){
		this.clientViewProxy.invokeControlMethod(this.getKey(), "switchGridView", entryViewType.getValue());
	}
	/**
	 * insertentry adds one row at the focused row through appendEntryRow, or creates a new row
	 * when nothing has focus, and selects it. deleteentry deletes the focused row when there is
	 * one.
	 */
	@SdkInternal
	public void seqOperationClick(String seqOperateKey) {
		int focusRow = -1;
		int rowKey = getEntryState().getFocusRow();
		IDataModel model = getModel();
		switch (seqOperateKey) {
		case "insertentry":
			// 插入选中行的上方，
			if (rowKey >= 0) {
				focusRow = model.appendEntryRow(entryKey, rowKey, 1)[0]; // 插入选中行
			} else {
				// 创建一行新行
				focusRow = model.createNewEntryRow(entryKey);
			}
			selectRows(focusRow, true);
			break;
		case "deleteentry":
			int[] rowIndexs = {rowKey};
			if (rowIndexs.length > 0 && rowIndexs[0] != -1) {
				// 启用过滤后的选择行修复，外部不允许操作
				if (stopSelectRow()) {
					// 删除的是失去焦点的行
					setStopSelectRow(true);
					model.deleteEntryRows(entryKey, rowIndexs);
					setStopSelectRow(false);
					int[] selectedRows = getEntryState().getSelectedRows();
					java.util.List<Integer> selectedList = new ArrayList<>();
					for (int r : selectedRows) {
						if (r != getEntryState().getFocusRow() || r == -1) {
							selectedList.add(r);
						}
					}
					getEntryState().getState().put("selRows", selectedList.toArray());
					Map<String, Object> selectedDataInfo = new HashMap<>();
					selectedDataInfo.put("selectedRowsCount", selectedList.size());
					clientViewProxy.invokeControlMethod(getKey(), "setSelectedDataInfo", selectedDataInfo);
				} else {
					model.deleteEntryRows(entryKey, rowIndexs);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * True only without server filtering and when the client has reported an active filter through
	 * setFilterStatus.
	 */
	private boolean stopSelectRow() {
		// 服务端过滤不需要进行直接选择的处理
		if(isServerFilterModle()) {
			return false;
		}
		Map<String, Object> entryFilterStatus = getEntryState().getEntryFilterStatus();
		return (entryFilterStatus.get("hasFilter")==null)?false:
				(boolean) (entryFilterStatus.get("hasFilter"));
	}
	
	/** 更新行锁定状态
	 * @param value
	 * @param rowIndexes
	 */
	public void setRowLock(boolean value, int [] rowIndexes) {
		
		// The client gets the lock flag under l and the affected rows under r.
		IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
		Map<String, Object> enableMap = new HashMap<>();
		enableMap.put("o", "");
		enableMap.put("l", value);
		enableMap.put("r", rowIndexes);
		clientViewProxy.invokeControlMethod(this.getKey(), "rowlock", enableMap);
	}

	/**
	 * Listeners can cancel the change. Otherwise the column is set on the rows of the current page
	 * only, with cell updates suspended; in filter-and-sort mode each displayed row is mapped to
	 * its model row through seq - 1. The page is rebound with row selection suspended, and the
	 * client's column header is set to the new state.
	 */
	public void setColAllChecked(String colKey, boolean checked) {

		EntryGridColAllCheckedEvent e = new EntryGridColAllCheckedEvent(this, colKey, checked);
		for(EntryGridColAllCheckedListener listener : colAllCheckedListeners) {
			try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, listener.getClass().getName()+".entryGridColAllChecked")) {
				listener.entryGridColAllChecked(e);
			}
		}
		if(e.isCancel()) {
			return;
		}
		
		//全选列，只处理当前分录页
		EntryData entryData = this.getEntryData();
		int startIndex = entryData.getStartIndex();
		int endIndex = entryData.getEndIndex();
		boolean filterAndSortModel = getModel().isFilterAndSortModel(entryKey);
		this.setStopUpdateCell(true);
 		for (int i = startIndex; i < endIndex; i++) {
			// 过滤后的分录行按行号取模型行
			int row = filterAndSortModel ? entryData.getDataEntitys()[i - startIndex].getInt(KEY_ENTRY_SEQ) - 1 : i;
			this.getModel().setValue(colKey, checked, row);
		}
		this.setStopUpdateCell(false);
		
		// 停止选行
		this.setStopSelectRow(true);
		// 刷新分录行
		this.bindPageData(null);
 		// 切换回来
		this.setStopSelectRow(false);
		
		setGridColAllValue(colKey, checked);
	}
	
	private void setGridColAllValue(String colKey, boolean checked) {
		IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
		Map<String, Object> ret = new HashMap<>();
		ret.put("c", colKey);
		ret.put("v", checked);
		clientViewProxy.invokeControlMethod(this.getKey(), "setGridColAllValue", ret);
	}
	
	@KSMethod
	public void addColAllCheckedListener(EntryGridColAllCheckedListener listener) {
		colAllCheckedListeners.add(listener);
	}
	
	/**
	 * Opens the column configuration form as a modal dialog with the saved configuration merged
	 * into the metadata layout, and passes the metadata layout as well so the dialog can reset to
	 * it; closedCallBack handles the result.
	 */
	@SdkInternal
	public void listFieldsControl(java.util.List<Map<String, Object>> columnsWidthInFrontEnd) {
		String entryId = getKey();
		String formId = this.getView().getFormShowParameter().getFormId();
		java.util.List<GridConfigurationRow> gridConfigByMeta = GridConfigRenderUtils.getFieldApInfo(this.getView(),
				formId, entryId);
		// 同步原版GridConfig动态冻结列功能到字段配置中，在字段配置中添加字段冻结列的标识字段
		GridConfigRenderUtils.setListColumnFixed(gridConfigByMeta, this.getFreezeList());
		GridConfigRenderUtils.setInitField(gridConfigByMeta, this.getInitField());
		// 从字段配置现有实体配置表中获取当前表格已有的字段配置
		GridConfigDAO gridConfigDAO = new GridConfigDAO();
		java.util.List<GridConfigurationRow> gridConfigByDB = gridConfigDAO.getGridConfig(formId, entryId);
		// 从字段配置元数据获取到的运行态配置和已保存的字段配置对比，取相交部分
		java.util.List<GridConfigurationRow> mergedGridConfigurationRows = combineRuntimeMeta(gridConfigByMeta,
				gridConfigByDB);
		CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), LIST_FIELDS_CONTROL);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("ide_gridconfig");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(closeCallBack);
		parameter.setCustomParam("gridConfig", SerializationUtils.toJsonString(mergedGridConfigurationRows));
		parameter.setCustomParam("gridConfigKey", entryId);
		parameter.setCustomParam("entityNum", formId);
		parameter.setCustomParam("sourceType", "entry");
		// 重置功能，返回元数据解析的字段列表
		parameter.setCustomParam("resetGridConfig", SerializationUtils.toJsonString(gridConfigByMeta));
		this.getView().showForm(parameter);
	}
	
	/**
	 * setConfig saves the returned rows and reset deletes the saved rows; either way the
	 * configuration is re-rendered and the grid named by the returned key is bound again from the
	 * model's data entity.
	 */
	@SdkInternal
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		if (LIST_FIELDS_CONTROL.equalsIgnoreCase(evt.getActionId())) {
			IFormView view = evt.getView();
			Map<String,Object> result = (Map<String, Object>)evt.getReturnData();
			if (result != null) {
				String action = (String)result.get("action");
				GridConfigDAO gridConfigDAO = new GridConfigDAO();
				String entryKey = (String) result.get("gridConfigKey");
				if ("setConfig".equals(action)) {
					String gridConfigStr = (String)result.get("gridConfig");
					java.util.List<GridConfigurationRow> configRows = SerializationUtils.fromJsonStringToList(gridConfigStr, GridConfigurationRow.class);
					gridConfigDAO.saveGridConfig(view.getFormShowParameter().getFormId(), entryKey, configRows);
				} else if ("reset".equals(action)) {
					gridConfigDAO.deleteGridConfig(view.getFormShowParameter().getFormId(), entryKey);
				}
				GridConfigRenderUtils.resetGridConfig(view, entryKey);
				AbstractGrid grid = (AbstractGrid)view.getControl(entryKey);
				grid.bindData(new BindingContext(view.getModel().getDataEntity()));
			}
		}
	}
	   /**
	    * Saves the column order the client reports. Only client columns known to the merged
	    * configuration are kept and ordered with the merged key list; when a column is frozen, the
	    * column right before it is marked frozen as well. No client columns, or no merged
	    * configuration, means nothing is saved.
	    */
	   @SdkInternal
	   public void postColsInfo(java.util.List<Map<String, Object>> listColumns) {
	      String entryId = this.getKey();
	      String formId = this.getView().getFormShowParameter().getFormId();
	      java.util.List<GridConfigurationRow> gridConfigByMeta = GridConfigRenderUtils.getFieldApInfo(this.getView(), formId, entryId);
	      GridConfigRenderUtils.setListColumnFixed(gridConfigByMeta, this.getFreezeList());
	      GridConfigRenderUtils.setInitField(gridConfigByMeta, this.getInitField());
	      GridConfigDAO gridConfigDAO = new GridConfigDAO();
	      java.util.List<GridConfigurationRow> gridConfigByDB = gridConfigDAO.getGridConfig(formId, entryId);
	      java.util.List<GridConfigurationRow> mergedGridConfigurationRows = combineRuntimeMeta(gridConfigByMeta, gridConfigByDB);
	      if (mergedGridConfigurationRows != null && !mergedGridConfigurationRows.isEmpty()) {
	         if (CollectionUtils.isEmpty(listColumns)) {
	            return;
	         }

	         java.util.List<String> mergedGridListColumnKeys = new ArrayList<>(mergedGridConfigurationRows.size());
	         java.util.List<String> listColumnKeys = new ArrayList<>();
	         Map<String, GridConfigurationRow> mergedGridConfigurationMaps = new HashMap<>(mergedGridConfigurationRows.size());

	         for (GridConfigurationRow gridConfigurationRow : mergedGridConfigurationRows) {
	            mergedGridConfigurationMaps.put(gridConfigurationRow.getFieldKey(), gridConfigurationRow);
	            mergedGridListColumnKeys.add(gridConfigurationRow.getFieldKey());
	         }

	         for (Map<String, Object> column : listColumns) {
	            String columnKey = column.get("k") != null ? column.get("k").toString() : "";
	            if (mergedGridConfigurationMaps.containsKey(columnKey)) {
	               listColumnKeys.add(columnKey);
	            }
	         }

	         java.util.List<String> columnKeys = SortUtil.sortListByKeys(listColumnKeys, mergedGridListColumnKeys);
	         java.util.List<GridConfigurationRow> orderedGridConfigurationRows = new ArrayList<>();
	         GridConfigurationRow lastGridConfigurationRow = null;

	         for (String columnKey : columnKeys) {
	            if (mergedGridConfigurationMaps.containsKey(columnKey)) {
	               GridConfigurationRow gridConfigurationRow = mergedGridConfigurationMaps.get(columnKey);
	               if (lastGridConfigurationRow != null && gridConfigurationRow.isFreeze()) {
	                  lastGridConfigurationRow.setFreeze(gridConfigurationRow.isFreeze());
	               }

	               orderedGridConfigurationRows.add(gridConfigurationRow);
	               lastGridConfigurationRow = gridConfigurationRow;
	            }
	         }

	         gridConfigDAO.saveGridConfig(formId, entryId, orderedGridConfigurationRows);
	      }
	   }

	/**
	 * Listeners can cancel. Otherwise the first argument's reset flag, inverted, marks a
	 * client-side filter as active, and its rk list becomes the row indexes that calculateSum and
	 * getSumWithFilterRowCount use; totals are then queued again.
	 */
	@SdkInternal
	public void entryFilterChanged(java.util.List<Map<String, Object>> entryFilterArgs) {

		EntryFilterChangedEvent event = new EntryFilterChangedEvent(this, entryFilterArgs);
		fireEntryFilterChangedEvent(event);
		if(event.isCancelSum()) {
			return;
		}
		Map<String, Object> argsMap = entryFilterArgs.get(0);
		GridState entryState = getEntryState();
		Map<String, Object> entryFilter = entryState.getEntryFilter();

		entryFilter.put("entryFilterChanged",!(boolean) argsMap.get("reset"));
		entryFilter.put("filterRowIndexs", argsMap.get("rk"));
		entryState.setEntryFilter(entryFilter);
		summary();
	}
	/**
	 * Stores the client's hasFilter flag, which stopSelectRow reads when rows are deleted.
	 */
	@SdkInternal
	public void setFilterStatus(java.util.List<Map<String, Object>> entryFilterArgs) {

		Map<String, Object> argsMap = entryFilterArgs.get(0);
		GridState entryState = getEntryState();
		Map<String, Object> map = entryState.getEntryFilterStatus();
		map.put("hasFilter",argsMap.get("hasFilter"));
		entryState.setEntryFilterStatus(map);
	}
	public void addFilterChangedListener(EntryFilterChangedListener listener) {
		
		filterChangedListeners.add(listener);
	}

	private void fireEntryFilterChangedEvent(EntryFilterChangedEvent event) {

		for(EntryFilterChangedListener listener : filterChangedListeners) {
			try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, listener.getClass().getName()+".entryFilterChanged")) {
				listener.entryFilterChanged(event);
			}
		}
	}

	/**
	 * A page-cache value of false turns this off. Otherwise one row is added at the given row, and
	 * when a row was added it is selected and the client starts editing its cell.
	 */
	public void handleGotoNextRow(Map<String, Object> params) {
		boolean addRowDisabled = "false".equals(getView().getPageCache().get("BOS.setRowDataByNumberAutoAddRow"));
		if(addRowDisabled){
			return;
		}
		int rowKey = (Integer)params.get("r");
		IDataModel model = getModel();
		int[] focusRow = model.appendEntryRow(entryKey, rowKey, 1); // 插入选中行
		if(focusRow.length == 0){
			return;
		}

		selectRows(focusRow[0], true);
		Map<String, Object> nextRowMap = new HashMap<>();
		nextRowMap.put("r", focusRow[0]);
		clientViewProxy.invokeControlMethod(getKey(), "cellStartEdit", nextRowMap);
	}

	/**
	 * Carries one column's totals between calculation and display: sumValue is the plain sum,
	 * floatButtomSumValue the value of the summary type (max, min or the running total behind an
	 * average), and controlDynObj the currency object used to format amounts.
	 */
	private static class EntrySummary {
		private String key;
		// 金额字段key
		private String amountFieldKey;
		// 金额字段对应的币别字段key
		private String currencyKey;
		// 合计值
		private BigDecimal sumValue;
		// 浮动合计值
		private BigDecimal floatButtomSumValue;

		// 合计方式
		private int summary;
		// 元素
		private DynamicObject controlDynObj;
		//个性化格式
		private FormatObject formatObject;

		public String getAmountFieldKey() {
			return amountFieldKey;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public void setAmountFieldKey(String amountFieldKey) {
			this.amountFieldKey = amountFieldKey;
		}

		public String getCurrencyKey() {
			return currencyKey;
		}

		public void setCurrencyKey(String currencyKey) {
			this.currencyKey = currencyKey;
		}

		public BigDecimal getSumValue() {
			return sumValue;
		}

		public void setSumValue(BigDecimal sumValue) {
			this.sumValue = sumValue;
		}

		public BigDecimal getFloatButtomSumValue() {
			return floatButtomSumValue;
		}

		public void setFloatButtomSumValue(BigDecimal floatButtomSumValue) {
			this.floatButtomSumValue = floatButtomSumValue;
		}

		public DynamicObject getControlDynObj() {
			return controlDynObj;
		}

		public void setControlDynObj(DynamicObject controlDynObj) {
			this.controlDynObj = controlDynObj;
		}

		public int getSummary() {
			return summary;
		}

		public void setSummary(int summary) {
			this.summary = summary;
		}

		private FormatObject getCurrentFormatObject() {
			return getFormatObject();
		}

		/**
		 * The user's format is fetched through the internationalisation service once per summary
		 * and then reused.
		 */
		private FormatObject getFormatObject() {
			if (formatObject == null) {
				IInteService inteService = ServiceFactory.getService(IInteService.class);
				Map<String, Object> fmt = inteService.getUserFormat(RequestContext.get().getCurrUserId());
				formatObject = getFormat(fmt);
			}
			return formatObject;
		}

		/**
		 * Copies each non-empty number, time and currency section of the user format into a
		 * FormatObject; the date format entry is always read.
		 */
		private FormatObject getFormat(Map<String, Object> userFormat) {
			FormatObject result = new FormatObject();
			Map<String, Object> numberFormat = (Map<String, Object>) userFormat.get("numberFormat");
			Map<String, Object> timeFormat = (Map<String, Object>) userFormat.get("timeFormat");
			Map<String, Object> currencyFormat = (Map<String, Object>) userFormat.get("currencyFormat");
			if (!numberFormat.isEmpty()) {
				String fmt = SerializationUtils.toJsonString(numberFormat);
				result.setNumberFormat(SerializationUtils.fromJsonString(fmt, NumberFormatObject.class));
			}
			if (!timeFormat.isEmpty()) {
				String fmt = SerializationUtils.toJsonString(timeFormat);
				result.setTimeFormat(SerializationUtils.fromJsonString(fmt, TimeFormatObject.class));
			}
			if (!currencyFormat.isEmpty()) {
				String fmt = SerializationUtils.toJsonString(currencyFormat);
				result.setCurrencyFormat(SerializationUtils.fromJsonString(fmt, CurrencyFormatObject.class));
			}
			result.setDateFormat(new DateFormatObject(userFormat.get("dateFormat").toString()));
			return result;
		}

		/**
		 * Count returns the row count as text, a missing bottom value gives an empty string, and
		 * an average divides the running total by the row count with 32 decimal places, half up,
		 * so 100 over 3 rows gives 33.333... before formatting. Zero rows give an average of zero.
		 */
		private String getFormatValue(DecimalEdit decimalEdit, int rowCount) {
			if(decimalEdit.getSummary() == SummaryType.COUNT.getValue()) {
				return String.valueOf(rowCount);
			}
			BigDecimal value = getFloatButtomSumValue();
			if (value == null)
				return "";
			if(decimalEdit.getSummary() == SummaryType.AVG.getValue()) {
				if(rowCount == 0) {
					value = BigDecimal.ZERO;
				}else {
					value = value.divide(new BigDecimal(rowCount), 32, BigDecimal.ROUND_HALF_UP);// 计算平均值
				}
			}

			return getFormatValueForDecimal(decimalEdit, value);
		}

		/**
		 * Amounts need a currency object and use its sign and amount precision, with grouping
		 * turned off for voucher editors; the changes are made on the cached FormatObject. Other
		 * decimals are rounded half up to the property's scale, so scale 2 turns 3.14159 into
		 * 3.14.
		 */
		private String getFormatValueForDecimal(DecimalEdit control, BigDecimal value) {
			if (control instanceof AmountEdit) {// 金额
				DynamicObject controlDynObj = getControlDynObj();
				if (controlDynObj == null || value == null) {
					return "";
				}
				FormatObject formatObj = getCurrentFormatObject();
				String currencySymbol = controlDynObj.getString("sign");
				int minimumFractionDigits = controlDynObj.getInt(AMTPRECISION);
				formatObj.getCurrencyFormat().setCurrencySymbols(currencySymbol);
				formatObj.getCurrencyFormat().setMinimumFractionDigits(minimumFractionDigits);
				if (((AmountEdit) control).isVoucherEditor()) {
					formatObj.getCurrencyFormat().setGroupingUsed(false);
				}
				return FormatFactory.get(FormatTypes.Currency).getFormat(formatObj).format(value);
			} else {
				DecimalProp property = (DecimalProp) control.getProperty();
				int precision = property.getScale();
				return value.setScale(precision, BigDecimal.ROUND_HALF_UP).toPlainString();
			}
		}
	}

	/**
	 * Keeps saved rows in their saved order when metadata still has their key, takes each one's
	 * name from metadata and merges children the same way; metadata rows not saved are appended in
	 * metadata order, and saved rows whose key left the metadata are dropped. For example metadata
	 * A, B, C and saved C, X, A give C, A, B. Either list empty returns the metadata as it is.
	 */
	private static java.util.List<GridConfigurationRow> combineRuntimeMeta(java.util.List<GridConfigurationRow> metaGridConfig,
																		   java.util.List<GridConfigurationRow> userGridConfig) {
		if (CollectionUtils.isEmpty(metaGridConfig) || CollectionUtils.isEmpty(userGridConfig)) {
			return metaGridConfig;
		} else {
			Map<String, GridConfigurationRow> colsMetaMap = metaGridConfig.stream().collect(Collectors.toMap(GridConfigurationRow::getFieldKey, Function.identity(), (o1, o2) -> o1, LinkedHashMap::new));
			java.util.List<GridConfigurationRow> newMeta = new ArrayList<>(metaGridConfig.size());
			Iterator<GridConfigurationRow> it = userGridConfig.iterator();

			while(it.hasNext()) {
				GridConfigurationRow userConfig = it.next();
				String fieldKey = userConfig.getFieldKey();
				GridConfigurationRow colMeta = colsMetaMap.get(fieldKey);
				if (colMeta != null) {
					userConfig.setFieldName(colMeta.getFieldName());
					newMeta.add(userConfig);
					java.util.List<GridConfigurationRow> children = colMeta.getChildren();
					userConfig.setChildren(combineRuntimeMeta(children, userConfig.getChildren()));
					colsMetaMap.remove(fieldKey);
				}
			}

			newMeta.addAll(colsMetaMap.values());
			return newMeta;
		}
	}

	
	/**
	 * Changing the page size always goes back to page 1; the pager listeners are told and the page
	 * is bound only when the fetch is allowed.
	 */
	@Override
	@KSMethod
	public void setPageRows(int rows) {
		GridState entryState = getEntryState();
		
		int currentPageIndex = 1;
		entryState.setCurrentPageIndex(currentPageIndex);
		entryState.setPageRows(rows);
		if (onFetchPageData(currentPageIndex, rows)) {
			firePagerClick(entryState.getCurrentPageIndex(), rows);
			bindPageData(null);
		}
	}

	public void suppressSelectAll() {
		Map<String, Object> item = new HashMap<>();
		item.put("suppressSelectAll", true);
		getView().updateControlMetadata(this.getKey(), item);
	}
	public void setRowDataByNumber(java.util.List<Map<String, Object>> rowData) {

		new EntryGridSetRowData(this).setRowData(rowData);
	}

	/**
	 * Merges the new values into the user's stored setting: keys already stored are overwritten
	 * and new keys are added, so stored a=1, b=2 with new b=3 become a=1, b=3. The first save
	 * stores the new values alone.
	 */
	public void saveGridViewWidth(Map<String, Object> setting) {
		UserConfigQuery userConfigQuery = new UserConfigQuery();
		UserConfig userConfig = userConfigQuery.getUserConfig(getSettingKey(), RequestContext.get().getCurrUserId());
		String oldSetting = userConfig.getSetting();

		Map<String,Object> settingMap = new HashMap<>(setting);
		if(StringUtils.isBlank(oldSetting)){
			//首次保存
			getModel().setCurrUserSetting(RequestContext.get().getCurrUserId(), getSettingKey(),SerializationUtils.toJsonString(settingMap));
			return;
		}
		//已有设置上合并本次的值：同键更新，新键加入
		settingMap = SerializationUtils.fromJsonString(oldSetting, Map.class);
		settingMap.putAll(setting);
		getModel().setCurrUserSetting(RequestContext.get().getCurrUserId(), getSettingKey(),SerializationUtils.toJsonString(settingMap));
	}

	private String getSettingKey() {
		return getView().getFormShowParameter().getSettingKey();
	}

	/**
	 * 按默认过滤条件过滤分录
	 * @param filterRows 过滤条件
	 */
	@KSMethod
	public void getGridDataByDefaultFilterRow(java.util.List<SimpleFilterRow> filterRows) {
		// Default filters are applied without being saved to the page cache, so
		// resetWebFilterAndSort does not restore them.
		EntryQueryParam entryQueryParam = buildDefaultFilterRows(filterRows);
		filterEntry(entryQueryParam, false);
	}
	@KSMethod
	public void getGridDataByFilter(java.util.List<Map<String, java.util.List<Object>>> filter) {
		EntryQueryParam entryQueryParam = buildFilterCondition(filter);
		filterEntry(entryQueryParam,true);

	}

	/**
	 * A blank column name or sort style 0 clears the sorting.
	 */
	@KSMethod
	public void setRowSort(String columnName, int sortStyle) {
		EntryQueryParam entryQueryParam = buildSortRule(columnName, sortStyle);
		filterEntry(entryQueryParam,true);
	}

	/**
	 * Nothing happens when the target or any source index is below -1; the source indexes are
	 * sorted ascending before the drag operation runs.
	 */
	@KSMethod
	public void dragRows(java.util.List<Integer> formIndexList, int toIndex) {
		try (EntityTraceSpan span = EntityTracer.create("EntryGrid", "dragRows")) {
			if(span.isRealtime()) {
				span.addTag("toIndex", String.valueOf(toIndex));
				span.addLocaleTag("formIndexList", formIndexList);
			}
			if(toIndex < -1) {
				return;
			}else {
				int[] formIndexs = new int[formIndexList.size()];
				for (int i = 0; i < formIndexList.size(); i ++) {
					if(formIndexList.get(i) < -1) {
						return;
					}else {
						formIndexs[i] = formIndexList.get(i);
					}
				}
				Arrays.sort(formIndexs);
				DragEntryRow dragEntryRow = new DragEntryRow(this.getEntryKey(), this.getKey(), getView(), formIndexs, toIndex);
				dragEntryRow.invokeOperation();
			}
		}

	}
	/**
	 * A null parameter does nothing. Listeners may change or cancel the query; on cancel the
	 * client filter and sort are cleared unless saved ones exist, and the saved ones are re-sent.
	 * Otherwise the model filters the entry, user-driven queries are saved in the page cache, and
	 * the grid is fully rebound.
	 */
	private void filterEntry(EntryQueryParam entryQueryParam, boolean isShow) {
		try (EntityTraceSpan span = EntityTracer.create("EntryGrid", "filterEntry")) {
			if (span.isRealtime()) {
				span.addLocaleTag("entryQueryParam", entryQueryParam);
				span.addLocaleTag("isShow", isShow);
			}
			if (entryQueryParam == null) {
				return;
			}
			EntryGridFilterEntryEvent event = this.triggerBeforeFilterEntryEvent(entryQueryParam);
			if (event.isCancel()) {
				EntryQueryParam queryParamPageCache = getPageCacheQueryParam();
				if(queryParamPageCache == null || CollectionUtils.isEmpty(queryParamPageCache.getFilterItems())) {
					this.callClientActionResetFilter(new Object[0]);
				}
				if(queryParamPageCache == null || CollectionUtils.isEmpty(queryParamPageCache.getSortItems())) {
					this.callClientActionSetGridSorting(new Object[0]);
				}
				this.resetWebFilterAndSort();
				return;
			}
			entryQueryParam = event.getQueryParam();
			IDataModel model = view.getService(IDataModel.class);
			model.filterEntry(entryKey, entryQueryParam);
			if (isShow) {
				savePageCacheQueryParam(entryQueryParam);
			}
			bindData(null);
		}
	}
	/**
	 * Text that does not match a total type is ignored.
	 */
	public void setTotalType(String totalType) {
		TotalType totalTypeEnum = TotalType.createTotalType(totalType);
		if(totalTypeEnum != null) {
			Map<String, Object> meta = new HashMap<>(1);
			meta.put("totalType", totalTypeEnum.getValue());
			this.getView().updateControlMetadata(this.key, meta);
		}
	}

	public void showAllFieldInput(boolean showAllFieldInput) {
		Map<String, Object> meta = new HashMap<>(1);
		meta.put("safi",showAllFieldInput);
		this.getView().updateControlMetadata(this.key, meta);
	}
	private int getFilterRowCount() {
		IDataModel model = view.getService(IDataModel.class);
		if(this.getEntryKey()==null) {
			throw new KDBizException(BosErrorCode.bOS,
					ResManager.loadKDString("移动表单中配置的单据体未关联单据体。", "EntryGrid_0", BOS_FORM_METADATA, new Object[0]));
		}

		return model.getFilterEntryRowCount(this.getEntryKey());
	}

	private DynamicObject[] getFilterEntryDataEntities(int startIndex, int endIndex) {
		IDataModel model = view.getService(IDataModel.class);
		return model.getFilterEntryRows(getEntryKey(), startIndex, endIndex);
	}

	/**
	 * Sent only in server filter mode; any setPageConfig action already queued is replaced rather
	 * than added to.
	 */
	private void setEntryGridPageConfig() {
		if(!isServerFilterModle()) {
			return;
		}
		Map<String, Object> returnData = new HashMap<String, Object>(1);
		returnData.put(IS_SERVERFILTERMODLE, true);
		Map<String, Object> map = new HashMap<String, Object>(1);
		map.put("grid", returnData);
		setPageConfigAction(map);
	}

	private void setPageConfigAction(Map<String, Object> configData) {
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		proxy.removeAction("setPageConfig");
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("config", configData);
		paraMap.put("pageId", view.getPageId());
		proxy.addAction("setPageConfig", paraMap);
	}
	/**
	 * Reads the suppresscopy system parameter for the root organisation and, only when it is true,
	 * queues a metadata update with scp set for this grid.
	 */
	private void updateControlMeta() {
		java.util.List<Object >list=new ArrayList<>();
		list.add(getKey());
		Map<String, Object> map = new HashMap<String, Object>();
		AppParam param =new AppParam();
		param.setAppId(DevAppId);
		long rootOrgId = ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId();
		param.setOrgId(rootOrgId);
		param.setViewType("15");
		Map<String, Object> devParam = ParameterReader.loadSystemParameterFromCache(param);
		if(devParam.get(SUPPRESS_COPY)!=null && Boolean.parseBoolean(String.valueOf((devParam.get(SUPPRESS_COPY))))) {
			map.put("scp", true);
			list.add(map);
		}
		if(!map.isEmpty()){
			clientViewProxy.addAction("updateControlMetadata", list);
		}
	}
	
	/**
	 * 获取服务端过滤标志
	 * @return 后端过滤标志
	 */
	public boolean isServerFilterModle() {
		// The switch sticks for the page: once the model context or the page cache says true, true
		// is written to the page cache. Otherwise the bill parameter decides, false when it lacks
		// the property, and any exception is logged and treated as false.
		try {

			IPageCache pageCache = getView().getPageCache();
			if(Boolean.TRUE.equals(getModel().getContextVariable(MODEL_BOSENTRYSERVERFILTERSORT)) ||
					"true".equals(pageCache.get(MODEL_BOSENTRYSERVERFILTERSORT))) {
				pageCache.put(MODEL_BOSENTRYSERVERFILTERSORT, "true");
				return true;
			}
			DynamicObject billParamObj = ParameterReader
					.getBillParameter(getView().getEntityId());

			// 个性化过滤排序开关，默认关闭
			if (billParamObj == null || !billParamObj.getDataEntityType().getProperties()
					.containsKey(BOS_SERVERFILTERMODLE)) {
				return false;
			}

			return billParamObj.getBoolean(BOS_SERVERFILTERMODLE);
		} catch (Exception e) {
			log.error("判断当前表单是否开启后端过滤排序模式异常：", e);
			return false;
		}
	}

	/**
	 * Null when no rows are given or the entry has no query parameter in the model.
	 */
	private EntryQueryParam buildDefaultFilterRows(java.util.List<SimpleFilterRow> filterRows) {

		if (CollectionUtils.isEmpty(filterRows)) {
			return null;
		}
		EntryQueryParam param = getModel().getEntryQueryParam(entryKey);
		if(param == null) {
			// 单据体不在当前页面
			return null;
		}
		param.setDefaultFilterRows(filterRows);
		return param;
	}
	/**
	 * Each map holds FieldName, Compare and Value lists. The first map's Value decides: when
	 * empty, the listed fields only lose their old conditions. Otherwise each field's old
	 * conditions are replaced by one new condition, a single value or the whole value list when
	 * there are several; a field with no value or a null first value just loses its old condition.
	 */
	private EntryQueryParam buildFilterCondition(java.util.List<Map<String, java.util.List<Object>>> filterList) {

		if(CollectionUtils.isEmpty(filterList)) {
			return null;
		}

		EntryQueryParam param = getModel().getEntryQueryParam(entryKey);
		if(param == null) {
			// 单据体不在当前页面
			return null;
		}
		boolean isReset=false;
		if(filterList.get(0).get("Value").isEmpty()){
			isReset=true;
		}

		for(Map<String, java.util.List<Object>> map:filterList) {
			String fieldName = map.get(FILTER_FIELDNAME).get(0).toString();

			java.util.List<EntryFilterItemInfo> itemInfoList = param.getFilterItems();
			if (itemInfoList == null) {
				itemInfoList = new ArrayList<EntryFilterItemInfo>(10);
			}
			//去除同字段下的旧条件
			if(!itemInfoList.isEmpty()){
				Iterator<EntryFilterItemInfo> iterator=itemInfoList.iterator();
				while (iterator.hasNext()){
					EntryFilterItemInfo itemInfo=iterator.next();
					String oldFieldName=itemInfo.getPropName();
					if (fieldName.equals(oldFieldName)){
						iterator.remove();
					}
				}
			}
			if(!isReset){
				String compareTypeId = map.get(FILTER_COMPARE).get(0).toString();
				if(CollectionUtils.isEmpty(map.get("Value")) || map.get("Value").get(0) == null){
					continue;
				}
				EntryFilterItemInfo newItemInfo = new EntryFilterItemInfo(fieldName, map.get("Value").get(0).toString(), compareTypeId);
				if(map.get("Value").size() > 1){
					newItemInfo = new EntryFilterItemInfo(fieldName, map.get("Value"), compareTypeId);
				}
				IDataEntityProperty property = getModel().getProperty(fieldName);
				newItemInfo.setDisplayProps(EntityTypeUtil.getBasedataDisplayProps(property));
				itemInfoList.add(newItemInfo);
			}
			param.setFilterItems(itemInfoList);
		}
		return param;
	}
	/**
	 * Builds a single sort column with its basedata display properties; a blank name or style 0
	 * sets the sort items to null.
	 */
	private EntryQueryParam buildSortRule(String fieldName, int sortStyle) {

		EntryQueryParam param = getModel().getEntryQueryParam(entryKey);
		if(param == null) {
			// 单据体不在当前页面
			return null;
		}

		java.util.List<EntrySortItemInfo> itemInfoList = null;

		if(StringUtils.isNotBlank(fieldName) && sortStyle != 0) {

			itemInfoList = new ArrayList<EntrySortItemInfo>(1);
			EntrySortItemInfo sortItemInfo = new EntrySortItemInfo();
			sortItemInfo.setSortColumnName(fieldName);
			sortItemInfo.setSortStyle(sortStyle);

			IDataEntityProperty property = getModel().getProperty(fieldName);
			sortItemInfo.setDisplayProps(EntityTypeUtil.getBasedataDisplayProps(property));

			itemInfoList.add(sortItemInfo);
		}
		param.setSortItems(itemInfoList);
		return param;
	}

	/**
	 * Null when the filtered entry has no rows.
	 */
	private java.util.List<Integer> getFilterRkList() {
		IDataModel model = view.getService(IDataModel.class);
		int filterEntryRowCount = model.getFilterEntryRowCount(this.getEntryKey());
		if (filterEntryRowCount <= 0) {
			return null;
		}
		return model.getFilterEntryRowKeys(getEntryKey(), 0, filterEntryRowCount);
	}

	/**
	 * When the saved query has filters or sorts and the model is in filter-and-sort mode, they are
	 * re-sent to the client: filters as k, v and cp entries, sorts as a column-to-style map.
	 * Otherwise the client's filter and sort are cleared and the saved query is dropped.
	 */
	private void resetWebFilterAndSort() {
		EntryQueryParam queryParamPageCache = getPageCacheQueryParam();
		if(queryParamPageCache == null || !queryParamPageCache.needFilterAndSort()){
			return;
		}
		if(getModel().isFilterAndSortModel(entryKey)) {
			java.util.List<EntryFilterItemInfo> filterItems = queryParamPageCache.getFilterItems();
			if(!CollectionUtils.isEmpty(filterItems)) {
				java.util.List<Map<String, Object>> list = new ArrayList<>(filterItems.size());
				for(EntryFilterItemInfo itemInfo : filterItems) {
					Map<String, Object> filterMap = new HashMap<>();
					filterMap.put("k", itemInfo.getPropName());
					filterMap.put("v", this.filterItemInfoValueHandle(itemInfo));
					filterMap.put("cp", Collections.singletonList(itemInfo.getCompareType()));
					list.add(filterMap);
				}
				callClientActionResetFilter(list);
			}
			java.util.List<EntrySortItemInfo> sortItems = queryParamPageCache.getSortItems();
			if(!CollectionUtils.isEmpty(sortItems)) {
				Map<String, Object> sortMap = new HashMap<>(sortItems.size());
				for(EntrySortItemInfo sortItem : sortItems) {
					sortMap.put(sortItem.getSortColumnName(), sortItem.getSortStyle());
				}
				callClientActionSetGridSorting(sortMap);
			}
		}else {
			java.util.List<EntryFilterItemInfo> filterItems = queryParamPageCache.getFilterItems();
			if(!CollectionUtils.isEmpty(filterItems)) {
				callClientActionResetFilter(new Object[0]);
			}
			java.util.List<EntrySortItemInfo> sortItems = queryParamPageCache.getSortItems();
			if(!CollectionUtils.isEmpty(sortItems)) {
				callClientActionSetGridSorting(new Object[0]);
			}
			removePageCacheQueryParam();
		}
	}

	/**
	 * Any queued call of the same method is removed first so only the latest state reaches the
	 * client.
	 */
	private void callClientActionSetGridSorting(Object parameter) {
		clientViewProxy.removeInvokeControlMethod(getKey(), CLIENTACTIONS_SETGRIDSORTING);
		clientViewProxy.invokeControlMethod(getKey(), CLIENTACTIONS_SETGRIDSORTING, parameter);
	}

	private void callClientActionResetFilter(Object parameter) {
		clientViewProxy.removeInvokeControlMethod(getKey(), CLIENTACTIONS_RESETFILTER);
		clientViewProxy.invokeControlMethod(getKey(), CLIENTACTIONS_RESETFILTER, parameter);
	}

	/**
	 * Date-time values are joined with commas into one element, so two dates d1 and d2 become a
	 * single entry d1,d2; other lists pass through and single values are wrapped in a one-element
	 * list.
	 */
	private Object filterItemInfoValueHandle(EntryFilterItemInfo itemInfo) {
		Control control = getView().getControl(itemInfo.getPropName());
		if(itemInfo.getValue() instanceof java.util.List) {
			java.util.List valueList = (java.util.List) itemInfo.getValue();
			if(control instanceof DateTimeEdit) {
				StringBuilder strBuilder = new StringBuilder();
				for(int i = 0; i < valueList.size(); i++) {
					strBuilder.append(valueList.get(i));
					if(i < valueList.size() - 1) {
						strBuilder.append(",");
					}
				}
				return Collections.singletonList(strBuilder);
			}else {
				return valueList;
			}
		}else {
			return Collections.singletonList(itemInfo.getValue());
		}
	}

	private void savePageCacheQueryParam(EntryQueryParam queryParam) {
		IPageCache pageCache = getView().getPageCache();
		pageCache.put(this.getPageCacheQueryParamKey(), SerializationUtils.toJsonString(queryParam));
	}

	private void removePageCacheQueryParam() {
		IPageCache pageCache = getView().getPageCache();
		pageCache.remove(this.getPageCacheQueryParamKey());
	}

	private EntryQueryParam getPageCacheQueryParam() {
		IPageCache pageCache = getView().getPageCache();
		String str = pageCache.get(this.getPageCacheQueryParamKey());
		if(str == null) {
			return null;
		}
		return SerializationUtils.fromJsonString(str, EntryQueryParam.class);
	}

	/**
	 * Saved queries are kept per entry key, so each entry restores its own filter and sort.
	 */
	private String getPageCacheQueryParamKey() {
		return "entryQueryParam." + entryKey;
	}

	/**
	 * Starts from the filtered row count, narrows it to the current page's rows under client-side
	 * paging with filtered totals, and, with a client-side filter active, uses the number of
	 * filtered row indexes; for example 250 rows on page 3 of 100 give 50.
	 */
	private int getSumWithFilterRowCount() {
		int rowCount = getRowCount();
		GridState entryState = getEntryState();
		Map<String, Object> entryFilter = entryState.getEntryFilter();
		// sumWithFilter = true时，合计区域显示过滤后的合计值；sumWithFilter =
		// false时，合计区域显示总合计值
		if (!isServerFilterModle() && isSumWithFilter() && isNeedPaged()) {// 分页情况
																			// 客户端仅合计页面合计
			int startIndex = (entryState.getCurrentPageIndex().intValue() - 1) * entryState.getPageRows().intValue();
			int endIndex = Math.min(startIndex + getPageRow(), getRowCount());
			endIndex = Math.max(startIndex, endIndex);
			rowCount = endIndex - startIndex;
		}
		if (!isServerFilterModle() && isClientEntryFilterChanged()) {
			rowCount = ((java.util.List<Integer>) entryFilter.get("filterRowIndexs")).size();
		}
		return rowCount;
	}

	/**
	 * True only when totals follow the filter and the client has reported an active filter as a
	 * Boolean true.
	 */
	private boolean isClientEntryFilterChanged() {
		Map<String, Object> entryFilter = getEntryState().getEntryFilter();
		return isSumWithFilter()
				&& entryFilter.get("entryFilterChanged") instanceof Boolean
				&& (boolean) entryFilter.get("entryFilterChanged");
	}

	/**
	 * Every listener sees the same event, so a later listener sees the query and cancel flag left
	 * by earlier ones.
	 */
	private EntryGridFilterEntryEvent triggerBeforeFilterEntryEvent(EntryQueryParam queryParam) {
		EntryGridFilterEntryEvent event = new EntryGridFilterEntryEvent(this, queryParam);
		for(EntryGridFilterEntryListener listener : filterEntryListeners) {
			try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, listener.getClass().getName()+".beforeFilterEntry")) {
				listener.beforeFilterEntry(event);
			}
		}
		return event;
	}
}
