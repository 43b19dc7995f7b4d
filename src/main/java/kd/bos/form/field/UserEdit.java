/*
 * A user picker field that adds a mobile path to the base-data edit. On non-mobile views, click
 * defers to the parent. On mobile views, click and showDataSelect build a floating show parameter,
 * carrying the current selection and a close callback, then run the before-F7 listeners, which may
 * cancel it, before the form opens. That parameter is either a user list form or a list-style
 * picker, chosen by the user bill parameter and the property's F7 style. Both mobile forms receive
 * the data-permission filters from getOtherFilters. endSelect lets registered listeners inspect or
 * cancel the returned data, then maps the first returned open ID to a user ID and writes it into
 * the model.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.basedata.query.UserQuery;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.UserProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.DataSelectEvent;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 用户F7
 */
@KSObject
@SdkPublic
public class UserEdit extends BasedataEdit {
    private static final String SPAN_TYPE_PLUGIN = "plugin";
    private static final String KEY_LIST_MULTI = "isMulti";
    private static final String KEY_LIST_SELECTED = "selected";
    /**
     * 用户F7单选/多选属性
     */
    private boolean userF7MultipleSelect;

    /**
     * Defaults to false and is passed to the desktop F7 list as the "isIncludeAllSub" custom
     * parameter.
     */
    private boolean isIncludeAllSub = false;
    /**
     * 用户组根据用户参数显示样式
     */
    private static final String VIEW_STYLE = "view_style";
    private static final String VIEW_STYLE_BILL = "bill";
    private static final String VIEW_STYLE_LIST = "list";
    private static final String VIEW_STYLE_TREE = "tree";

    private static final String BOS_FORM_METADATA = "bos-form-metadata";

    /**
     * Listeners run in the order they were added: endSelect runs the first list and showDataSelect
     * runs the second.
     */
    List<Consumer<EndSelectEvent>> endSelectEventListeners = new ArrayList<>();
    List<Consumer<DataSelectEvent>> dataSelectEventListeners = new ArrayList<>();

    public void addEndSelectEventListener(Consumer<EndSelectEvent> endSelectEventListener) {
        this.endSelectEventListeners.add(endSelectEventListener);
    }

    public void addDataSelectEventListener(Consumer<DataSelectEvent> dataSelectEventListener) {
        this.dataSelectEventListeners.add(dataSelectEventListener);
    }

    @SimplePropertyAttribute
    public boolean getIsIncludeAllSub() {
        return isIncludeAllSub;
    }

    public void setIsIncludeAllSub(Boolean isIncludeAllSub) {
        this.isIncludeAllSub = isIncludeAllSub;
    }

