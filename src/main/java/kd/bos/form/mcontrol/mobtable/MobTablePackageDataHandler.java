/*
 * Loads one entry collection of a bill and turns its rows into mobile table row data plus
 * formatting information. getData reads the bill by primary key and entity type and returns the
 * named entry collection, or an empty collection on blank input or failure. handleData starts each
 * row from a template built from the columns and fills every column whose field has a matching
 * field editor under the entry grid of the entity's form. For amount columns it also attaches
 * currency data. getFmtInfo builds number and date format maps from the entry's decimal and
 * date-time properties, and handleData calls it after the rows are built.
 */
package kd.bos.form.mcontrol.mobtable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.BindingContext;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.AmountMobTableColumn;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * 默认移动端表格分页包裹数据处理类.
 */
@SdkPublic
public class MobTablePackageDataHandler implements IMobTablePackageDataHandler {

    private static final Log logger = LogFactory.getLog(MobTablePackageDataHandler.class);

    @Override
    public DynamicObjectCollection getData(MobTablePackageDataHandlerArgs args) {
        // Starts empty so every early return below yields an empty collection instead of null.
        DynamicObjectCollection pageData = new DynamicObjectCollection();
        Object pkId = args.getPkId();
        String entryKey = args.getEntryKey();
        String entityTypeId = args.getEntityTypeId();
        // 空值判断逻辑
        if (Objects.equals(pkId, 0) || StringUtils.isBlank(pkId) || StringUtils.isBlank(entryKey) || StringUtils.isBlank(entityTypeId)) {
            // Only an Integer zero matches the first test, because Objects.equals also compares
            // the boxed type, so a Long zero is left to the blank check.
            return pageData;
        }
        try {
            EntityType entityType = EntityMetadataCache.getDataEntityType(entityTypeId);
            // Loads the whole bill and then takes only the requested entry collection from it.
            DynamicObject dataEntity = BusinessDataReader.loadSingle(pkId, entityType);
            pageData = dataEntity.getDynamicObjectCollection(entryKey);
        } catch (Exception e) {
            // Any exception from the metadata lookup, the load or the entry read is logged, and
            // the collection is returned still empty because the assignment never ran.
            logger.error(e);
            // 读取失败时返回已有的分页数据
            return pageData;
        }
        return pageData;
    }

    @Override
    public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
        DynamicObjectCollection pageData = args.getPageData();
        List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
        IFormView view = args.getView();
        String entityTypeId = args.getEntityTypeId();
        String entryKey = args.getEntryKey();
        // Grows past the initial capacity of 10 when the page has more rows.
        List<MobTableRowData> mobTableRowDataList = new ArrayList<>(10);
        MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();

        // 空值判断逻辑
        if (StringUtils.isBlank(entityTypeId) || StringUtils.isBlank(entryKey)) {
            // With no entity or entry key no rows are built and the row list on the result is
            // never set; getFmtInfo then returns its empty default maps because the entity id is
            // blank.
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }

