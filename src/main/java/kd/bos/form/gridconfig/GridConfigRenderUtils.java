/*
 * Builds the client-side column layout of an entry grid by merging the grid's client metadata with
 * the user's saved column settings, the grid's freeze list and its initial-visibility list.
 * renderGridConfig(view, entryId) loads the saved rows and hands them to updateGridConfig, and
 * resetGridConfig calls it with isReset set. The steps run in this order: send isCellSum, find the
 * entry metadata, combine the rows with it, and in server-filter mode add columns for unlisted
 * grid items and set sort and filter options. The result goes to the client through
 * IClientViewProxy after any identical pending call is removed.
 */
package kd.bos.form.gridconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.filter.ListColumnCompareHelper;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormUserConfig;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.flex.FlexSplitColsCache;
import kd.bos.form.flex.FlexSplitColumn;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListColumnConfig;
import kd.bos.list.IListColumnGroupConfig;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.param.constant.UserParaType;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.userconfig.GridConfigDAO;

public class GridConfigRenderUtils {

	/**
	 * Key under which client metadata lists its nested controls; getEntryRuntimeMeta descends
	 * through it to find the grid.
	 */
	private static final String KEY_ITEMS = "items";

	public static final String ENTRYFIELD_SETTING = "entryfield_setting";
	public static final String SETTING_IN_ENTRY = "setting_in_entry";

	private static final String CHILDREN = "children";

	/**
	 * Type name given to every trace span opened here.
	 */
	private static final String TYPE_NAME = "GridConfigUitls";

	private static final String SPAN_COMPARETYPES = "compareTypes";

	private static final String SPAN_FIELDNAME = "fieldname";

	private static final String UPDATE_GRIDCOLUMN_METADATA = "updateGridColumnMetaData";

	/**
	 * Entry metadata key for an integer that, when present, decides sort and filter support for
	 * all columns and overrides each column's own flag.
	 */
	private static final String KEY_ORDERANDFILTER = "orderAndFilter";

	/**
	 * Props copied from the metadata into updates in server-filter mode;
	 * isEqUpdateGridColumnMetaData skips them when it compares two update calls.
	 */
	private static final List<String> FILTERANDSORT_COLUMN_PROPS = Arrays.asList("sort", "filter", "filterItems",
			"isBaseData", "comboItems");

	private GridConfigRenderUtils() {
	}

	/**
	 * Sends a complete rebuilt column list through createGridColumns instead of only the changes.
	 * Dynamic columns are appended first, so the freeze, visibility and operator steps also reach
	 * them; mergeConfigAndMeta then reorders by the setting.
	 */
	@Deprecated
	public static void renderGridConfig(IFormView view, String entryId,
			List<GridConfigurationRow> gridConfigurationRows) {
		setCellSum(view, entryId);
		List<Map<String, String>> freezeList = null;
		List<Map<String, String>> initField = null;
		Control control = view.getControl(entryId);
		if (control instanceof EntryGrid) {
			freezeList = ((EntryGrid) view.getControl(entryId)).getFreezeList();
			initField = ((EntryGrid) view.getControl(entryId)).getInitField();
		}

		String formId = view.getFormShowParameter().getFormId();
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		// Does nothing beyond the cell-sum call unless there are saved rows, frozen columns,
		// initial-visibility entries or server filtering.
		if (!CollectionUtils.isEmpty(gridConfigurationRows) || !CollectionUtils.isEmpty(freezeList)
				|| isServerFilterModle(control) || !CollectionUtils.isEmpty(initField)) {
			Map<String, Object> entryMeta = getEntryRuntimeMeta(formId, entryId);
			if (entryMeta != null) {
				Map<String, Object> configMeta = new HashMap<String, Object>(16);
				// This list is the one held by entryMeta, so adding to it or changing it also
				// changes entryMeta.
				List<Map<String, Object>> columnMeta = (List<Map<String, Object>>) entryMeta.get("columns");

				List<Map<String, Object>> dynamicCreateColumns = getDynamicCreateColumns(view, entryId, columnMeta);
				if (!CollectionUtils.isEmpty(dynamicCreateColumns)) {
					columnMeta.addAll(dynamicCreateColumns);
				}

				if (!CollectionUtils.isEmpty(freezeList)) {
					setListColumnFixed(columnMeta, freezeList);
				}

				if (!CollectionUtils.isEmpty(initField)) {
					setInitField(columnMeta, initField);
				}

				if (isServerFilterModle(control)) {
					setColumnCompareOperators(view, columnMeta, entryMeta.get(KEY_ORDERANDFILTER));
				}
				// The first two metadata columns keep their place, and the rest follow the order
				// of the saved rows.
				List<Map<String, Object>> reorderMeta = mergeConfigAndMeta(columnMeta, gridConfigurationRows);
				entryMeta.put("columns", reorderMeta);
				configMeta.putAll(entryMeta);

				// drop a pending createGridColumns call with columns for this grid before sending the new one
				proxy.removeInvokeControlMethod(param -> Optional.ofNullable(param)
						.filter(p -> entryId.equals(p.getkey()) && "createGridColumns".equals(p.getmethodname()))
						.map(p -> p.getargs())
						.filter(args -> args.length > 0 && (args[0] instanceof Map<?, ?>)
								&& ((Map<?, ?>) args[0]).containsKey("columns"))
						.isPresent());
				// Sends every key of the entry metadata with the reordered columns.
				proxy.invokeControlMethod(entryId, "createGridColumns", configMeta);
			}

		}
	}

	/**
	 * Without an IFormUserConfig service the rows come straight from GridConfigDAO. Otherwise they
	 * come from the user config under the key built from form and entry, and a missing or blank
	 * setting gives an empty list. An empty list still leads to a client update when the grid has
	 * frozen columns, initial-visibility entries or server filtering.
	 */
	public static void renderGridConfig(IFormView view, String entryId) {
		List<GridConfigurationRow> gridConfigurationRows = null;
		IFormUserConfig service = view.getService(IFormUserConfig.class);
		if (service == null) {
			GridConfigDAO gridConfigDAO = new GridConfigDAO();
			gridConfigurationRows = gridConfigDAO.getGridConfig(view.getFormShowParameter().getFormId(), entryId);
		} else {
			String key = GridConfigDAO.buildUserConfigKey(view.getFormShowParameter().getFormId(), entryId);
			UserConfig userConfig = service.loadUserConfig(key);
			if (userConfig == null || StringUtils.isBlank(userConfig.getSetting())) {
				gridConfigurationRows = new ArrayList<>();
			} else {
				gridConfigurationRows = SerializationUtils.fromJsonStringToList(userConfig.getSetting(),
						GridConfigurationRow.class);
			}
		}

		updateGridConfig(view, entryId, gridConfigurationRows);
	}

	/**
	 * With isReset set, updateGridConfig goes on even without user rows and sends each column's
	 * metadata visibility and alignment.
	 */
	public static void resetGridConfig(IFormView view, String entryId) {
		updateGridConfig(view, entryId, null, true);
	}

