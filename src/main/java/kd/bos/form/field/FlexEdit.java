/*
 * Field control for flexible-field values, which are bundles of dimension values tied to a linked
 * basedata record. getFlexBasedataService builds the service class named on the field's flex type
 * by reflection. getBindingValue turns bound flex data into display text through a
 * FlexValueFormatter. splitShow walks every row that holds the linked basedata field and asks
 * FlexService which dimensions each distinct basedata record uses. It writes the resulting columns
 * as JSON into the view's page cache, and it needs a model, a view and a FlexProp property, or it
 * returns without writing anything.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.flex.FlexService;
import kd.bos.form.BindingContext;
import kd.bos.form.field.format.FlexValueFormatter;
import kd.bos.form.flex.AbstractFlexBasedataService;
import kd.bos.form.flex.FlexSplitColsCache;
import kd.bos.form.flex.FlexSplitColumn;
import kd.bos.form.flex.IFlexBasedataService;
import kd.bos.script.annotations.KSObject;

/**
 * 弹性域字段：按所依附的基础资料（如科目）启用的维度录入一组维度值
 */
@KSObject
public class FlexEdit extends FieldEdit {
	/** 页面缓存中拆分列的键后缀，完整的键为“字段标识.splitCols” */
	public static final String SPLIT_COLS_SUFFIX = ".splitCols";

	/** 弹性域类型配置的基础资料服务，未配置时用默认服务 */
	public IFlexBasedataService getFlexBasedataService() {
		// Precondition: the bound property is a FlexProp, because this cast is not guarded the way
		// splitShow guards it.
		FlexProp flexProp = (FlexProp) getProperty();
		FlexType flexType = FlexEntityMetaUtils.getFlexType(flexProp.getFlexTypeId());
		// A missing flex type and a blank service class name both fall back to the default
		// service, which adds no metadata.
		if (flexType == null || StringUtils.isBlank(flexType.getBasedataService())) {
			return new AbstractFlexBasedataService();
		}
		// The flex type stores a class name; TypesContainer resolves it to a class and builds a
		// new service instance on every call instead of keeping one in a field.
		Class<?> cls = TypesContainer.getOrRegister(flexType.getBasedataService());
		return (IFlexBasedataService) TypesContainer.createInstance(cls);
	}

	/** 弹性域数据显示为各维度值，有预加载的格式化器时取其缓存 */
	@Override
	public Object getBindingValue(BindingContext bctx) {
		Object value = super.getBindingValue(bctx);
		// Values that are not DynamicObjects, such as null, are returned exactly as the superclass
		// gave them.
		if (!(value instanceof DynamicObject)) {
			return value;
		}
		// A formatter supplied by the binding context may already hold texts preloaded for the
		// grid; the local fallback gives the same text but caches nothing across calls.
		FlexValueFormatter formatter = bctx.getFlexValueFormatter();
		if (formatter == null) {
			formatter = new FlexValueFormatter();
		}
		// The property name is the formatter's cache key, so two flex fields that share a data pk
		// are cached separately.
		return formatter.getDisplayValue(getProperty().getName(), (DynamicObject) value);
	}

