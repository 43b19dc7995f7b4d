/*
 * Renders a mobile table control: bindData first sends the client a column layout and then the row
 * data. The layout is a hidden row-key column, then the sequence column, then the MobTableColumn
 * list, after listeners on the before-create event have had the chance to change that list. When
 * the data source names both an entity ID and an entry key, a listener is registered first that
 * copies column metadata from the form's client metadata into matching columns. Row data comes
 * from a model that is created and configured once from the data source, the form and the current
 * record, and then reused.
 */
package kd.bos.form.mcontrol.mobtable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.form.BindingContext;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.gridconfig.GridConfigRenderUtils;
import kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.IMobTableDataProviderListener;
import kd.bos.form.mcontrol.mobtable.events.IMobTablePackageDataHandlerListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableDataProviderEvent;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.mservice.svc.attach.IAttachmentMobTableColumn;
import kd.bos.script.annotations.KSMethod;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.util.CollectionUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 移动端表格控件
 */
@SdkPublic
public class MobTable extends Container {
    private static final String SPAN_TYPE_PLUGIN = "plugin";

    private final static String WIDTH = "width";
    private final static String NUMBER_FIELD = "numberfield";
    private final static String IS_COL_PAGE_FIXED = "isColPageFixed";
    private final static String FMT_INFO = "fmtinfo";
    private final static String KEY_ITEMS = "items";
    private final static String ZH_CN = "zh_CN";
    private final static String DATA = "data";
    private final static String ENTITY_ID = "entityId";
    /**
     * The data-source map stores the entry key under this capitalized name, next to entityId.
     */
    private final static String ENTRY_KEY = "Key";
    private final static String CREATE_GRID_COLUMNS = "createGridColumns";
    private final static String ROW_COUNT = "rowcount";
    private final static String ROWS = "rows";
    private final static String DATA_INDEX = "dataindex";

    private boolean showSeq;// 是否显示序号
    private String mobTableType;
    // 报表数据来源，用于查询所需数据，并生成表格列，不手动配置columns
    private Map<String, Object> mobTableDataSource;
    // 插入时指定数据接口类路径
    private MobTableModel mobTableModel;
    // 表格列，与数据表关联，用于取值
    private List<MobTableColumn> mobTableColumns = new ArrayList<>();

    /**
     * Handed to the before-create event and readable from scripts through getCustomParam.
     */
    private Map<String, Object> customParams = new HashMap<>();// 自定义数据源入参
    // 冻结列
    private List<Map<String, String>> freezeList;

    @SimplePropertyAttribute
    public List<Map<String, String>> getFreezeList() {
        return freezeList;
    }

    public void setFreezeList(List<Map<String, String>> freezeList) {
        this.freezeList = freezeList;
    }