    /**
     * Does nothing on non-mobile views, not even run the listeners. Listeners run before the
     * parameter is built so they can set multiple mode, selected values or a close callback on the
     * event, which are then copied into the parameter. Each listener call is wrapped in a trace
     * span named after the listener's class.
     */
    public void showDataSelect() {
        if (!(this.getView() instanceof IMobileView)) {
            return;
        }

        DataSelectEvent dataSelectEvent = new DataSelectEvent(this);
        for (Consumer<DataSelectEvent> dataSelectEventListener : dataSelectEventListeners) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, dataSelectEventListener.getClass().getName() + ".accept")) {
                dataSelectEventListener.accept(dataSelectEvent);
            }
        }

        BasedataProp prop = (BasedataProp) this.getProperty();
        if (prop != null) {
            FormShowParameter para = createShowMobilePara(prop);
            para.setCustomParam(KEY_LIST_MULTI, dataSelectEvent.isMultiple());
            para.setCustomParam(KEY_LIST_SELECTED, dataSelectEvent.getSelectedValues());
            CloseCallBack callBack = dataSelectEvent.getCloseCallBack();
            // Without a listener-supplied callback, a default callback keyed to this control is
            // used so the closing result comes back to this field.
            if (callBack == null) {
                callBack = new CloseCallBack();
                callBack.setControlKey(this.getKey());
            }
            para.setCloseCallBack(callBack);
            setBeforeF7SelectEvent(para);
        }

    }

    /**
     * Shows para, but first runs any BeforeF7Select listeners, which can change the parameter or
     * cancel. The row index is the entry's current row when the property has a parent, and 0
     * otherwise. When the listener list is null the form opens directly.
     */
    private void setBeforeF7SelectEvent(FormShowParameter para) {
        if (beforeF7SelectListeners != null) {
            int row = 0;
            if (this.getProperty().getParent() != null) {
                row = this.getView().getModel().getEntryCurrentRowIndex(this.getProperty().getParent().getName());
            }
            BeforeF7SelectEvent beforeEvent = new BeforeF7SelectEvent(this, row, getModel().getValue(key));
            beforeEvent.setFormShowParameter(para);
            // 触发注册的beforeF7Select事件
            for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
                listener.beforeF7Select(beforeEvent);
            }

            // 事件被取消时不打开F7
            if (beforeEvent.isCancel()) {
                return;
            }
        }
        view.showForm(para);
    }

    @Override
    protected List<QFilter> getOtherFilters() {
        List<QFilter> otherFilters = super.getOtherFilters();
        // Adds data-permission filters for the base entity, honouring isShowUsed. Null entries are
        // dropped afterwards so callers can combine or serialize every element.
        otherFilters.addAll(FilterUtil.buildDataPermissionFilter(getBaseEntityId(), isShowUsed(), true));
        otherFilters.removeIf(Objects::isNull);
        return otherFilters;
    }

    /**
     * 创建移动端弹出框返回参数
     */
    private FormShowParameter createShowMobilePara(BasedataProp prop) {
        // The bill parameter's view style overrides the property's style: "list" forces 2 and
        // "tree" forces 1, while "bill" or any other value keeps the property's style. For
        // example, a property style of 1 with view style "list" becomes 2 and takes the
        // list-picker path. Any value other than 2 opens the mobile user list form.
        int f7Style = ((UserProp) prop).getF7Style();
        String viewStyle = getViewStyleParameter();
        if (VIEW_STYLE_LIST.equals(viewStyle)) {
            f7Style = 2;
        } else if (VIEW_STYLE_TREE.equals(viewStyle)) {
            f7Style = 1;
        }
        if (2 == f7Style) {
            return createMobileListShowParameter(prop);
        }

        MobileFormShowParameter para = new MobileFormShowParameter();
        para.setFormId("bos_mobileuserlist");
        para.getOpenStyle().setShowType(ShowType.Floating);
        para.setCustomParam("islookup", true);
        para.setHasRight(true);
        para.setCustomParam("entityId", prop.getBaseEntityId());
        para.setCustomParam("isMulti", this.isUserF7MultipleSelect());
        para.setCustomParam("_F7Style_", f7Style);
        List<QFilter> otherFilters = getOtherFilters();
        if (!otherFilters.isEmpty()) {
            // The HashSet drops duplicate filters before the rest are AND-ed into one filter,
            // which is passed as a serialized string because it travels as a custom parameter.
            Set<QFilter> otherFilterSet = new HashSet<>(otherFilters);
            // 从不同数据权限属性中合并的数据权限，未进行相关性处理
            QFilter otherFilter = null;
            for (QFilter otFilter : otherFilterSet) {
                if (otherFilter == null) {
                    otherFilter = otFilter;
                } else {
                    otherFilter = otherFilter.and(otFilter);
                }
            }

            if (otherFilter != null) {
                para.setCustomParam("_otherFilters_", otherFilter.toSerializedString());
            }
        }
        boolean mustInput = prop.isMustInput();
        para.setCustomParam("mustInput", mustInput);
        return para;
    }

    /**
     * 获取用户列表样式
     */
    private String getViewStyleParameter() {
        // Falls back to "bill" when bos_user has no bill parameter object or its type has no
        // view_style property.
        String viewStyle = VIEW_STYLE_BILL;
        DynamicObject billParamObj = ParameterReader.getBillParameter("bos_user");
        if (billParamObj != null && billParamObj.getDataEntityType().getProperties().containsKey(VIEW_STYLE)) {
            viewStyle = billParamObj.getString(VIEW_STYLE);
        }
        return viewStyle;
    }


    /**
     * 创建移动端弹出框用户列表返回参数；
     */
    private FormShowParameter createMobileListShowParameter(BasedataProp prop) {
        MobileListShowParameter para = new MobileListShowParameter();
        String formId = "bos_user";
        // The mobile list form config supplies the caption, and also a replacement form id when
        // its F7 list form id is not blank.
        FormConfig formConfig = FormMetadataCache.getMobListFormConfig(formId);
        para.setCaption(formConfig.getCaption().toString());
        para.setLookUp(true);
        para.setHasRight(true);
        para.setBillFormId(formId);
        para.getOpenStyle().setShowType(ShowType.Floating);
        para.setMultiSelect(this.isUserF7MultipleSelect());
        // Preselects the field's current primary keys, so rows already chosen show as selected.
        para.setSelectedRows(getPkIds());

        boolean mustInput = prop.isMustInput();
        para.setMustInput(mustInput);

        String f7ListFormId = formConfig.getF7ListFormId();
        if (StringUtils.isNotBlank(f7ListFormId)) {
            para.setFormId(f7ListFormId);
        }
        // Appends to an existing filter parameter instead of replacing it, which keeps filters it
        // already holds.
        ListFilterParameter listFilterParameter = para.getListFilterParameter();
        if (null != listFilterParameter) {
            listFilterParameter.getQFilters().addAll(getOtherFilters());
        } else {
            ListFilterParameter filterParameter = new ListFilterParameter();
            filterParameter.setQFilters(getOtherFilters());
            para.setListFilterParameter(filterParameter);
        }
        return para;
    }

    /**
     * 创建用户F7列表
     */
    @Override
    protected ListShowParameter createShowListForm(BasedataProp prop) {
        // A non-blank layout id takes precedence over the base entity id as the list form id.
        String formId = "";
        if (StringUtils.isNotBlank(prop.getLayoutId())) {
            formId = prop.getLayoutId();
        } else {
            formId = prop.getBaseEntityId();
        }
        // The property's F7 style goes into the creation option and is also set on the parameter
        // directly afterwards.
        ListShowParameter para = CoreShowFormHelper.createShowListForm(new CoreShowFormHelper.ListParamCreateOption(formId, isEntryProperty(getProperty()),((UserProp) prop).getF7Style(),true));
        addFilter(para);
        para.setF7Style(((UserProp) prop).getF7Style());
        para.setCustomParam("isIncludeAllSub", isIncludeAllSub);
        return para;
    }


    /**
     * On non-mobile views this delegates to the parent. On mobile views it works like
     * showDataSelect without the data-select listeners: the current keys are always the selection
     * and the default close callback for this control is always used.
     */
    @Override
    public void click() {
        if (!(this.getView() instanceof IMobileView)) {
            super.click();
            return;
        }
        BasedataProp prop = (BasedataProp) this.getProperty();
        if (prop != null) {
            FormShowParameter para = createShowMobilePara(prop);
            para.setCustomParam(KEY_LIST_SELECTED, getPkIds());
            CloseCallBack closeCallBack = new CloseCallBack();
            closeCallBack.setControlKey(this.getKey());
            para.setCloseCallBack(closeCallBack);
            setBeforeF7SelectEvent(para);
        }
    }

    /**
     * 设置员工的云之家类型的过滤信息
     */
    public void setYzjFilter(String filter) {
        // Sends a single "filter" entry as a metadata update for this control on the view.
        Map<String, Object> prop = new HashMap<>(1);
        prop.put("filter", filter);
        this.view.updateControlMetadata(this.getKey(), prop);
    }

    /**
     * Listeners run first, and a cancelled event stops all further handling. Only a non-empty
     * ArrayList is processed, and only its first element is used, converted to a string as an open
     * ID. Any other params value is ignored without notice. If no user ID is found, a tip is shown
     * and the model is left unchanged.
     */
    public void endSelect(Object params) {
        EndSelectEvent endSelectEvent = new EndSelectEvent(this);
        endSelectEvent.setData(params);
        for (Consumer<EndSelectEvent> endSelectEventListener : endSelectEventListeners) {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, endSelectEventListener.getClass().getName() + ".accept")) {
                endSelectEventListener.accept(endSelectEvent);
            }
        }

        if (!endSelectEvent.isCancel()) {
            if (params instanceof ArrayList && !((ArrayList<?>) params).isEmpty()) {
                String openID = ((ArrayList) params).get(0).toString();
                String userId = UserQuery.getUserID(openID);
                if (StringUtils.isBlank(userId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("用户在当前组织不存在！", "UserEdit_0", BOS_FORM_METADATA));
                    return;
                }

                IDataModel model = view.getService(IDataModel.class);
                // The field key is lower-cased before it is used as the model property name.
                model.setValue(this.getFieldKey().toLowerCase(), userId);
            }
        }
    }

    /**
     * 获取用户F7是否多选选择
     */
    public boolean isUserF7MultipleSelect() {
        return userF7MultipleSelect;
    }

    /**
     * 设置用户F7是否多选选择
     */
    public void setUserF7MultipleSelect(boolean userF7MultipleSelect) {
        this.userF7MultipleSelect = userF7MultipleSelect;
    }


}