	/**
	 * 记录拆分列：对数据中出现的每个基础资料，按其启用的弹性域维度各生成一列（列标识“字段标识_维度标识”），
	 * 按基础资料主键保存在页面缓存“字段标识.splitCols”的 {@link FlexSplitColsCache} 中；全部列（去重、按出现顺序）
	 * 也记入其 splitColumns，供列设置读取。
	 */
	public void splitShow() {
		IDataModel model = getModel();
		IDataEntityProperty property = getProperty();
		// Without a model, a view or a FlexProp property there is nothing to read or nowhere to
		// store, so the page cache is left as it was.
		if (model == null || getView() == null || !(property instanceof FlexProp)) {
			return;
		}
		FlexProp flexProp = (FlexProp) property;
		// The linked basedata field is found through the key stored on the FlexProp; if it is
		// missing or not a BasedataProp, no split columns are written.
		IDataEntityProperty baseProperty = model.getProperty(flexProp.getBasePropertyKey());
		if (!(baseProperty instanceof BasedataProp)) {
			return;
		}
		BasedataProp baseProp = (BasedataProp) baseProperty;
		BasedataEntityType bdType = (BasedataEntityType) baseProp.getComplexType();
		// masterType stays null unless the flex property comes from the master type; later it
		// decides which entity name and pk are passed to FlexService.
		BasedataEntityType masterType = null;
		String flexPropertyKey = bdType.getFlexProperty();
		// 未定义弹性域属性时，从主资料类型上取
		if (StringUtils.isBlank(flexPropertyKey) && bdType.getMasteridType() == 2) {
			MasterBasedataProp masterProp = (MasterBasedataProp) (Object) bdType.getProperty(bdType.getMasteridPropName());
			masterType = (BasedataEntityType) masterProp.getComplexType();
			flexPropertyKey = masterType.getFlexProperty();
		}
		// Neither the basedata type nor its master names a flex property, so there are no
		// dimensions to split on.
		if (StringUtils.isBlank(flexPropertyKey)) {
			return;
		}

		// Each call builds a new cache and the put at the end replaces the stored one, so columns
		// from rows that no longer exist drop out.
		FlexSplitColsCache cache = new FlexSplitColsCache();
		for (DynamicObject row : getRows(model, baseProp)) {
			Object baseData = baseProp.getValue(row);
			if (!(baseData instanceof DynamicObject)) {
				continue;
			}
			Object basePk = ((DynamicObject) baseData).getPkValue();
			// Rows with empty basedata or no pk are skipped. A pk already put below is also
			// skipped, so ten rows that share two basedata records cause two FlexService lookups.
			if (basePk == null || cache.get(basePk) != null) {
				continue;
			}
			List<Long> flexPropIds;
			if (masterType == null) {
				flexPropIds = FlexService.getBaseUseFlexProperties(baseProp.getBaseEntityId(), basePk, flexPropertyKey);
			} else {
				// In the master case the dimensions belong to the master record referenced by the
				// masterid property; if that reference is not a DynamicObject, the record gets an
				// empty column list.
				Object masterObj = ((DynamicObject) baseData).get(bdType.getMasteridPropName());
				flexPropIds = masterObj instanceof DynamicObject
						? FlexService.getBaseUseFlexProperties(masterType.getName(), ((DynamicObject) masterObj).getPkValue(), flexPropertyKey)
						: null;
			}
			List<FlexSplitColumn> columns = new ArrayList<>();
			if (flexPropIds != null) {
				for (Long propId : flexPropIds) {
					// Null ids and ids that FlexService cannot resolve are skipped, so a record
					// can have fewer columns than flexPropIds has entries.
					Map<String, Object> flexProperty = propId == null ? null : FlexService.getFlexProperty(propId);
					if (flexProperty == null) {
						continue;
					}
					Object name = flexProperty.get("name");
					// The column key joins the field key and the dimension number: field "f1" with
					// number "dept" gives "f1_dept". A null dimension name becomes an empty
					// caption.
					FlexSplitColumn column = new FlexSplitColumn(getFieldKey() + "_" + flexProperty.get("number"),
							new LocaleString(name == null ? "" : name.toString()), propId);
					columns.add(column);
					// contains compares with FlexSplitColumn.equals, so splitColumns keeps one
					// entry per equal column, in the order each first appeared across all records.
					if (!cache.getSplitColumns().contains(column)) {
						cache.getSplitColumns().add(column);
					}
				}
			}
			// The list is stored even when it is empty, so a record with no dimensions still
			// counts as handled for later rows.
			cache.put(basePk, columns);
		}
		// For field key "f1" the page cache key is "f1.splitCols".
		getView().getPageCache().put(getFieldKey() + SPLIT_COLS_SUFFIX, SerializationUtils.toJsonString(cache));
	}

	/** 基础资料字段所在的数据行：单据体字段取整个单据体，表头字段取单据数据包 */
	private static List<DynamicObject> getRows(IDataModel model, BasedataProp baseProp) {
		// A field inside an entry reads every row of that entry. A header field reads only the
		// single data entity. A null from the model becomes an empty list, so the caller's loop
		// runs zero times.
		if (baseProp.getParent() instanceof EntryType) {
			List<DynamicObject> rows = model.getEntryEntity(baseProp.getParent().getName());
			return rows == null ? Collections.<DynamicObject>emptyList() : rows;
		}
		DynamicObject dataEntity = model.getDataEntity();
		return dataEntity == null ? Collections.<DynamicObject>emptyList() : Collections.singletonList(dataEntity);
	}
}