	private static void updateGridConfig(IFormView view, String entryId,
			List<GridConfigurationRow> userGridConfigurationRows) {
		updateGridConfig(view, entryId, userGridConfigurationRows, false);
	}

	/**
	 * Works out only the changes against the metadata and sends them through
	 * updateGridColumnMetaData. The entity rows are the visible metadata columns. Saved user rows
	 * reorder and override them, and each resulting row becomes a small update map. In
	 * server-filter mode the update maps also carry sort and filter props, including those of the
	 * dynamically created columns.
	 */
	private static void updateGridConfig(IFormView view, String entryId,
			List<GridConfigurationRow> userGridConfigurationRows, boolean isReset) {
		// The span is closed by try-with-resources on every return path, early returns included.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "updateGridConfig")) {
			if (span.isRealtime()) {
				span.addTag("entryId", entryId);
				span.addLocaleTag("userGridConfigurationRows", userGridConfigurationRows);
				span.addLocaleTag("isReset", isReset);
			}

			// Placed before the early returns, so the client gets isCellSum even when no column
			// update follows.
			setCellSum(view, entryId);
			String formId = view.getFormShowParameter().getFormId();
			IClientViewProxy proxy = view.getService(IClientViewProxy.class);
			Control control = view.getControl(entryId);
			List<Map<String, String>> freezeList = null;
			List<Map<String, String>> initField = null;
			if (control instanceof EntryGrid) {
				freezeList = ((EntryGrid) view.getControl(entryId)).getFreezeList();
				initField = ((EntryGrid) view.getControl(entryId)).getInitField();
			}

			List<GridConfigurationRow> gridConfigurationRows = null;
			boolean serverFilterModle = isServerFilterModle(control);
			// A reset skips this check and always goes on to rebuild the columns from the
			// metadata.
			if (!isReset && CollectionUtils.isEmpty(userGridConfigurationRows) && CollectionUtils.isEmpty(freezeList)
					&& !serverFilterModle && CollectionUtils.isEmpty(initField)) {
				// nothing to apply
				return;
			}

			// getFieldApInfo parses its own copy of the metadata and drops rk, seq and columns
			// hidden in the current status. If no column is left, nothing is sent, even on reset.
			List<GridConfigurationRow> entityGridConfigurationRows = getFieldApInfo(view, formId, entryId);
			if (CollectionUtils.isEmpty(entityGridConfigurationRows)) {
				return;
			}

			// Parsed again, so this copy still holds rk and seq, which getSysColumnList looks up
			// later.
			Map<String, Object> entryMeta = getEntryRuntimeMeta(formId, entryId);
			if (entryMeta != null) {
				List<Map<String, Object>> columnMetas = (List<Map<String, Object>>) entryMeta.get("columns");
				if (!CollectionUtils.isEmpty(freezeList)) {
					// Both sides are marked, so a frozen row and its metadata agree and
					// getUpdateGridConfigurationList only sends isFixed true for the row.
					setListColumnFixed(entityGridConfigurationRows, freezeList);
					setListColumnFixed(columnMetas, freezeList);
				}
				if (!CollectionUtils.isEmpty(initField)) {
					setInitField(entityGridConfigurationRows, initField);
				}
				// user settings first, then the remaining entity columns
				if (!CollectionUtils.isEmpty(userGridConfigurationRows)) {
					// User rows whose column still exists come first, in saved order, and the
					// other entity rows follow.
					gridConfigurationRows = combineGridConfigurationRow(userGridConfigurationRows,
							entityGridConfigurationRows);
				} else {
					gridConfigurationRows = entityGridConfigurationRows;
				}
				if (columnMetas == null || columnMetas.size() <= 0) {
					return;
				}
				List<Map<String, Object>> dynamicColumnList = null;
				// Dynamic columns are appended before the lookup map is built, so the map also
				// holds them and their sort and filter flags.
				if (serverFilterModle) {
					dynamicColumnList = getDynamicCreateColumns(view, entryId, columnMetas);
					if (!CollectionUtils.isEmpty(dynamicColumnList)) {
						columnMetas.addAll(dynamicColumnList);
					}
					setColumnCompareOperators(view, columnMetas, entryMeta.get(KEY_ORDERANDFILTER));
				}

				// Flat map from dataIndex to column metadata, children included, used to look up
				// each row's metadata values.
				Map<String, Map<String, Object>> columnMetaMap = getColumnMetaMap(columnMetas);
				List<Map<String, Object>> updateGridConfigurationList = getUpdateGridConfigurationList(
						gridConfigurationRows, columnMetaMap, isReset, serverFilterModle);

				// The saved rows do not cover dynamic columns, so each one gets its own entry
				// carrying only sort and filter props.
				if (!CollectionUtils.isEmpty(dynamicColumnList)) {
					updateGridConfigurationList
							.addAll(getUpdateGridConfigurationByDynamicColumnList(columnMetaMap, dynamicColumnList));
				}
				Map<String, Object> configMeta = new HashMap<String, Object>(1);
				// rk and seq entries go in front of the column updates. If there are no updates,
				// an empty map is still sent.
				if (!CollectionUtils.isEmpty(updateGridConfigurationList)) {
					List<Map<String, Object>> sysColumnList = getSysColumnList(columnMetaMap);

					sysColumnList.addAll(updateGridConfigurationList);
					configMeta.put("columns", sysColumnList);
				}

				if (span.isRealtime()) {
					span.addLocaleTag("serverFilterModle", serverFilterModle);
					span.addLocaleTag("columnMetaMap", columnMetaMap);
					span.addLocaleTag("freezeList", freezeList);
					span.addLocaleTag("dynamicColumnList", dynamicColumnList);
					span.addLocaleTag("configMeta", configMeta);
				}

				// drop an identical pending update call for this grid before sending the new one
				proxy.removeInvokeControlMethod(param -> Optional.ofNullable(param)
						.filter(p -> entryId.equals(p.getkey()) && UPDATE_GRIDCOLUMN_METADATA.equals(p.getmethodname()))
						.map(p -> p.getargs())
						.filter(args -> args.length > 0 && (args[0] instanceof Map<?, ?>)
								&& GridConfigRenderUtils.isEqUpdateGridColumnMetaData(configMeta, (Map<?, ?>) args[0]))
						.isPresent());
				proxy.invokeControlMethod(entryId, UPDATE_GRIDCOLUMN_METADATA, configMeta);
			}
		}
	}

	/**
	 * Sends the unchanged metadata through createGridColumns, so the client rebuilds the grid
	 * without user settings, freezing or dynamic columns.
	 */
	public static void disableGridConfig(IFormView view, String entryId) {
		Map<String, Object> entryMeta = getEntryRuntimeMeta(view.getFormShowParameter().getFormId(), entryId);
		if (entryMeta != null) {
			List<Map<String, Object>> columnMeta = (List<Map<String, Object>>) entryMeta.get("columns");
			entryMeta.put("columns", columnMeta);
			IClientViewProxy proxy = view.getService(IClientViewProxy.class);
			proxy.invokeControlMethod(entryId, "createGridColumns", entryMeta);
		}
	}

	/**
	 * A form without this entry gives an empty column list and so no rows. The rk and seq columns
	 * are removed from this parsed copy before the rows are built.
	 */
	public static List<GridConfigurationRow> getFieldApInfo(IFormView view, String formId, String entryId) {
		Map<String, Object> entryMeta = getEntryRuntimeMeta(formId, entryId);
		List<Map<String, Object>> columnMeta = (entryMeta == null) ? new ArrayList<>()
				: (List<Map<String, Object>>) entryMeta.get("columns");
		// skip the rk and seq columns
		Iterator<Map<String, Object>> iterator = columnMeta.iterator();
		while (iterator.hasNext()) {
			Map<String, Object> colMeta = iterator.next();
			Object dataIndex = colMeta.get("dataIndex");
			if ("rk".equals(dataIndex) || "seq".equals(dataIndex)) {
				iterator.remove();
			}
		}
		return buildGridConfiguration(view, columnMeta);
	}

	/**
	 * Turns each visible metadata column into a row holding its header, pixel width, alignment and
	 * dataIndex, and recurses into child columns. Columns hidden in the current form or bill
	 * status are left out, and so are their children.
	 */
	private static List<GridConfigurationRow> buildGridConfiguration(IFormView view,
			List<Map<String, Object>> columnMeta) {
		List<GridConfigurationRow> currentFields = new ArrayList<>(columnMeta.size());
		for (int i = 0; i < columnMeta.size(); i++) {
			Map<String, Object> colMeta = columnMeta.get(i);
			// A missing "vi" counts as 63, every bit set. A column whose value lacks bit 8 is
			// skipped whatever the status.
			int visible = colMeta.get("vi") == null ? 63 : Integer.parseInt(colMeta.get("vi").toString());
			if ((visible & 8) != 8) {
				continue;
			}

			// skip columns hidden in the current status
			if (view instanceof IBillView) {
				// Bill views check all five bill statuses, each against its own bit. For example
				// vi 14 (2, 4 and 8) is kept in EDIT and VIEW but skipped in ADDNEW, SUBMIT and
				// AUDIT.
				BillOperationStatus billOperationStatus = ((BillShowParameter) view.getFormShowParameter())
						.getBillStatus();
				if ((billOperationStatus == BillOperationStatus.ADDNEW && (visible & 1) != 1)
						|| (billOperationStatus == BillOperationStatus.EDIT && (visible & 2) != 2)
						|| (billOperationStatus == BillOperationStatus.VIEW && (visible & 4) != 4)
						|| (billOperationStatus == BillOperationStatus.SUBMIT && (visible & 16) != 16)
						|| (billOperationStatus == BillOperationStatus.AUDIT && (visible & 32) != 32)) {
					continue;
				}
			} else {
				OperationStatus operationStatus = view.getFormShowParameter().getStatus();
				if ((operationStatus == OperationStatus.ADDNEW && (visible & 1) != 1)
						|| (operationStatus == OperationStatus.EDIT && (visible & 2) != 2)
						|| (operationStatus == OperationStatus.VIEW && (visible & 4) != 4)) {
					continue;
				}
			}

			LocaleString name = new LocaleString();
			if (colMeta.get("header") != null) {
				for (Map.Entry<String, String> entry : ((Map<String, String>) colMeta.get("header")).entrySet()) {
					name.setItem(entry.getKey(), entry.getValue());
				}
			}
			int width = 0;
			if (colMeta.get("w") != null) {
				for (Map.Entry<String, String> entry : ((Map<String, String>) colMeta.get("w")).entrySet()) {
					if (StringUtils.isNotBlank(entry.getValue()) && !entry.getValue().contains("%")) {
						// The first non-blank entry without "%" sets the width; "120.5px" gives
						// 120. With no such entry the width stays 0.
						width = Integer.parseInt(entry.getValue().replace("px", "").split("\\.")[0]);
						break;
					}
				}
			}
			Object align = colMeta.get("text-align");
			// Any alignment that is not a string becomes "default", and a dataIndex that is not a
			// string gives a null field key.
			String textAlign = align instanceof String ? (String) align : "default";
			Object dataIndex = colMeta.get("dataIndex"); 
			String key = dataIndex instanceof String ? (String) dataIndex : null;
			GridConfigurationRow bean = new GridConfigurationRow(name, width, textAlign, key);

			currentFields.add(bean);
			Object children = colMeta.get(CHILDREN);
			if (children != null) {
				bean.setChildren(buildGridConfiguration(view, (List<Map<String, Object>>) children));
			}
			
			// Runs after the children are set, so a flex column found in the page cache has its
			// children replaced by the split columns.
			buildGridConfigFlex(view, bean, colMeta);
		}

		return currentFields;
	}

	/**
	 * Adds the split columns of a flex field, read from the page cache, as children of the row.
	 */
	private static void buildGridConfigFlex(IFormView view, GridConfigurationRow bean, Map<String, Object> colMeta) {
		
		// Returns early only when the editor map names another type. A column with no editor map
		// still goes on to the page cache lookup.
		if (colMeta != null) {
			Object editor = colMeta.get("editor");
			if ((editor instanceof Map) && !StringUtils.equals("flexfield", (String)((Map)editor).get("type"))) {
				return;
			}
		}
		
		// For field key "f1" the split columns are read from page cache entry "f1.splitCols"; no
		// entry means the row keeps its children.
		String pageCacheKey = bean.getFieldKey() + ".splitCols";
		String flexSplitCols = view.getPageCache().get(pageCacheKey);
		if (StringUtils.isBlank(flexSplitCols)) {
			return;
		}
		FlexSplitColsCache flexSplitColsCache = SerializationUtils.fromJsonString(flexSplitCols,
				FlexSplitColsCache.class);
		Set<FlexSplitColumn> flexSplitColumnSet = flexSplitColsCache.getAllSplitColumnSet();

		List<GridConfigurationRow> flexChildren = new ArrayList<>(flexSplitColumnSet.size());

		for (FlexSplitColumn splitColumn : flexSplitColumnSet) {
			LocaleString columnName = splitColumn.getColumnName();
			String dataIndex = (String) splitColumn.getDataIndex();
			// Split columns get width 0 and "default" alignment, and their order follows the set's
			// iteration.
			GridConfigurationRow configurationRow = new GridConfigurationRow(columnName, 0, "default", dataIndex);
			flexChildren.add(configurationRow);
		}

		bean.setChildren(flexChildren);
	}

	/**
	 * Each call parses the form's client metadata afresh, so callers may change the returned map
	 * without touching other callers' copies.
	 */
	private static Map<String, Object> getEntryRuntimeMeta(String formId, String entryId) {
		MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
		String metadataString = metadataService.loadClientFormMeta(formId);
		Map<String, Object> meta = (Map<String, Object>) SerializationUtils.fromJsonString(metadataString, Map.class);
		return getEntryRuntimeMeta(entryId, meta);
	}

	/**
	 * Depth-first search through nested "items" lists. The first item whose id matches and that
	 * has a "columns" key wins, so a same-id item without columns is passed over and its children
	 * are searched. No match gives null.
	 */
	private static Map<String, Object> getEntryRuntimeMeta(String entryId, Map<String, Object> meta) {
		if (meta != null && meta.containsKey(KEY_ITEMS) && meta.get(KEY_ITEMS) instanceof List<?>) {
			List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get(KEY_ITEMS);
			if (items != null && !items.isEmpty()) {
				for (Map<String, Object> item : items) {
					if (item.containsKey("id") && item.containsKey("columns")
							&& Objects.equals(entryId, item.get("id"))) {
						return item;
					}
					Map<String, Object> metadata = getEntryRuntimeMeta(entryId, item);
					if (metadata != null) {
						return metadata;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Merges the user setting into the column metadata; the first two columns keep their place.
	 */
	private static List<Map<String, Object>> mergeConfigAndMeta(List<Map<String, Object>> columnMeta,
			List<GridConfigurationRow> setting) {
		// Lists of fewer than three columns come back unchanged, with the setting not applied.
		// Otherwise the first two columns are taken out of the caller's list, which shrinks it.
		// For example [rk, seq, a, b] with setting [b, a] gives [rk, seq, b, a].
		if (columnMeta != null && columnMeta.size() >= 3) {
			List<Map<String, Object>> newMeta = new ArrayList<>(columnMeta.size());
			newMeta.add(columnMeta.get(0));
			columnMeta.remove(0);
			newMeta.add(columnMeta.get(0));
			columnMeta.remove(0);
			newMeta.addAll(combineRuntimeMeta(columnMeta, setting));
			return newMeta;
		}
		return columnMeta;
	}

	/**
	 * Orders the columns by the setting and applies its width, alignment, hiding and freezing.
	 */
	private static List<Map<String, Object>> combineRuntimeMeta(List<Map<String, Object>> columnMeta,
			List<GridConfigurationRow> setting) {
		// An empty column list or setting leaves the metadata in its current order.
		if (CollectionUtils.isEmpty(columnMeta) || CollectionUtils.isEmpty(setting)) {
			return columnMeta;
		}
		// LinkedHashMap keeps metadata order for the columns left over at the end. With duplicate
		// dataIndex values only the first column is kept, and the others are dropped from the
		// result.
		Map<Object, Map<String, Object>> colsRunTimeMetaMap = columnMeta.stream()
				.collect(Collectors.toMap(item -> item.get("dataIndex"), Function.identity(), (o, o2) -> o,
						LinkedHashMap::new));
		List<Map<String, Object>> newMeta = new ArrayList<>(columnMeta.size());
		Iterator<GridConfigurationRow> it = setting.iterator();
		while (it.hasNext()) {
			GridConfigurationRow bean = it.next();
			String fieldKey = bean.getFieldKey();
			// Setting rows whose key has no metadata column are ignored.
			Map<String, Object> colMeta = colsRunTimeMetaMap.get(fieldKey);

			if (colMeta != null) {
				// A blank "vi" is filled with all six bits before hiding is applied, so a hidden
				// column ends at 0 and any other column at 63.
				if (StringUtils.isBlank(colMeta.get("vi"))) {
					colMeta.put("vi", 1 | 2 | 4 | 8 | 16 | 32);
				}
				if (bean.isHide()) {
					colMeta.put("vi", 0);
				}
				colMeta.put("isFixed", bean.isFreeze());
				if (bean.getColWidth() != 0) {
					// A non-zero width is stored as a LocaleString under the current request
					// language; 0 keeps the metadata width.
					colMeta.put("w", new LocaleString(RequestContext.get().getLang().name(), bean.getColWidth()));					
				}
				if (bean.getTextAlign() != null) {
					colMeta.put("text-align", bean.getTextAlign());
				}
				// Removed so the column is not added a second time among the leftovers.
				colsRunTimeMetaMap.remove(fieldKey);
				newMeta.add(colMeta);
				Object children = colMeta.get(CHILDREN);
				if (children != null) {
					// With no child rows in the setting, the recursive call hands back the child
					// list unchanged.
					colMeta.put(CHILDREN, combineRuntimeMeta((List<Map<String, Object>>) colMeta.get(CHILDREN),
							bean.getChildren()));
				}
			}

		}

		// columns not in the setting go last
		newMeta.addAll(colsRunTimeMetaMap.values());

		return newMeta;
	}

	/**
	 * Marks the columns that the freeze list freezes as fixed.
	 */
	public static void setListColumnFixed(List<?> listColumns, List<Map<String, String>> freezeList) {
		if (CollectionUtils.isEmpty(freezeList)) {
			return;
		}
		// resetFreezeList also writes "true" into the earlier entries of freezeList itself.
		Map<String, String> freezeMap = resetFreezeList(freezeList);
		String columnkey;
		for (Object column : listColumns) {
			if (column instanceof IListColumn) {
				columnkey = ((IListColumn) column).getListFieldKey();
				// A list column with no list field key falls back to its control key, and a column
				// with neither is skipped.
				if (StringUtils.isBlank(columnkey) && column instanceof AbstractListColumn) {
					columnkey = ((AbstractListColumn) column).getKey();
				}
				if (StringUtils.isBlank(columnkey)) {
					continue;
				}
				boolean isFreeze = Boolean.parseBoolean(freezeMap.get(columnkey));
				if (isFreeze) {
					((IListColumn) column).setFixed(isFreeze);
				}
			} else if (column instanceof IListColumnConfig) {
				columnkey = ((IListColumnConfig) column).getListFieldKey();
				if (StringUtils.isBlank(columnkey)) {
					continue;
				}
				boolean isFreeze = Boolean.parseBoolean(freezeMap.get(columnkey));
				if (isFreeze) {
					((IListColumnConfig) column).setFixed(isFreeze);
					// a frozen group freezes its items too
					if (column instanceof Container) {
						setFixed(column);
					}
				}
			} else if (column instanceof GridConfigurationRow) {
				columnkey = ((GridConfigurationRow) column).getFieldKey();
				if (StringUtils.isBlank(columnkey)) {
					continue;
				}
				boolean isFreeze = Boolean.parseBoolean(freezeMap.get(columnkey));
				if (isFreeze) {
					((GridConfigurationRow) column).setFreeze(isFreeze);
				}
			} else if (column instanceof Map) {
				// For metadata maps the key is "dataIndex", and the map gets "isFixed" as the
				// client reads it.
				columnkey = ((Map<String, String>) column).get("dataIndex") == null ? ""
						: ((Map<String, String>) column).get("dataIndex");
				if (StringUtils.isBlank(columnkey)) {
					continue;
				}
				boolean isFreeze = Boolean.parseBoolean(freezeMap.get(columnkey));
				if (isFreeze) {
					((Map<String, Object>) column).put("isFixed", isFreeze);
				}
			}
		}
	}

	/**
	 * Freezes all items of a column group, recursing into nested groups.
	 */
	private static void setFixed(Object column) {
		// Group configs are fixed and searched further, and plain list columns are fixed. Other
		// controls are left alone.
		if (column instanceof Container) {
			List<Control> items = ((Container) column).getItems();
			for (int i = 0; i < items.size(); i++) {
				Control control = items.get(i);
				if (control instanceof IListColumnGroupConfig) {
					((IListColumnGroupConfig) control).setFixed(true);
					setFixed(control);
				} else if (control instanceof AbstractListColumn) {
					((AbstractListColumn) control).setFixed(true);
				}

			}
		}

	}

	/**
	 * Freezes every column before the last frozen one and returns key to freeze flag.
	 */
	private static Map<String, String> resetFreezeList(List<Map<String, String>> freezeList) {
		// Freezes every entry before the last frozen one. For [a false, b false, c true, d false]
		// the last "true" is at index 2, so a and b become "true" and the map is a, b, c true and
		// d false. With no frozen entry the index stays 0 and nothing changes.
		Map<String, String> map = new HashMap<String, String>(16);
		boolean isFreeze;
		int index = 0;
		if (!CollectionUtils.isEmpty(freezeList)) {
			for (int i = freezeList.size() - 1; i >= 0; i--) {
				isFreeze = Boolean.parseBoolean(freezeList.get(i).get("isfreeze"));
				if (isFreeze) {
					index = i;
					break;
				}
			}
			for (int j = 0; j < index; j++) {
				freezeList.get(j).put("isfreeze", "true");
			}
			for (Map<String, String> freeze : freezeList) {
				map.put(freeze.get("freezelistkey"), freeze.get("isfreeze"));
			}
			return map;
		}
		return map;
	}

	/**
	 * For a duplicate "fieldkey" the last "isvisible" value wins.
	 */
	public static void setInitField(List<?> listColumns, List<Map<String, String>> initField) {
		if (initField == null || CollectionUtils.isEmpty(initField)) {
			return;
		}
		Map<String, String> visibleMap = initField.stream()
				.collect(Collectors.toMap(k -> k.get("fieldkey"), v -> v.get("isvisible"), (x, y) -> y));
		for (Object column : listColumns) {
			setInitFieldVi(column, visibleMap);
		}
	}

	/**
	 * Unlike metadata maps, a row whose key is not listed is unhidden, so setHide(false) clears
	 * any earlier hide. A listed key hides the column unless its value parses as true;
	 * Boolean.parseBoolean turns null or "no" into false, so those hide it too. Children are
	 * handled the same way.
	 */
	private static void setInitFieldVi(Object column, Map<String, String> visibleMap) {
		if (column instanceof GridConfigurationRow) {
			String columnKey = ((GridConfigurationRow) column).getFieldKey();
			if (!visibleMap.containsKey(columnKey)) {
				((GridConfigurationRow) column).setHide(false);
			} else if (Boolean.FALSE.equals(Boolean.parseBoolean(visibleMap.get(columnKey)))) {
				((GridConfigurationRow) column).setHide(true);
			}
			List<GridConfigurationRow> children = ((GridConfigurationRow) column).getChildren();
			if (children == null || children.isEmpty()) {
				return;
			} else {
				for (GridConfigurationRow row : children) {
					setInitFieldVi(row, visibleMap);
				}
			}
		} else if (column instanceof Map) {
			// Metadata maps are only ever hidden ("vi" 0) and are never unhidden, even when their
			// key is unlisted.
			String columnKey = ((Map) column).get("dataIndex") == null ? "" : (String) ((Map) column).get("dataIndex");
			if (visibleMap.containsKey(columnKey) && Boolean.FALSE.equals(Boolean.parseBoolean(visibleMap.get(columnKey)))) {
				((Map) column).put("vi", 0);
			}
			List<Map> children = (List<Map>) ((Map) column).get(CHILDREN);
			if (children == null || children.isEmpty()) {
				return;
			} else {
				for (Map row : children) {
					setInitFieldVi(row, visibleMap);
				}
			}
		}
	}

	/**
	 * Controls that are not an EntryGrid never use server filtering.
	 */
	private static boolean isServerFilterModle(Control control) {
		if (control instanceof EntryGrid) {
			return ((EntryGrid) control).isServerFilterModle();
		}
		return false;
	}

	/**
	 * Sets the sort and filter options and the compare operators of each column.
	 */
	private static void setColumnCompareOperators(IFormView view, List<Map<String, Object>> columnMeta,
			Object orderAndFilter) {
		// Handles children before their parent, and a group column is also looked up as a model
		// property by its own key. Multi basedata, item class and flex properties get neither sort
		// nor filter, and time properties get sort only. Other properties, including keys with no
		// model property, follow isSupportFilter and isSupportSort.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "setColumnCompareOperators")) {
			for (Map<String, Object> column : columnMeta) {
				String fieldName = (String) column.get("dataIndex");
				ArrayList children = column.get(CHILDREN) == null ? null
						: (ArrayList) column.get(CHILDREN);
				if (!CollectionUtils.isEmpty(children)) {
					setColumnCompareOperators(view, (List<Map<String, Object>>) children, orderAndFilter);
				}
				IDataEntityProperty property = view.getModel().getProperty(fieldName);
				if (property instanceof MulBasedataProp || property instanceof ItemClassProp
						|| property instanceof FlexProp) {
					column.put("sort", false);
					column.put("filter", false);
					continue;
				} else if (property instanceof TimeProp) {
					column.put("sort", true);
					column.put("filter", false);
					continue;
				} else {
					Object sort = column.get("sort");
					Object filter = column.get("filter");
					if (isSupportFilter(orderAndFilter, filter)) {
						String type = null;
						// A basedata field filters on its first display prop as text. For field
						// "f1" with display prop "p1" the filter field becomes "f1.p1".
						String[] displayProps = EntityTypeUtil.getBasedataDisplayProps(property);
						if (displayProps != null && displayProps.length > 0) {
							fieldName = fieldName + "." + displayProps[0];
							type = "text";
						}
						FilterField filterField = FilterField.create(view.getModel().getDataEntityType(), fieldName);
						if (span.isRealtime()) {
							span.addTag(SPAN_FIELDNAME, fieldName);
							span.addLocaleTag(SPAN_COMPARETYPES,
									(filterField == null ? "null" : SerializationUtils.toJsonString(filterField.getCompareTypes())));
						}
						// The helper fills the column's compare operators from the filter field's
						// compare types.
						ListColumnCompareHelper.setColumnCompareOperators(filterField, column, new HashMap<>(0), null,
								type, null, null, new ArrayList(), false);
					} else {
						column.put("filter", false);
					}

					if (isSupportSort(orderAndFilter, sort)) {
						column.put("sort", true);
					} else {
						column.put("sort", false);
					}
				}
			}
		}
	}

	/**
	 * Returns the grid items that have no column metadata, cached in the page cache.
	 */
	private static List<Map<String, Object>> getDynamicCreateColumns(IFormView view, String entryId,
			List<Map<String, Object>> columnMetas) {
		// The cache key uses the root control key and the entry id. A cached list is returned as
		// stored, without checking the grid's current items.
		String cacheKey = getPageCacheDynamicCreateColumn(view.getRootControl().getKey(), entryId);
		String dynamiccolumnStr = view.getPageCache().get(cacheKey);
		if (StringUtils.isNotBlank(dynamiccolumnStr)) {
			return SerializationUtils.fromJsonString(dynamiccolumnStr, List.class);
		}

		Control control = view.getControl(entryId);
		if (control instanceof EntryGrid) {

			List<Control> items = ((EntryGrid) control).getItems();
			// This empty result is returned without being cached, unlike a computed list.
			if (CollectionUtils.isEmpty(columnMetas) || CollectionUtils.isEmpty(items)) {
				return new ArrayList<Map<String, Object>>(0);
			}
			Map<String, Map<String, Object>> columnMetaMap = getColumnMetaMap(columnMetas);

			// Shared through the recursion so that a key met in several containers yields only one
			// column.
			Set<Object> dynamicColumnSet = new HashSet<>(10);
			List<Map<String, Object>> dynamicColumnList = getDynamicCreateColumns(columnMetaMap, dynamicColumnSet,
					items);
			view.getPageCache().put(cacheKey, SerializationUtils.toJsonString(dynamicColumnList));
			return dynamicColumnList;
		}
		return new ArrayList<Map<String, Object>>(0);
	}

	/**
	 * Builds column metadata for visible items missing from the column metadata map.
	 */
	private static List<Map<String, Object>> getDynamicCreateColumns(Map<String, Map<String, Object>> columnMetaMap,
			Set<Object> dynamicColumnSet, List<Control> items) {
		Map<String, Object> column = null;
		Map<String, Object> editor = null;
		List<Map<String, Object>> dynamicColumnMeta = new ArrayList<Map<String, Object>>(10);

		for (Control ctl : items) {
			// Invisible controls and controls that already have metadata columns get no dynamic
			// column.
			if (ctl.isInvisible()) {
				continue;
			}
			if (columnMetaMap.get(ctl.getKey()) != null) {
				continue;
			}
			String key = ctl.getKey();
			if (dynamicColumnSet.contains(key)) {
				continue;
			}
			if (ctl instanceof FieldEdit) {
				FieldEdit edit = (FieldEdit) ctl;
				// Flat fields and fields whose property is not an IFieldHandle are skipped. The
				// editor type is taken from the property's filter control type.
				if (edit.isFlatField()) {
					continue;
				}

				IDataEntityProperty fieldProp = edit.getProperty();
				if (!(fieldProp instanceof IFieldHandle)) {
					continue;
				}
				editor = new HashMap<String, Object>(1);
				editor.put("type", ((IFieldHandle) fieldProp).getFilterControlType());
				column = new HashMap<String, Object>(5);
				column.put("editor", editor);
				column.put("dataIndex", key);
				column.put("header", edit.getDisplayName());
				column.put("l", ctl.getLockIntegerVal());
				column.put("vi", ctl.getVisibleIntegerVal());
				dynamicColumnMeta.add(column);
				dynamicColumnSet.add(key);
			} else if (ctl instanceof OperationColumn) {
				column = new HashMap<String, Object>(5);
				column.put("sort", false);
				column.put("filter", false);
				column.put("header", key);
				column.put("dataIndex", key);
				column.put("vi", ctl.getVisibleIntegerVal());
				column.put("l", ctl.getLockIntegerVal());
				dynamicColumnMeta.add(column);
				dynamicColumnSet.add(key);
			} else if (ctl instanceof Container && !isHasFlatFieldInContainer((Container) ctl)) {
				column = new HashMap<String, Object>(4);
				column.put("header", key);
				column.put("dataIndex", key);
				column.put("vi", ctl.getVisibleIntegerVal());
				column.put("l", ctl.getLockIntegerVal());
				dynamicColumnMeta.add(column);
				dynamicColumnSet.add(key);
				if (!CollectionUtils.isEmpty(((Container) ctl).getItems())) {
					List<Map<String, Object>> dynamicCreateColumns = getDynamicCreateColumns(columnMetaMap,
							dynamicColumnSet, ((Container) ctl).getItems());
					column.put(CHILDREN, dynamicCreateColumns);
				}
			}
		}
		return dynamicColumnMeta;
	}

	/**
	 * For example form "f" and entry "e" give "dynamiccreatecolumn.f.e".
	 */
	private static String getPageCacheDynamicCreateColumn(String formId, String entryId) {
		return String.format("dynamiccreatecolumn.%s.%s", formId, entryId);
	}

	/**
	 * An empty container counts as having a flat field, so getDynamicCreateColumns skips it.
	 */
	private static boolean isHasFlatFieldInContainer(Container container) {
		List<Control> items = container.getItems();
		if (CollectionUtils.isEmpty(items)) {
			return true;
		}
		for (Control ctl : items) {
			if (ctl instanceof FieldEdit) {
				FieldEdit edit = (FieldEdit) ctl;
				if (edit.isFlatField()) {
					return true;
				}
			} else if (ctl instanceof Container) {
				if (isHasFlatFieldInContainer((Container) ctl)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads the user's grid option for this form and entry. Cell sum stays on unless the option
	 * exists and holds "iscellsum" false. The flag goes to the client in its own createGridColumns
	 * call.
	 */
	private static void setCellSum(IFormView view, String entryId) {
		String formId = view.getFormShowParameter().getFormId();
		DynamicObject parameter = ParameterReader.getUserOptionParameter(RequestContext.get().getCurrUserId(), formId,
				"bos_gridoptiontpl", UserParaType.GRID, entryId);
		boolean isCellSum = true;
		if (parameter != null && parameter.containsProperty("iscellsum")) {
			isCellSum = parameter.getBoolean("iscellsum");
		}
		Map<String, Object> configMeta = new HashMap<String, Object>(1);
		configMeta.put("isCellSum", isCellSum);
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		proxy.invokeControlMethod(entryId, "createGridColumns", configMeta);
	}

	/**
	 * Builds the column updates sent to the client.
	 * 
	 * @param gridConfigurationRows
	 *            grid configuration rows
	 * @param colMetaMap
	 *            map<dataIndex, colMeta>
	 * @param isReset
	 *            whether the metadata values are restored
	 * @param serverFilterModle
	 *            whether sort and filter props are copied from the metadata
	 * @return one map per column
	 */
	private static List<Map<String, Object>> getUpdateGridConfigurationList(
			List<GridConfigurationRow> gridConfigurationRows, Map<String, Map<String, Object>> colMetaMap,
			boolean isReset, boolean serverFilterModle) {
		// Builds one map per row keyed by dataIndex, recursing into child rows. Rows without
		// metadata compare against "default", 63 and not frozen.
		if (CollectionUtils.isEmpty(gridConfigurationRows)) {
			return new ArrayList<>(0);
		}
		List<Map<String, Object>> updateGridConfigurationList = new ArrayList<>(gridConfigurationRows.size());

		for (GridConfigurationRow gridConfigurationRow : gridConfigurationRows) {
			String fieldKey = gridConfigurationRow.getFieldKey();
			Map<String, Object> updateColInfo = new HashMap<>(16);
			updateColInfo.put("dataIndex", fieldKey);

			String textAlignMeta = "default";
			int visibleValMeta = 63;
			boolean freezeMeta = false;
			Map<String, Object> colMeta = colMetaMap.get(fieldKey);
			if (colMeta != null) {
				textAlignMeta = (colMeta.get("text-align") instanceof String) ? (String) colMeta.get("text-align") : "default";
				visibleValMeta = colMeta.get("vi") == null ? 63 : Integer.parseInt(colMeta.get("vi").toString());
				freezeMeta = colMeta.get("isFixed") == null ? false
						: Boolean.parseBoolean(colMeta.get("isFixed").toString());
			}
			// A reset restores the metadata's visibility and alignment but takes freezing from the
			// row, which the freeze list has already marked.
			if (isReset) {
				updateColInfo.put("vi", visibleValMeta);
				updateColInfo.put("text-align", textAlignMeta);
				updateColInfo.put("isFixed", gridConfigurationRow.isFreeze());
			} else {
				// only values differing from the metadata are sent
				if (gridConfigurationRow.isHide()) {
					updateColInfo.put("vi", 0);
				}
				String textAlign = gridConfigurationRow.getTextAlign();
				// Alignment is sent only when it differs from the metadata; "center" over a
				// "default" column is sent, and a blank value is not.
				if (StringUtils.isNotBlank(textAlign) && !textAlignMeta.equals(textAlign)) {
					updateColInfo.put("text-align", textAlign);
				}
				
				boolean freeze = gridConfigurationRow.isFreeze();
				// Reads as (!freezeMeta) == freeze. A frozen row always sends true, and an
				// unfrozen row sends false only when the metadata had the column fixed.
				if (gridConfigurationRow.isFreeze() || !freezeMeta == freeze) {
					updateColInfo.put("isFixed", freeze);
				}
			}

			// In server-filter mode the column's sort and filter props, already set by
			// setColumnCompareOperators, travel with the update.
			if (colMeta != null && serverFilterModle) {
				for (String prop : FILTERANDSORT_COLUMN_PROPS) {
					if (colMeta.get(prop) != null) {
						updateColInfo.put(prop, colMeta.get(prop));
					}
				}
			}

			// flex field children are not sent
			if (!CollectionUtils.isEmpty(gridConfigurationRow.getChildren()) && !isFlexfield(colMeta)) {
				// Child rows are looked up in the same flat map, because getColumnMetaMap holds
				// child columns at the top level.
				List<Map<String, Object>> childrenUpdateList = getUpdateGridConfigurationList(
						gridConfigurationRow.getChildren(), colMetaMap, isReset, serverFilterModle);
				if (!CollectionUtils.isEmpty(childrenUpdateList)) {
					updateColInfo.put(CHILDREN, childrenUpdateList);
				}
			}
			updateGridConfigurationList.add(updateColInfo);
		}
		return updateGridConfigurationList;
	}

	/**
	 * Gives null for empty input; updateGridConfig calls it only with a non-empty list. Each entry
	 * holds dataIndex, any sort and filter props, and its children's entries.
	 */
	private static List<Map<String, Object>> getUpdateGridConfigurationByDynamicColumnList(
			Map<String, Map<String, Object>> colMetaMap, List<Map<String, Object>> dynamicColumnList) {
		if (colMetaMap == null || CollectionUtils.isEmpty(dynamicColumnList)) {
			return null;
		}

		List<Map<String, Object>> updateGridConfigurationList = new ArrayList<>(dynamicColumnList.size());

		for (Map<String, Object> columnMap : dynamicColumnList) {
			String fieldKey = columnMap.get("dataIndex") == null ? "" : (String) columnMap.get("dataIndex");
			Map<String, Object> updateColInfo = new HashMap<>(16);
			updateColInfo.put("dataIndex", fieldKey);
			Map<String, Object> colMeta = colMetaMap.get(fieldKey);
			if (colMeta != null) {
				for (String prop : FILTERANDSORT_COLUMN_PROPS) {
					if (colMeta.get(prop) != null) {
						updateColInfo.put(prop, colMeta.get(prop));
					}
				}
			}

			List<Map<String, Object>> childrenDynamicColumnList = columnMap.get(CHILDREN) == null ? null
					: (List<Map<String, Object>>) columnMap.get(CHILDREN);
			if (childrenDynamicColumnList != null) {
				List<Map<String, Object>> childrenUpdateList = getUpdateGridConfigurationByDynamicColumnList(colMetaMap,
						childrenDynamicColumnList);
				if (!CollectionUtils.isEmpty(childrenUpdateList)) {
					updateColInfo.put(CHILDREN, childrenUpdateList);
				}
			}
			updateGridConfigurationList.add(updateColInfo);
		}
		return updateGridConfigurationList;
	}

	/**
	 * Parent and child columns share one flat map. A later column with the same dataIndex, child
	 * or not, replaces an earlier one.
	 */
	private static Map<String, Map<String, Object>> getColumnMetaMap(List<Map<String, Object>> columnMetas) {
		Map<String, Map<String, Object>> columnMetaMap = new HashMap<>(columnMetas.size());
		for (Map<String, Object> column : columnMetas) {
			String fieldName = (String) column.get("dataIndex");
			columnMetaMap.put(fieldName, column);
			ArrayList children = column.get(CHILDREN) == null ? null
					: (ArrayList) column.get(CHILDREN);
			
			// child columns are added flat
			if (!CollectionUtils.isEmpty(children)) {
				columnMetaMap.putAll(getColumnMetaMap(children));
			}
		}
		return columnMetaMap;
	}

	/**
	 * Tells whether two update calls carry the same columns, ignoring sort and filter props.
	 */
	private static boolean isEqUpdateGridColumnMetaData(Map<?, ?> configMetaMap, Map<?, ?> lastConfigMetaMap) {
		// Both maps must hold a "columns" list of the same size before the lists are compared
		// entry by entry.
		if (configMetaMap != null && lastConfigMetaMap != null) {
			if (!((configMetaMap.get("columns") instanceof List<?>) && (lastConfigMetaMap.get("columns") instanceof List<?>))) {
				return false;
			}
			List<Map<String, Object>> updateGridConfigurationList = (List<Map<String, Object>>) configMetaMap
					.get("columns");
			List<Map<String, Object>> lastUpdateGridConfigurationList = (List<Map<String, Object>>) lastConfigMetaMap
					.get("columns");

			if (updateGridConfigurationList.size() != lastUpdateGridConfigurationList.size()) {
				return false;
			}
			if (!isEqUpdateGridColumnMetaData(updateGridConfigurationList, lastUpdateGridConfigurationList)) {
				return false;
			}
			return true;
		}
		return false;
	}

	private static boolean isEqUpdateGridColumnMetaData(List<Map<String, Object>> updateGridConfigurationList,
			List<Map<String, Object>> lastUpdateGridConfigurationList) {
		// Compares by position. Each pair of maps must have the same size, counting the skipped
		// sort and filter keys. Other values must be non-null and of the same class; strings,
		// integers and booleans are compared as text, and lists are compared recursively. Values
		// of other classes count as equal once their classes match.
		if (updateGridConfigurationList.size() != lastUpdateGridConfigurationList.size()) {
			return false;
		}
		Map<String, Object> gridConfigurationMap;
		Map<String, Object> lastGridConfigurationMap;
		for (int i = 0; i < updateGridConfigurationList.size(); i++) {
			gridConfigurationMap = updateGridConfigurationList.get(i);
			lastGridConfigurationMap = lastUpdateGridConfigurationList.get(i);
			if (gridConfigurationMap.size() != lastGridConfigurationMap.size()) {
				return false;
			}
			for (Map.Entry<String, Object> entry : gridConfigurationMap.entrySet()) {
				String key = entry.getKey();
				if (FILTERANDSORT_COLUMN_PROPS.contains(key)) {
					continue;
				}
				Object value = entry.getValue();
				Object lastValue = lastGridConfigurationMap.get(key);
				// A key missing from either map, or null in both, makes the calls unequal.
				if (value == null || lastValue == null) {
					return false;
				}
				String className = value.getClass().getName();
				if (!className.equals(lastValue.getClass().getName())) {
					return false;
				}

				if ((value instanceof String) || (value instanceof Integer) || (value instanceof Boolean)) {
					if (!StringUtils.equals(String.valueOf(value), String.valueOf(lastValue))) {
						return false;
					}
				} else if ((value instanceof List)) {
					List<Map<String, Object>> childrenUpdateList = (List<Map<String, Object>>) value;
					List<Map<String, Object>> lastChildrenUpdateList = (List<Map<String, Object>>) lastValue;
					if (!GridConfigRenderUtils.isEqUpdateGridColumnMetaData(childrenUpdateList,
							lastChildrenUpdateList)) {
						return false;
					}
				}

			}
		}
		return true;
	}

	/**
	 * Returns update entries for the system columns rk and seq when present.
	 */
	private static List<Map<String, Object>> getSysColumnList(Map<String, Map<String, Object>> columnMetaMap) {
		// rk and seq get entries holding only dataIndex, and only when the metadata has those
		// columns.
		List<Map<String, Object>> sysList = new ArrayList<>(2);

		if (columnMetaMap.get("rk") != null) {
			Map<String, Object> updateColInfo = new HashMap<>(1);
			updateColInfo.put("dataIndex", "rk");
			sysList.add(updateColInfo);
		}
		if (columnMetaMap.get("seq") != null) {
			Map<String, Object> updateColInfo = new HashMap<>(1);
			updateColInfo.put("dataIndex", "seq");
			sysList.add(updateColInfo);
		}
		return sysList;
	}

	/**
	 * True only when the column's editor map has type "flexfield"; a null column gives false.
	 */
	private static boolean isFlexfield(Map<String, Object> colMeta) {
		if (colMeta != null && colMeta.get("editor") instanceof Map) {
			Map editorMap = (Map) colMeta.get("editor");
			String type = editorMap.get("type") == null ? "" : (String) editorMap.get("type");
			if ("flexfield".equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Merges the user rows with the entity rows.
	 * 
	 * @param userRows
	 *            rows of the user setting
	 * @param entityRows
	 *            rows of the entity metadata
	 * @return user rows still in the entity, followed by the remaining entity rows
	 */
	private static List<GridConfigurationRow> combineGridConfigurationRow(List<GridConfigurationRow> userRows,
			List<GridConfigurationRow> entityRows) {

		// Keeps the user rows whose key is still an entity column, in saved order, and drops the
		// rest. The entity rows left over are appended in HashMap iteration order. For example
		// user [b, x] and entity [a, b, c] give b followed by a and c, with x dropped.
		Map<String, GridConfigurationRow> entityRowsMap = new HashMap<>(entityRows.size());
		for (GridConfigurationRow entityRow : entityRows) {
			entityRowsMap.put(entityRow.getFieldKey(), entityRow);
		}

		List<GridConfigurationRow> newRows = new ArrayList<>(userRows.size());

		for (Iterator<GridConfigurationRow> userRowIt = userRows.iterator(); userRowIt.hasNext();) {
			GridConfigurationRow userRow = userRowIt.next();
			GridConfigurationRow entityRow = entityRowsMap.get(userRow.getFieldKey());

			if (entityRow == null) {
				continue;
			}

			newRows.add(userRow);
			entityRowsMap.remove(userRow.getFieldKey());

			List<GridConfigurationRow> userRowChildren = userRow.getChildren();
			List<GridConfigurationRow> entityRowChildren = entityRow.getChildren();

			// When both sides have child rows, or only one does, the children are merged by the
			// same rule.
			if (CollectionUtils.isEmpty(userRowChildren) && CollectionUtils.isEmpty(entityRowChildren)) {
				continue;
			}

			userRow.setChildren(combineGridConfigurationRow(userRowChildren, entityRowChildren));
		}

		newRows.addAll(entityRowsMap.values());

		return newRows;
	}

	/**
	 * An integer setting decides alone: 0 and 3 allow filtering, any other integer forbids it.
	 */
	private static boolean isSupportFilter(Object orderAndFilter, Object filter) {
		if (orderAndFilter instanceof Integer) {
			int orderAndFilterValue = (int) orderAndFilter;
			if (orderAndFilterValue == 0 || orderAndFilterValue == 3) {
				return true;
			} else {
				return false;
			}
		} else {
			// without the entry setting the column's own flag decides, missing means supported
			if (filter == null || (filter instanceof Boolean && (Boolean) filter)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * An integer setting decides alone: 0 and 2 allow sorting, any other integer forbids it.
	 */
	private static boolean isSupportSort(Object orderAndFilter, Object sort) {
		if (orderAndFilter instanceof Integer) {
			int orderAndFilterValue = (int) orderAndFilter;
			if (orderAndFilterValue == 0 || orderAndFilterValue == 2) {
				return true;
			} else {
				return false;
			}
		} else {
			// without the entry setting the column's own flag decides, missing means supported
			if (sort == null || (sort instanceof Boolean && (Boolean) sort)) {
				return true;
			} else {
				return false;
			}
		}
	}
}