        // Built once per call and shared by every row, keyed by control key.
        Map<String, FieldEdit> entryGridControlItems = getEntryGridControlItems(entityTypeId, entryKey);
        for (int index = 0; index < pageData.size(); index++) {
            MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
            // One map per row that gathers the currency entries of all amount columns in that row;
            // the same map object is set on the row again after each matched column.
            Map<String, Object> cpropData = new HashMap<>(16);

            for (MobTableColumn col : mobTableColumns) {
                FieldEdit fldEdit;
                // Columns whose mobile table field has no field editor under the grid are skipped
                // and keep their template value.
                if ((fldEdit = entryGridControlItems.get(col.getMobTableField())) != null) {
                    // Attaches this call's view to the editor before it reads a bound value for
                    // the current row.
                    fldEdit.setView(view);
                    // 绑定数据获取值
                    Object formatVal = fldEdit.getBindingValue(new BindingContext(pageData.get(index),index));
                    // The lookup uses the column's mobile table field but the value is stored
                    // under its field key, so the two keys can differ.
                    mobTableRowData.setValue(col.getFieldKey(), formatVal);
                    // 生成单据体币别数据
                    mobTableRowData.setCpropMap(getCurrencyBindingData(col, pageData, index, cpropData));
                }
            }
            // Rows are appended in entry order, so a row's position matches its index in pageData.
            mobTableRowDataList.add(mobTableRowData);
        }
        mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
        // 获取日期/币别/精度控制信息
        mobTableHandleResult.setFmtInfo(getFmtInfo(args));
        return mobTableHandleResult;
    }

    private Map<String, FieldEdit> getEntryGridControlItems(String entityId, String entryKey) {
        // 获取EntityId下的根Form
        FormRoot rootControl = FormMetadataCache.getRootControl(entityId);
        // Holds every control of the form keyed by control key, so the entry grid can be found by
        // its key.
        Map<String, Control> cacheControls = new HashMap<>();

        // 获取根Form下Control
        getAllControl(rootControl.getItems(), cacheControls);
        // The entry key must be the key of an EntryGrid control in the entity's form; otherwise
        // the cast fails or the next call meets a null grid.
        EntryGrid entryGrid = (EntryGrid) cacheControls.get(entryKey);
        List<FieldEdit> fieldEdits = new ArrayList<>();
        addFieldEditToList(fieldEdits, entryGrid.getItems());
        // Collectors.toMap throws IllegalStateException on a repeated key, so field editor keys
        // under the grid must be unique.
        return fieldEdits.stream().collect(Collectors.toMap(Control::getKey, item -> item));
    }

    /**
     * Walks the grid's items depth-first; a control that is a Container is only descended into,
     * never added itself, even if it were also a FieldEdit.
     */
    private void addFieldEditToList(List<FieldEdit> fieldEdits, List<Control> items) {
        for (Control c : items) {
            if (c instanceof Container) {
                addFieldEditToList(fieldEdits, ((Container) c).getItems());
            } else if (c instanceof FieldEdit) {
                fieldEdits.add((FieldEdit) c);
            }
        }
    }

    /**
     * Adds a currency entry only for amount columns; for any other column the map is returned as
     * passed in.
     */
    private Map<String, Object> getCurrencyBindingData(MobTableColumn col, DynamicObjectCollection pageData, int index, Map<String, Object> cpropData) {
        IDataEntityType dataEntityType = pageData.get(index).getDataEntityType();
        if (col instanceof AmountMobTableColumn && dataEntityType != null && dataEntityType.getProperties() != null) {
            // The cast requires the column's field to be an AmountProp on the row's entity type;
            // getControlPropName gives the name of the currency field that controls the amount.
            AmountProp prop = (AmountProp) dataEntityType.getProperties().get(col.getMobTableField());
            String currencyFieldName = prop.getControlPropName();
            if (StringUtils.isNotBlank(currencyFieldName)) {
                DynamicObject currencyfield = null;
                try {
                    // A failed read of the currency field is logged and treated the same as having
                    // no currency.
                    currencyfield = pageData.get(index).getDynamicObject(currencyFieldName);
                } catch (Exception e) {
                    logger.error(e);
                }
                if (currencyfield != null) {
                    String number = currencyfield.getString("number");
                    String name = currencyfield.getLocaleString("name").getLocaleValue();
                    // Keyed by the currency field name, so amount columns sharing one currency
                    // field write a single entry, and the last write wins.
                    cpropData.put(currencyFieldName, Arrays.asList(number, name, number, "", ""));
                }
            }
        }
        return cpropData;
    }

    /**
     * Flattens the whole control tree depth-first; a later control with the same key replaces an
     * earlier one, so a child overrides its parent on a clash.
     */
    private void getAllControl(List<Control> items, Map<String, Control> cacheControls) {
        for (Control control : items) {
            cacheControls.put(control.getKey(), control);
            if (control instanceof Container) {
                getAllControl(((Container) control).getItems(), cacheControls);
            }
        }
    }

    @Override
    public Map<String, Object> getFmtInfo(MobTablePackageDataHandlerArgs args) {
        DynamicObjectCollection pageData = args.getPageData();
        List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
        String entityTypeId = args.getEntityTypeId();
        String entryKey = args.getEntryKey();

        Map<String, Object> numFmtInfo = new HashMap<>();
        // All four keys are always present, holding empty maps until a provider result replaces
        // them.
        numFmtInfo.put("colfmt", Collections.emptyMap());
        numFmtInfo.put("currencyfmt", Collections.emptyMap());
        numFmtInfo.put("unitfmt", Collections.emptyMap());
        numFmtInfo.put("timezonefmt", Collections.emptyMap());
        // With a blank entity or an empty page the defaults are returned without reading metadata.
        if (StringUtils.isBlank(entityTypeId) || pageData.isEmpty()) {
            return numFmtInfo;
        }

        List<FmtField> fmtFields = new ArrayList<>();
        EntityType entityType = EntityMetadataCache.getDataEntityType(entityTypeId);
        List<ICollectionProperty> entryEntitys = entityType.getProperties().getCollectionProperties(false);
        for (ICollectionProperty property : entryEntitys) {
            // Only the entry property whose name equals the entry key is examined; other
            // collections are ignored.
            if (property instanceof EntryProp && StringUtils.equals(entryKey, property.getName())) {
                for (MobTableColumn col : mobTableColumns) {
                    IDataEntityProperty prop = property.getItemType().getProperties().get(col.getMobTableField());
                    // Decimal fields are formatted with reference to their control property,
                    // passed as the name returned by getControlPropName.
                    if (prop instanceof DecimalProp) {
                        // 数值型字段
                        FmtField fmtField = new FmtField(prop, col.getFieldKey(),
                                ((DecimalProp) prop).getControlPropName());
                        fmtFields.add(fmtField);
                    } else if (prop instanceof DateTimeProp) {
                        FmtField fmtField = new FmtField(prop, col.getFieldKey(),
                                prop instanceof DateProp ? null : ((DateTimeProp) prop).getRelateOrg());
                        fmtFields.add(fmtField);
                    }
                }
            }
        }

        // The provider computes the four format maps from the collected fields and the page rows,
        // replacing the empty defaults.
        NumberFormatProvider numberFormatProvider = new NumberFormatProvider(fmtFields, pageData);
        numFmtInfo.put("colfmt", numberFormatProvider.getColfmt());
        numFmtInfo.put("currencyfmt", numberFormatProvider.getCurrencyfmt());
        numFmtInfo.put("unitfmt", numberFormatProvider.getUnitfmt());
        numFmtInfo.put("timezonefmt", numberFormatProvider.getTimeZoneFmt());
        return numFmtInfo;
    }

}
