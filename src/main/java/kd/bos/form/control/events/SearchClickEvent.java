/*
 * Carries the filter state of a search click and lets listeners read parsed filter values or add
 * new filters. The constructor walks filterValues: schemefilter rows go through
 * schemeFilterValueParse, while other keys except fastfilter are matched to the filter model's
 * rows by field name. Each matched row yields a CompareTypeValue appended per field to
 * innerFilterValuesMap, or to fieldCompareValuesMap for field-to-field comparisons, and a QFilter
 * looked up in fastQFilters and then in the filter parameter. The add methods append row maps to
 * the shared lists inside filterValues. Parsing reads filterModel, fastQFilters and
 * filterParameter, so the constructor assigns them before its loop.
 */
package kd.bos.form.control.events;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IFilterModel;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.CompareTypeValue;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.filter.FilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 提供查询按钮按下事件操作
 */
@KSObject
@SdkPublic
public class SearchClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;
	/**
	 * Keys of filterValues: fastfilter lists the quick-filter rows and schemefilter the scheme
	 * rows; any other key is parsed like a common filter.
	 */
	private static final String FASTFILTER = "fastfilter";
	private static final String SCHEMEFILTER = "schemefilter";
	/**
	 * Key in each row map for its field-name list; row maps also use the keys Compare and Value.
	 */
	private static final String FIELD_NAME = "FieldName";
	/**
	 * Resource project name passed to ResManager.loadKDString for the exception texts.
	 */
	private static final String BOS_FORM_METADATA = "bos-form-metadata";
	//筛选值，key为筛选分类（fastfilter、schemefilter、customfilter等）
	transient Map<String, List<Map<String, List<Object>>>> filterValues;
    //分录标识
    String entryEntity;
	//筛选模型
	transient IFilterModel filterModel;
	/**
	 * Its getQFilters list is the second place getParsedQFilter searches, after fastQFilters.
	 */
	FilterParameter filterParameter;
	//当前默认已选公共筛选
	transient Map<String, List<Object>> currentCommonFilter;
	//快速筛选解析成的QFilter
	transient List<QFilter> fastQFilters;
	//筛选模型以及自定义设置的筛选信息
	transient Map<String, List<CompareTypeValue>> innerFilterValuesMap = new HashMap<>(16);
	//字段间筛选比较类型时的filterValue存放map
	transient Map<String, List<CompareTypeValue>> fieldCompareValuesMap = new HashMap<>(16);
	/**
	 * 字段名对应解析出的QFilter
	 */
	transient Map<String, QFilter> innerQFilterMap = new HashMap<>();

	private static final Log log = LogFactory.getLog(SearchClickEvent.class);

	//默认公共筛选
    private Map<String,List<Object>> defaultCommonFilters;

	public Map<String, List<Object>> getDefaultCommonFilters() {
		return defaultCommonFilters;
	}

	public void setDefaultCommonFilters(Map<String, List<Object>> defaultCommonFilters) {
		this.defaultCommonFilters = defaultCommonFilters;
	}

	public List<QFilter> getFastQFilters() {
		return fastQFilters;
	}

	public Map<String, List<Object>> getCurrentCommonFilter() {
		return currentCommonFilter;
	}

	public void setCurrentCommonFilter(Map<String, List<Object>> currentCommonFilter) {
		this.currentCommonFilter = currentCommonFilter;
	}

	public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
    
    public void setFilterValues(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.filterValues = filterValues;
    }
    
    @KSMethod
    public String getEntryEntity() {
        return entryEntity;
    }

	@KSMethod
	public IFilterModel getFilterModel() {
		return filterModel;
	}
   
    @KSMethod
    public FilterParameter getFilterParameter() 
    {
    	return filterParameter;    	
    }
	public void setFilterParameter(FilterParameter filterParameter) {
		this.filterParameter = filterParameter;
	}

	/**
	 * 获取筛选项对应的第一个筛选值
	 *
	 * @param fieldName 筛选字段
	 * @return 返回筛选值，不存在时返回null
	 */
	public Object getFilterValue(String fieldName) {
		// Only the first CompareTypeValue is read. Entries are appended in constructor order and
		// then in addFilter order, so a field that also has a scheme row keeps returning the
		// scheme value.
		List<CompareTypeValue> compareTypeValues = innerFilterValuesMap.get(fieldName);
		if(compareTypeValues !=null && !compareTypeValues.isEmpty()) {
			return compareTypeValues.get(0).getValue();
		}
		return null;
	}

	/**
	 * 获取字段间比较类型对应筛选值
	 * @param fieldName 字段名
	 * @return 返回筛选值
	 */
	public List<CompareTypeValue> getFieldCompareFilterValue(String fieldName) {
		// Returns null unless schemeFilterValueParse stored a row for this field whose compare id
		// passed the string isFieldCompareType check.
		return fieldCompareValuesMap.get(fieldName);
	}
    /**
     * <p>获取筛选对应的QFilter。</p>
     *
     * @param fieldName 字段名
	 * @return 返回字段名称对应的QFilter
	 */
	@Deprecated
	public QFilter getQFilter(String fieldName) {
		// Holds the last QFilter put for the field, so a later row for the same field overwrites
		// an earlier one. The value is null when getParsedQFilter found no matching property.
		return innerQFilterMap.get(fieldName);
	}

    /**
     * 获取公共筛选选择的组织ID集合
     * 
     * @return 返回主组织id的集合
     */
    public List<Long> getSelectMainOrgIds() {
        return getFilterModel().getSelectedMainOrgIds();
    }

    /**
     * 
     * 获取快速筛选
     *
     * @return 返回快速筛选的筛选过滤器
     */
    public List<Map<String, List<Object>>> getFastFilterValues() {
        // Returns the live list that addFastFilter appends to, or null when filterValues has no
        // fastfilter key.
        return this.filterValues.get(FASTFILTER);
    }

	/**
	 * Returns the first row whose field name equals fieldName, ignoring the compare type;
	 * fieldName must be non-null because equals is called on it.
	 */
	private FilterRow getFilterRow(String fieldName) {
		for (FilterRow filterRow : this.filterModel.getFilterObject().getFilterRows()) {
			if (fieldName.equals(filterRow.getFilterField().getFieldName()))
				return filterRow;
		}
		return null;
	}

	/**
	 * 通过传过来的筛选字段和筛选比较类型来获取筛选行FilterRow
	 *
	 * @param isFilterValueContainId false则通过字段名加比较类型id判，true则通过转换后字段名判断
	 * @param fieldName              字段名
	 * @param compareTypeId          比较类型
	 * @return FilterRow
	 */
	private FilterRow getFilterRow(boolean isFilterValueContainId, String fieldName, String compareTypeId) {
		// Rows whose operator is =, <>, IN or Not IN use the id-converted field only when the flag
		// is set; every other row is matched by plain field name and compare id. With the flag set
		// and compareTypeId "1301", rows with those four operators are skipped entirely. Rows with
		// other operators can still match by plain name.
		for (FilterRow filterRow : this.filterModel.getFilterObject().getFilterRows()) {
			CompareType compareType = filterRow.getCompareType();
			if (isFilterValueContainId && isConvertToIdMatch(compareType)) {
				if ("1301".equals(compareTypeId)) {
					continue;
				}
				// The converted field is looked up again for each row. A field name unknown to the
				// model, or one with no id form, skips the row.
				FilterField filterField = this.filterModel.getFilterObject().getAllFilterFields().get(fieldName);
				if (filterField == null) {
					continue;
				}
				FilterField idFilterField = filterField.convertToId();
				if (idFilterField == null) {
					continue;
				}
				if (StringUtils.equals(filterRow.getFilterField().getFieldName(), idFilterField.getFieldName())
						&& StringUtils.equals(compareTypeId, compareType.getId())) {
					return filterRow;
				}
			} else {
				if (StringUtils.equals(fieldName, filterRow.getFilterField().getFieldName())) {
					if (StringUtils.equals(compareTypeId, compareType.getId())) {
						return filterRow;
					}
				}
			}
		}
		return null;
	}

	private boolean isConvertToIdMatch(CompareType compareType) {
		// Exact, case-sensitive match, whereas getFilterValueBySqlTypes compares operators
		// ignoring case.
		return "=".equals(compareType.getOperate()) ||
				"<>".equals(compareType.getOperate()) ||
				"IN".equals(compareType.getOperate()) ||
				"Not IN".equals(compareType.getOperate());
	}

    private Object getFilterValueBySqlTypes(String operator, int fieldType, List<String> values) {
		// Single-value mode applies when the operator is not IN, Not IN or BETWEEN (ignoring case)
		// and values is non-empty; only the first string is then parsed. Example: INTEGER with "="
		// and ["5"] gives 5, while "IN" with ["1","2"] gives [1, 2]. An empty values list always
		// takes the list path and yields an empty list.
		boolean notInOperate = !"IN".equalsIgnoreCase(operator) && !"Not IN".equalsIgnoreCase(operator) && !"BETWEEN".equalsIgnoreCase(operator) && !values.isEmpty();
		// Branches follow java.sql.Types codes. A string that does not parse throws
		// NumberFormatException out of the constructor.
		if (fieldType == Types.SMALLINT) {
			if (notInOperate) {
				return Short.parseShort(values.get(0));
			}
			List<Short> shorts = new ArrayList<>(10);
			for (String s : values) {
				shorts.add(Short.parseShort(s));
			}
			return shorts;
        } else if (fieldType == Types.TINYINT) {
			if (notInOperate) {
				return Byte.parseByte(values.get(0));
			}
			List<Byte> bytes = new ArrayList<>(10);
			for (String s : values) {
				bytes.add(Byte.parseByte(s));
			}
			return bytes;
        } else if (fieldType == Types.INTEGER) {
			if (notInOperate) {
				return Integer.parseInt(values.get(0));
			}
			List<Integer> integers = new ArrayList<>(10);
			for (String s : values) {
				integers.add(Integer.parseInt(s));
			}
			return integers;
        } else if (fieldType == Types.BIGINT) {
			if (notInOperate) {
				return Long.parseLong(values.get(0));
			}
			List<Long> longs = new ArrayList<>(10);
			for (String s : values) {
				longs.add(Long.parseLong(s));
			}
			return longs;
        } else if (fieldType == Types.REAL) {
			if (notInOperate) {
				return Float.parseFloat(values.get(0));
			}
			List<Float> floats = new ArrayList<>(10);
			for (String s : values) {
				floats.add(Float.parseFloat(s));
			}
			return floats;
        } else if (fieldType == Types.FLOAT || fieldType == Types.DOUBLE) {
			if (notInOperate) {
				return Double.parseDouble(values.get(0));
			}
			List<Double> doubles = new ArrayList<>(10);
			for (String s : values) {
				doubles.add(Double.parseDouble(s));
			}
			return doubles;
        } else if (fieldType == Types.DECIMAL || fieldType == Types.NUMERIC) {
			if (notInOperate) {
				// The text is parsed as a double first, so the BigDecimal gets that double's
				// decimal form.
				return BigDecimal.valueOf(Double.parseDouble(values.get(0)));
			}
			List<BigDecimal> bigDecimals = new ArrayList<>(10);
			for (String s : values) {
				bigDecimals.add(BigDecimal.valueOf(Double.parseDouble(s)));
			}
			return bigDecimals;
		} else if (fieldType == Types.BIT) {
			if (notInOperate) {
				return Boolean.parseBoolean(values.get(0));
			}
			List<Boolean> booleans = new ArrayList<>(10);
			for (String s : values) {
				booleans.add(Boolean.parseBoolean(s));
			}
			return booleans;
        } else {
            // Other types stay as strings. The multi-value path returns the caller's list itself.
            if (notInOperate) {
                return values.get(0);
            }
            return values;
        }
    }
	//先在快速筛选、再在方案筛选的QFilter中查找属性为fieldName的QFilter
	private QFilter getParsedQFilter(String fieldName) {
		// Fast filters are searched first, so a property present in both sources resolves to the
		// fast filter's QFilter.
		for (QFilter qFilter : fastQFilters) {
			if (fieldName.equals(qFilter.getProperty())) {
				return qFilter;
			}
		}
		for (QFilter qFilter : filterParameter.getQFilters()) {
			if (fieldName.equals(qFilter.getProperty())) {
				return qFilter;
			}
		}
		return null;
	}

    /**
     * filterMapKey 筛选值的分类key，如schemefilter、customfilter
     **/
    private void addInnerFilterValue(String filterMapKey, String fieldName, CompareTypeEnum compareTypeId, Object... values) {
		addInnerFilterValue(filterMapKey,fieldName,compareTypeId.getId(),values);
	}

	private void addInnerFilterValue(String filterMapKey, String fieldName, String compareTypeId, Object... values) {
		// The field and its compare type are checked before anything is appended, so a rejected
		// call leaves filterValues unchanged.
		FilterField filterField = FilterField.create(this.filterModel.getDataType(), fieldName);
		CompareTypeEnum compareTypeEnum = CompareTypeEnum.createCompareTypeEnum(compareTypeId);
		// Field-to-field compare types are refused. An unknown id gives a null enum, passes this
		// check and then fails the getCompareType check below.
		if (compareTypeEnum != null && isFieldCompareType(compareTypeEnum)) {
			throw new KDBizException(String.format(ResManager.loadKDString("暂不支持通过插件设置方案过滤字段比较。", "SearchClickEvent_0", BOS_FORM_METADATA, new Object[0])));
		}
		CompareType compareType = filterField.getCompareType(compareTypeId);
		if (compareType == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("字段%1$s比较符%2$s不存在", "SearchClickEvent_1", BOS_FORM_METADATA, new Object[0]), fieldName, compareTypeId));
		}
		// The list under filterMapKey must already exist. The row map added here has the shape
		// FieldName [name], Compare [id], Value [values…].
		List<Map<String, List<Object>>> filterValue = filterValues.get(filterMapKey);
		Map<String, List<Object>> filterMap = new HashMap<>();
		List<Object> fieldNames = new ArrayList<>();
		fieldNames.add(fieldName);
		filterMap.put(FIELD_NAME, fieldNames);
		List<Object> compareTypes = new ArrayList<>();
		compareTypes.add(compareTypeId);
		filterMap.put("Compare", compareTypes);
		List<Object> valueList = new ArrayList<>();
		valueList.addAll(Arrays.asList(values));
		filterMap.put("Value", valueList);
		filterValue.add(filterMap);
		//同步增加到innerFilterValuesMap中，供getFilterValue获取
		CompareTypeValue compareTypeValue = new CompareTypeValue(fieldName, compareTypeEnum, values);
		this.putInnerFilterValue(fieldName, compareTypeValue);
	}

	private boolean isFieldCompareType(CompareTypeEnum compareTypeEnum) {
		return compareTypeEnum == CompareTypeEnum.FIELDEQUAL ||
				compareTypeEnum == CompareTypeEnum.FIELDNOTEQUAL ||
				compareTypeEnum == CompareTypeEnum.FIELDGREATEROREQUAL ||
				compareTypeEnum == CompareTypeEnum.FIELDGREATER ||
				compareTypeEnum == CompareTypeEnum.FIELDSMALLEROREQUAL ||
				compareTypeEnum == CompareTypeEnum.FIELDSMALLER;
	}

	private boolean isFieldCompareType(String compareTypeId) {
		// Checks a raw compare id from a scheme row against six fixed ids; a match sends the row
		// to fieldCompareValuesMap instead of innerFilterValuesMap.
		return StringUtils.equals(compareTypeId, "-1") ||
				StringUtils.equals(compareTypeId, "-2") ||
				StringUtils.equals(compareTypeId, "-3") ||
				StringUtils.equals(compareTypeId, "-4") ||
				StringUtils.equals(compareTypeId, "-5") ||
				StringUtils.equals(compareTypeId, "-6");
	}

    private void addInnerFastFilterValue(String value, String... fieldNames) {
        // Fast rows hold every given field name and one Value string but no Compare key. They are
        // not added to innerFilterValuesMap, so getFilterValue does not see them.
        List<Map<String, List<Object>>> filterValue = filterValues.get(FASTFILTER);
        Map<String, List<Object>> filterMap = new HashMap<>();
        List<Object> fieldNameList = new ArrayList<>();
        fieldNameList.addAll(Arrays.asList(fieldNames));
        filterMap.put(FIELD_NAME, fieldNameList);
        List<Object> valueList = new ArrayList<>();
        valueList.add(value);
        filterMap.put("Value", valueList);
        filterValue.add(filterMap);
    }

    private String getFilterMapKey() {
        // When a customfilter key is present, added filters go there; otherwise they go to
        // schemefilter.
        if (filterValues.containsKey("customfilter")) {
            return "customfilter";
        }
        return SCHEMEFILTER;
    }

	/**
	 * 新增硬编码常量筛选项，如新增：AND 商品.销售组织.盘存策略  - 》  盘存策略 为指定值
	 *
	 * @param fieldName     筛选字段
	 * @param compareTypeId 筛选比较类型
	 */
	public void addConstFilter(String fieldName, CompareTypeEnum compareTypeId) {
		// A null compare type is ignored. The single value stored is the compare type's own id, so
		// addConstFilter("f", E) adds Value [E.getId()].
		if (compareTypeId != null) {
			addInnerFilterValue(getFilterMapKey(), fieldName, compareTypeId, compareTypeId.getId());
		}
	}

    /**
     * 新增硬编码筛选项，如：AND 商品.销售组织.盘存策略  - 》 盘存策略 包含在list中
     *
     * @param fieldName     筛选字段
     * @param compareTypeId 筛选比较类型
	 * @param values        筛选值
     */
	public void addFilter(String fieldName, CompareTypeEnum compareTypeId, Object... values) {
		if (compareTypeId != null) {
			addInnerFilterValue(getFilterMapKey(), fieldName, compareTypeId, values);
		}
	}
	
	/**
	 * <p>新增硬编码筛选项，如：AND 商品.销售组织.盘存策略  - 》 盘存策略 包含在list中</p>
	 * 
	 * @param fieldName 筛选字段
	 * @param compareTypeId 筛选比较类型
	 * @param values 筛选值
	 */
	public void addFilter(String fieldName, String compareTypeId, Object... values) {
		// No null check here: the id goes straight to validation, and an id the field does not
		// offer throws KDBizException.
		addInnerFilterValue(getFilterMapKey(), fieldName, compareTypeId, values);
	}
    
    /**
     * <p>新增快速筛选：如：AND 名称库位 包含 XX 等。</p>
     * @param fieldName 筛选字段
     * @param value 筛选值
     */
    public void addFastFilter(String fieldName, String value) {
        addInnerFastFilterValue(value, fieldName);
    }

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues, String entryEntity,
							IFilterModel filterModel, FilterParameter filterParameter, Map<String, List<Object>> currentCommonFilter, List<QFilter> fastQFilters) {
        super(source);
        this.filterValues = filterValues;
        this.entryEntity = entryEntity;
		this.filterModel = filterModel;
		this.filterParameter = filterParameter;
		this.currentCommonFilter = currentCommonFilter;
		this.fastQFilters = fastQFilters;
		//遍历filterValues，解析方案筛选及其他非快速筛选的筛选值
		for(Map.Entry<String, List<Map<String, List<Object>>>> entry : filterValues.entrySet()) {
			// Categories with a null row list are skipped.
			if (entry.getValue() == null) {
				continue;
			}
			if (SCHEMEFILTER.equals(entry.getKey())) {
				for (Map<String, List<Object>> filterRowValueMap : entry.getValue()) {
					schemeFilterValueParse(filterRowValueMap);
				}
			} else if (!FASTFILTER.equals(entry.getKey()) && !SCHEMEFILTER.equals(entry.getKey())) {
				//其他筛选（如公共筛选）按字段名匹配筛选行
				for (Map<String, List<Object>> filterRowValueMap : entry.getValue()) {
					// Only the first field name is used. The compare type and value come from the
					// first model row with that name, not from this map.
					String fieldName = (String) filterRowValueMap.get(FIELD_NAME).get(0);
					FilterRow filterRow = getFilterRow(fieldName);
					if (filterRow != null) {
						Object filterValueBySqlTypes = getFilterValueBySqlTypes(filterRow.getCompareType().getOperate(), filterRow.getFilterField().getFieldType(), filterRow.getValue());
						CompareTypeEnum compareTypeEnum = CompareTypeEnum.createCompareTypeEnum(filterRow.getCompareType().getId());
						// An unknown compare id is only logged, and the CompareTypeValue is still
						// stored with a null enum.
						if (compareTypeEnum == null) {
							log.warn("过滤比较符枚举中没有该类型的比较符:" + filterRow.getCompareType().getId());
						}
						CompareTypeValue compareTypeValue = new CompareTypeValue(fieldName, compareTypeEnum, filterValueBySqlTypes);
						this.putInnerFilterValue(fieldName, compareTypeValue);
						// Stored under the field name but looked up by the row's ORM field name.
						innerQFilterMap.put(fieldName, this.getParsedQFilter(filterRow.getORMFieldName()));
					}
				}
			}
		}
    }

	private void schemeFilterValueParse(Map<String, List<Object>> filterRowValueMap) {
		// Rows with an empty Compare list are ignored.
		if (filterRowValueMap.get("Compare").size() != 0) {
			String compareTypeId = (String) filterRowValueMap.get("Compare").get(0);
			String fieldName = (String) filterRowValueMap.get(FIELD_NAME).get(0);
			if (isFieldCompareType(compareTypeId)) {
				// Presence of an id or Id key switches getFilterRow to id-converted matching.
				FilterRow filterRow = getFilterRow(filterRowValueMap.containsKey("id") || filterRowValueMap.containsKey("Id"), fieldName, compareTypeId);
				if (filterRow != null) {
					CompareTypeEnum compareTypeEnum = CompareTypeEnum.createCompareTypeEnum(compareTypeId);
					if (compareTypeEnum == null) {
						log.warn("过滤比较符枚举中没有该类型的比较符：" + compareTypeId);
					}
					// Field-comparison rows keep the row's raw value without SQL-type conversion.
					CompareTypeValue compareTypeValue = new CompareTypeValue(fieldName, compareTypeEnum, filterRow.getValue());
					this.putInnerFieldFilterValue(fieldName, compareTypeValue);
					innerQFilterMap.put(fieldName, this.getParsedQFilter(filterRow.getORMFieldName()));
				}
			} else {
				FilterRow filterRow = getFilterRow(filterRowValueMap.containsKey("id") || filterRowValueMap.containsKey("Id"), fieldName, compareTypeId); //id、Id两种写法都认
				if (filterRow != null) {
					Object filterValueBySqlTypes = getFilterValueBySqlTypes(filterRow.getCompareType().getOperate(), filterRow.getFilterField().getFieldType(), filterRow.getValue());
					CompareTypeEnum compareTypeEnum = CompareTypeEnum.createCompareTypeEnum(compareTypeId);
					if (compareTypeEnum == null) {
						log.warn("过滤比较符枚举中没有该类型的比较符：" + compareTypeId);
					}
					CompareTypeValue compareTypeValue = new CompareTypeValue(fieldName, compareTypeEnum, filterValueBySqlTypes);
					this.putInnerFilterValue(fieldName, compareTypeValue);
					innerQFilterMap.put(fieldName, this.getParsedQFilter(filterRow.getORMFieldName()));
				}
			}
		}
	}

	private void putInnerFieldFilterValue(String fieldName, CompareTypeValue compareTypeValue) {
		// Values for a field accumulate in arrival order; nothing is ever replaced.
		if (fieldCompareValuesMap.containsKey(fieldName)) {
			fieldCompareValuesMap.get(fieldName).add(compareTypeValue);
		} else {
			List<CompareTypeValue> compareTypeValues = new ArrayList<>();
			compareTypeValues.add(compareTypeValue);
			fieldCompareValuesMap.put(fieldName, compareTypeValues);
		}
	}

	/**
	 * Same append-per-field rule as above; getFilterValue reads index 0 of each list.
	 */
	private void putInnerFilterValue(String fieldName, CompareTypeValue compareTypeValue) {
		if (innerFilterValuesMap.containsKey(fieldName)) {
			innerFilterValuesMap.get(fieldName).add(compareTypeValue);
		} else {
			List<CompareTypeValue> compareTypeValues = new ArrayList<>();
			compareTypeValues.add(compareTypeValue);
			innerFilterValuesMap.put(fieldName, compareTypeValues);
		}
	}
}