    @SimplePropertyAttribute(name = "ShowSeq")
    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }


    @SimplePropertyAttribute
    public String getMobTableType() {
        return mobTableType;
    }

    public void setMobTableType(String mobTableType) {
        this.mobTableType = mobTableType;
    }

    @SimplePropertyAttribute
    public Map<String, Object> getMobTableDataSource() {
        return mobTableDataSource;
    }

    public void setMobTableDataSource(Map<String, Object> mobTableDataSource) {
        this.mobTableDataSource = mobTableDataSource;
    }

    public List<MobTableColumn> getMobTableColumns() {
        return mobTableColumns;
    }

    public void setMobTableColumns(List<MobTableColumn> mobTableColumns) {
        this.mobTableColumns = mobTableColumns;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /**
     * The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
     * assigns the result; an unknown name returns null.
     */
    @KSMethod
    public <T> T getCustomParam(String name){
        // 使用<T>的目的是为了在插件代码中调用该方法时，无需进行强制类型转换。
        return (T)customParams.get(name);
    }

    @KSMethod
    public void setCustomParam(String name,Object value){
        customParams.put(name,value);
    }

    @Override
    public void bindData(BindingContext bctx) {
        // Must run before renderGridColumn, because that method fires the event this listener
        // handles.
        addMobTableListener();
        // 设置grid的列属性
        renderGridColumn();
        // getData keeps only the dataindex, rowcount and rows entries of the model's data before
        // they are sent.
        MobTableData data = getData();
        clientViewProxy.setEntryProperty(this.getKey(), DATA, data.getData());
        clientViewProxy.setEntryProperty(this.getKey(), FMT_INFO, data.getFmtInfo());
    }

    protected void addMobTableListener() {
        if(isFetchDataFromMobDataSource()) {
                Map<String, Object> mobDataSource = getMobTableDataSource();
                final String entryKey = String.valueOf(mobDataSource.get(ENTRY_KEY));
                this.addBeforeCreateMobTableColumnsListener(new IBeforeCreateMobTableColumnsListener() {

                    @Override
                    public void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event) {
                        List<MobTableColumn> eventMobTableColumns = event.getMobTableColumns();
                        // The metadata is loaded only when the event fires, by searching the
                        // form's client metadata for the item whose id is the entry key.
                        Map<String, Object> entryMeta = getEntryRuntimeMeta(entryKey);
                        List<Map<String, Object>> columnMeta =null;
                        if (entryMeta != null && !entryMeta.isEmpty()) {
                            columnMeta = (List<Map<String, Object>>) entryMeta.get("columns");
                        }
                        // A null columnMeta, from an entry that was not found, makes
                        // mergeColumnAndMeta return without changing any column.
                        mergeColumnAndMeta(columnMeta, eventMobTableColumns);
                    }
                });
        }
    }

    private boolean isFetchDataFromMobDataSource() {
        Map<String, Object> mobDataSource = getMobTableDataSource();
        // Both values must be Strings; a missing or non-text entityId or Key leaves the table
        // without the metadata listener.
        return mobDataSource != null && mobDataSource.get(ENTITY_ID) instanceof String && mobDataSource.get(ENTRY_KEY) instanceof String;
    }

    private void renderGridColumn() {
        Map<String, Object> meta = new HashMap<>();
        List<Map<String, Object>> cols = new ArrayList<>();
        // The client receives the columns in this order: hidden "rk", then "fseq", then one column
        // per MobTableColumn.
        createHiddenColumn("rk",cols);

        // 创建系统默认列
        createSysInnerColumns(cols);

        // Child controls of type MobTableColumn are appended to the column list, and contains
        // skips any already in it, so binding again doesn't add them twice.
        for (Control ctl : getItems()) {
            if (ctl instanceof MobTableColumn && !getMobTableColumns().contains(ctl)) {
                getMobTableColumns().add((MobTableColumn) ctl);
            }
        }
        // The event gets the table's column list and custom parameters, and every listener runs
        // before any column map is created below.
        BeforeCreateMobTableColumnsEvent beforeCreateMobTableColumnsEvent = new BeforeCreateMobTableColumnsEvent(this, getMobTableColumns());
        beforeCreateMobTableColumnsEvent.setCustomParams(getCustomParams());
        beforeCreateMobTableColumnsEvent.setControl(this);

        // 触发创建表格列前事件
        fireBeforeCreateMobTableColumns(beforeCreateMobTableColumnsEvent);

        getMobTableColumns().forEach(mobTableColumn -> {
            Map<String, Object> column = mobTableColumn.createColumn();
            cols.add(column);
        });

        GridConfigRenderUtils.setListColumnFixed(cols,getFreezeList());
        meta.put("columns", cols);
        meta.put("rk", "rk");
        // Sends the finished column maps and the row-key name "rk" to the client as a
        // createGridColumns call.
        clientViewProxy.preInvokeControlMethod(this.getKey(), CREATE_GRID_COLUMNS, meta);
    }


    private void createSysInnerColumns(List<Map<String, Object>> cols) {
        //序号列默认没有
        Map<String,Object> col = createColumn("fseq",new LocaleString(ZH_CN,ResManager.loadKDString("序号","MobTable_0", "bos-form-metadata")));
        if (!isShowSeq()) {
            col.put("visible", false);
        }
        col.put("type", NUMBER_FIELD);
        col.put(IS_COL_PAGE_FIXED,true);
        // When any freeze columns are configured, the sequence column is marked isFixed as well.
        if(CollectionUtils.isNotEmpty(getFreezeList())){
            col.put("isFixed",true);
        }
        cols.add(col);
    }


    private void createHiddenColumn(String key,List<Map<String, Object>> cols) {
        Map<String,Object> col = createColumn(key, new LocaleString(ZH_CN, key));
        col.put("visible", false);
        cols.add(col);
    }

    /**
     * Used for the hidden and sequence columns: each column made here starts 50 wide, with its
     * caption under "header".
     */
    private Map<String,Object> createColumn(String key, LocaleString caption) {
        Map<String, Object> col = new HashMap<>();
        col.put("dataIndex", key);
        col.put("header", caption);
        col.put(WIDTH, 50);
        return col;
    }



    private void mergeColumnAndMeta(List<Map<String, Object>> columnMeta, List<MobTableColumn> mobTableColumns) {
        // Needs at least three entries because the first two are dropped, so with two or fewer
        // nothing could match. For a card entry with one cardfield the list is [empty, empty,
        // field]; it passes this check and [field] is left.
        if(columnMeta==null || columnMeta.size()<3){
            return;
        }
        // 移除序号和checkbox
        columnMeta.remove(0);
        columnMeta.remove(0);

        Map<Object, Map<String, Object>> meta = new HashMap<>();
        // Flattens nested children into one map keyed by dataIndex; a later entry with the same
        // dataIndex replaces an earlier one.
        getMeta(columnMeta, meta);
        for (MobTableColumn mobTableColumn : mobTableColumns) {
            // A column is matched when its mobTableField equals a metadata dataIndex; columns
            // without a match keep the metadata they already have.
            Map<String, Object> colMeta = meta.get(mobTableColumn.getMobTableField());
            if(colMeta!=null) {
                mobTableColumn.setColumnMeta(colMeta);
            }
        }

    }

    private void getMeta(List<Map<String, Object>> columnMeta, Map<Object, Map<String, Object>> meta) {
        for(Map<String,Object> map:columnMeta){
            meta.put(map.get("dataIndex"),map);
            Object children = map.get("children");
            // Recurses only into non-empty children lists, so columns nested under a group are
            // found as well as the group itself.
            if(children instanceof List && ((List)children).size()>0){
                getMeta((List<Map<String, Object>>)children,meta);
            }
        }
    }

    private Map<String, Object> getEntryRuntimeMeta(String entryId) {
        // On every call this loads the client metadata JSON of the entity type bound to the
        // current form and parses it into a Map before searching it.
        MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
        String formId = getView().getFormShowParameter().getFormId();
        String entityTypeId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
        String metadataString = metadataService.loadClientFormMeta(entityTypeId);
        Map<String, Object> meta = (Map<String, Object>) SerializationUtils.fromJsonString(metadataString, Map.class);
        return getEntryRuntimeMeta(entryId, meta);
    }

    /**
     * Depth-first search through nested "items" lists for the item whose id equals entryId;
     * returns null when no item matches or the map has no items list.
     */
    private static Map<String, Object> getEntryRuntimeMeta(String entryId, Map<String, Object> meta) {
        if (meta != null && meta.containsKey(KEY_ITEMS) && meta.get(KEY_ITEMS) instanceof List) {
            List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get(KEY_ITEMS);
            if (items != null && !items.isEmpty()) {
                for (Map<String, Object> item : items) {
                    // A grid entry already carries its own columns list and is returned as it is.
                    if (item.containsKey("id") && item.containsKey("columns") && Objects.equals(entryId, item.get("id"))) {
                        return item;
                    }
                    if (item.containsKey("id") && !item.containsKey("columns") && Objects.equals(entryId, item.get("id"))) {
                        Map<String, Object> cardEntryRuntimeMeta = new LinkedHashMap<>();
                        List<Map<String, Object>> columns = new ArrayList<>();
                        // Two empty placeholders stand where a grid entry has its sequence and
                        // checkbox columns, because mergeColumnAndMeta always removes the first
                        // two entries.
                        columns.add(Collections.emptyMap());
                        columns.add(Collections.emptyMap());
                        // 移动端卡片中的分录控件，以包含的cardfield进行绘制
                        collectCardFieldColumn(item, columns);
                        cardEntryRuntimeMeta.put("columns", columns);
                        return cardEntryRuntimeMeta;
                    }
                    // An item that doesn't match is searched through its own items, so the first
                    // match in document order wins.
                    Map<String, Object> metadata = getEntryRuntimeMeta(entryId, item);
                    if (metadata != null)
                        return metadata;
                }
            }
        }
        return null;
    }

    private static void collectCardFieldColumn(Map<String,Object> cardEntryItem,List<Map<String, Object>> columns) {
        if(cardEntryItem == null ) return;
        if (cardEntryItem.containsKey("items") && cardEntryItem.get("items") instanceof List) {
            List<Map<String, Object>> items = (List<Map<String, Object>>) cardEntryItem.get("items");
            if (items == null || items.isEmpty()) {
                return ;
            }
            for (Map<String,Object> item : items){
                // Cardfield items are collected without looking inside them; any other item is
                // searched recursively.
                if(item.containsKey("type") && Objects.equals("cardfield",item.get("type"))){
                    columns.add(item);
                }else{
                    collectCardFieldColumn(item,columns);
                }
            }
        }
    }

    public MobTableData getData() {
        Map<String, Object> result = new HashMap<>();
        IMobTableModel model = getMobTableModel();
        MobTableData mobTableData = model.getData();
        // Replaces the model's data map with a new map holding only these three keys; a key the
        // model didn't supply is stored as null.
        result.put(DATA_INDEX, mobTableData.getData().get(DATA_INDEX));
        result.put(ROW_COUNT, mobTableData.getData().get(ROW_COUNT));
        result.put(ROWS, mobTableData.getData().get(ROWS));
        mobTableData.setData(result);
        return mobTableData;
    }

    public IMobTableModel getMobTableModel() {
        // Created once and then cached, so later changes to the data source, and provider
        // listeners added afterwards, don't reach an existing model.
        if (mobTableModel == null) {
            mobTableModel = TypesContainer.createInstance("kd.bos.form.mcontrol.mobtable.MobTableModel");
            if (this.getMobTableDataSource() != null) {
                // String.valueOf turns an absent entry into the text "null", not a null value.
                mobTableModel.setEntityId(String.valueOf(this.getMobTableDataSource().get(ENTITY_ID)));
                mobTableModel.setEntryKey(String.valueOf(this.getMobTableDataSource().get(ENTRY_KEY)));
            }
            String formId = getView().getFormShowParameter().getFormId();
            String entityTypeId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
            mobTableModel.setEntityTypeId(entityTypeId);
            DynamicObject dataEntity = getModel().getDataEntity();
            // A record not loaded from the database gives the model a null primary key.
            mobTableModel.setPkId(dataEntity.getDataEntityState().getFromDatabase() ? dataEntity.getPkValue() : null);
            mobTableModel.setControl(this);
            mobTableModel.setMobTableColumns(this.getMobTableColumns());
            // Provider listeners run after the model is configured, and the model's provider is
            // replaced only when they supply one.
            this.fireMobTableDataProviderListener(mobTableModel);
            mobTableModel.setMobTablePackageDataListeners(this.mobTablePackageDataHandlerListeners);
        }
        return mobTableModel;
    }


    /**
     * Listeners are called in the order they were added; bindData adds one of its own each time
     * the data source has both entityId and Key.
     */
    private List<IBeforeCreateMobTableColumnsListener> beforeCreateMobTableColumnsListeners = new ArrayList<>();

    public void addBeforeCreateMobTableColumnsListener(IBeforeCreateMobTableColumnsListener listener) {
        this.beforeCreateMobTableColumnsListeners.add(listener);
    }

    protected void fireBeforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent beforeCreateMobTableColumnsEvent) {
        for (IBeforeCreateMobTableColumnsListener listener : this.beforeCreateMobTableColumnsListeners) {
            // Each listener runs in its own trace span named after its class; try-with-resources
            // closes the span even if the listener throws, and the exception then skips the
            // remaining listeners.
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, listener.getClass().getName() + ".beforeCreateMobTableColumns")) {
                listener.beforeCreateMobTableColumns(beforeCreateMobTableColumnsEvent);
            }
        }
    }

    private List<IMobTableDataProviderListener> mobTableDataProviderListeners = new ArrayList<>();

    @Deprecated
    public void addMobTableDataProviderListener(IMobTableDataProviderListener listener) {
        this.mobTableDataProviderListeners.add(listener);
    }

    private void fireMobTableDataProviderListener(IMobTableModel model) {
        MobTableDataProviderEvent event = new MobTableDataProviderEvent(this);
        // All listeners share one event, so only the provider it holds after the loop is used.
        for (IMobTableDataProviderListener listener : this.mobTableDataProviderListeners) {
            listener.createMobTableDataProvider(event);
        }
        if (event.getMobTableDataProvider() != null) {
            model.setMobTableDataProvider(event.getMobTableDataProvider());
        }
    }

    private List<IMobTablePackageDataHandlerListener> mobTablePackageDataHandlerListeners = new ArrayList<>();

    public void addMobTablePackageDataHandlerListener(IMobTablePackageDataHandlerListener listener) {
        this.mobTablePackageDataHandlerListeners.add(listener);
    }


    public void attachmentClick(Map<String,Object> params){
        // Expects "c" to hold the key of the attachment column control and "r" an Integer row
        // index; the unboxing cast fails for any other number type.
        String key = params.get("c").toString();
        int row = (int)params.get("r");
        //这里取到的是表格所在的控件信息,key表示控件标识,row表示表格第几行
        IAttachmentMobTableColumn attachmentMobTableColumn = (IAttachmentMobTableColumn) getView().getControl(key);
        attachmentMobTableColumn.openMobEntryUploadView(row,true);
    }

}
