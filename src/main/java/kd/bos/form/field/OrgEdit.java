/*
 * An organization picker field that opens a selection form for an organization reference and
 * writes the chosen organization back into the model. On mobile views, click builds either a
 * floating org-list form or a mobile list form. The choice comes from the "view_style" bill
 * parameter of "bos_org" and the property's F7 style. Other views defer to the base basedata
 * editor, whose list-form and show-form hooks are overridden here. Both paths merge the custom
 * parameters built by getCustomParam, which combines the configurable fields below with the
 * property's own parameters and the current selection.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

@KSObject
@SdkPublic
public class OrgEdit extends BasedataEdit
{
    /**
     * When not blank, getCustomParam writes this over the property's orgFuncId parameter, which
     * also makes islockfunc true.
     */
    String orgFunc = null;
    String orgRtnSelFunc = null;
    boolean isOrgBaseAdmin = false;
    boolean isOnlyDisplayOrgLeaves = false;
    /**
     * When "15", getCustomParam reports islockfunc false even if an orgFuncId entry exists; the
     * orgFuncId entry itself is left in the map.
     */
    String viewTypeCache = null;
    private static final String KEY_LIST_SELECTED = "selected";
    private static final String ORGFUNCID = "orgFuncId";
    private static final String SPAN_TYPE_PLUGIN = "plugin" ;
    private static final String BOS_FORM_METADATA = "bos-form-metadata";
    private static final String VIEW_STYLE = "view_style";
    private static final String VIEW_STYLE_BILL = "bill";
    private static final String VIEW_STYLE_LIST = "list";
    private static final String VIEW_STYLE_TREE = "tree";
    private static final Log log = LogFactory.getLog(OrgEdit.class);
    @KSMethod
    public void click()
    {
        // Mobile views build their own show parameter here; all other views take the base editor's
        // path.
        if (getView() instanceof IMobileView) {
          BasedataProp prop = (BasedataProp)getProperty();
          if (prop == null) return;
          FormShowParameter para = createShowMobilePara();

          // The callback is keyed by this control so that this control's closedCallBack receives
          // the selection.
          CloseCallBack closeCallBack = new CloseCallBack();
          closeCallBack.setControlKey(getKey());
          para.setCloseCallBack(closeCallBack);

          // The current row of the property's parent entry goes into the event so listeners know
          // which row triggered the selection.
          int row = this.getView().getModel().getEntryCurrentRowIndex(getProperty().getParent().getName());
          BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, row, this.getDataModel().getValue(this.key));
          evt.setFormShowParameter(para);
          // Each listener runs in its own trace span and may change the show parameter through the
          // event or cancel it; cancellation is checked only after every listener has run.
          if (this.beforeF7SelectListeners != null) {
            for (BeforeF7SelectListener listener : this.beforeF7SelectListeners) {
              try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, listener.getClass().getName() + ".beforeF7Select")) {
                listener.beforeF7Select(evt);
              }
            }
            if (evt.isCancel()) {
              return;
            }
          }
          // In list style, createShowMobilePara always returns a MobileListShowParameter because
          // the style is forced to 2, so the cast below holds. A listener-supplied orgFuncId wins
          // over the property's function; a blank or "01" value switches the list to bos_adminorg.
          String viewStyle = getViewStyleParameter();
          if (VIEW_STYLE_LIST.equals(viewStyle)) {
            String orgFuncId = (String)para.getCustomParam(ORGFUNCID);
            if (StringUtils.isBlank(orgFuncId)) {
              OrgProp orgProp = (OrgProp)prop;
              orgFuncId = orgProp.getOrgFunc();
            }
            if ((StringUtils.isBlank(orgFuncId)) || ("01".equals(orgFuncId))) {
              ((MobileListShowParameter)para).setBillFormId("bos_adminorg");
            }
          }
          this.view.showForm(para);
        } else {
          super.click();
        }
    }
    /**
     * Adds the data permission filters for the base entity to the base filters, honouring
     * isShowUsed; the list from super is extended in place.
     */
    protected List<QFilter>  getOtherFilters(){
        List<QFilter> otherFilters = super.getOtherFilters();
        otherFilters.addAll(FilterUtil.buildDataPermissionFilter(getBaseEntityId(),isShowUsed(),true));
        otherFilters.removeIf(Objects::isNull);
        return otherFilters;
    }
 
    /**
     * A "list" view style forces F7 style 2 and "tree" forces 1, while "bill" keeps the property's
     * style. Style 2 yields a mobile list; any other style opens bos_mobileorglist as a floating
     * single-select lookup that receives the style as _F7Style_.
     */
    private FormShowParameter createShowMobilePara() {
      OrgProp orgProp = (OrgProp)this.getProperty();
      int f7Style = orgProp.getF7Style();
      String viewStyle = getViewStyleParameter();
      if (VIEW_STYLE_LIST.equals(viewStyle))
          f7Style = 2;
      else if (VIEW_STYLE_TREE.equals(viewStyle)) {
          f7Style = 1;
      }
      if (2 == f7Style) {
          return createMobileListShowParameter(orgProp);
      }
      MobileFormShowParameter para = new MobileFormShowParameter();
      para.setFormId("bos_mobileorglist");
      para.getOpenStyle().setShowType(ShowType.Floating);
      para.setCustomParam("islookup", Boolean.valueOf(true));
      para.setCustomParam("isMulti", Boolean.valueOf(false));
      para.setCustomParam("_F7Style_", Integer.valueOf(f7Style));
      boolean mustInput = orgProp.isMustInput();
      para.setCustomParam("mustInput", Boolean.valueOf(mustInput));
      List<QFilter> otherFilters = getOtherFilters();
      if (!otherFilters.isEmpty()) {
        // Duplicates, as judged by QFilter equality, are dropped before the filters are ANDed. For
        // example, filters A, B, A become A.and(B), and the result is sent as one serialized
        // string.
        Set<QFilter> otherFilterSet = new HashSet<>(otherFilters);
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
      // Entries from getCustomParam are added last, so any key they share with the entries above
      // overwrites it.
      para.getCustomParams().putAll(getCustomParam());
      return para;
    }
 
  /**
   * Falls back to "bill" when there is no bos_org bill parameter or its entity type has no
   * view_style property.
   */
  private String getViewStyleParameter() {
    String viewStyle = VIEW_STYLE_BILL;
    DynamicObject billParamObj = ParameterReader.getBillParameter("bos_org");
    if ((billParamObj != null) && (billParamObj.getDataEntityType().getProperties().containsKey(VIEW_STYLE))) {
      viewStyle = billParamObj.getString(VIEW_STYLE);
    }
    return viewStyle;
  }

  /**
   * Uses bos_adminorg only for the bill view style with the property's own F7 style 2 and a blank
   * or "01" function. For example, view style "list" with property style 1 returns bos_org here,
   * and click then applies the bos_adminorg switch itself.
   */
  private String getFormId() {
    String formId = "bos_org";
    String viewStyle = getViewStyleParameter();
    OrgProp orgProp = (OrgProp)this.getProperty();
    int f7Style = orgProp.getF7Style();
    String orgFuncId = orgProp.getOrgFunc();
 
    if ((VIEW_STYLE_BILL.equals(viewStyle)) && (2 == f7Style) &&
    	((StringUtils.isBlank(orgFuncId)) || ("01".equals(orgProp.getOrgFunc())))) {
      formId = "bos_adminorg";
    }

    return formId;
  }
 
    /**
     * Opens a floating lookup list with the current primary keys preselected. The mobile list form
     * config of the chosen bill form supplies the caption and, when set, an alternate F7 list form
     * id.
     */
    private FormShowParameter createMobileListShowParameter(OrgProp orgProp){
        MobileListShowParameter para = new MobileListShowParameter();
        String formId = getFormId();
        para.setLookUp(true);
        para.setBillFormId(formId);
        para.getOpenStyle().setShowType(ShowType.Floating);
        para.setSelectedRows(getPkIds());
        para.setMustInput(orgProp.isMustInput());
        FormConfig formConfig = FormMetadataCache.getMobListFormConfig(formId);
        if(null != formConfig){
            para.setCaption(formConfig.getCaption().toString());
            String f7ListFormId = formConfig.getF7ListFormId();
            if(StringUtils.isNotBlank(f7ListFormId)){
                para.setFormId(f7ListFormId);
            }
        }
        // The permission-extended filters are appended to an existing list filter parameter, or a
        // new one is created to carry them.
        ListFilterParameter listFilterParameter = para.getListFilterParameter();
        if(null != listFilterParameter){
            listFilterParameter.getQFilters().addAll(getOtherFilters());
        }else{
              ListFilterParameter filterParameter = new ListFilterParameter();
              filterParameter.setQFilters(getOtherFilters());
              para.setListFilterParameter(filterParameter);
        }
        return para;
    }

    @SimplePropertyAttribute
    public String getOrgFunc()
    {
        return this.orgFunc;
    }
    public void setOrgFunc(String orgFunc)
    {
        this.orgFunc = orgFunc;
    }
    @SimplePropertyAttribute
    public String getOrgRtnSelFunc()
    {
        return this.orgRtnSelFunc;
    }
    public void setOrgRtnSelFunc(String orgRtnSelFunc)
    {
        this.orgRtnSelFunc = orgRtnSelFunc;
    }
    @SimplePropertyAttribute
    public boolean getIsOrgBaseAdmin()
    {
        return this.isOrgBaseAdmin;
    }
    public void setIsOrgBaseAdmin(boolean isOrgBaseAdmin)
    {
        this.isOrgBaseAdmin = isOrgBaseAdmin;
    }

    @SimplePropertyAttribute
    public boolean getIsOnlyDisplayOrgLeaves()
    {
        return this.isOnlyDisplayOrgLeaves;
    }

    public void setIsOnlyDisplayOrgLeaves(boolean isOnlyDisplayOrgLeaves)
    {
        this.isOnlyDisplayOrgLeaves = isOnlyDisplayOrgLeaves;
    }

    public String getViewTypeCache() {
        return this.viewTypeCache;
    }

    public void setViewTypeCache(String viewTypeCache){
        this.viewTypeCache = viewTypeCache;
    }

    /**
     * The tree type cached under "orgF7SelViewTreeType" is stored in orgRtnSelFunc before the base
     * handling processes the returned selection.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
    IPageCache pageCache = getView().getService(IPageCache.class);
    String treeType = pageCache.get("orgF7SelViewTreeType");
    setOrgRtnSelFunc(treeType);
    super.closedCallBack(event);
    }
    
    @Override
    protected ListShowParameter createShowListForm(BasedataProp prop){
        OrgProp orgProp = (OrgProp)prop;
        // The list form is built from the base entity, whether the property sits in an entry, and
        // the F7 style. When FlexEntityMetaUtils.isOutLog is on, the custom params are logged
        // before and after the merge.
        ListShowParameter para = CoreShowFormHelper.createShowListForm(prop.getBaseEntityId(),this.isEntryProperty(this.getProperty()),orgProp.getF7Style());
        if(FlexEntityMetaUtils.isOutLog()){
            String orgFunc = orgProp.getOrgFunc();
            String params = SerializationUtils.toJsonString(para.getCustomParams());
            log.info(String.format("OrgEdit - createShowListForm createShowForm: prop.OrgFunc:%s, para.custemParam:%s", orgFunc,params));
        }
        Map<String,Object> customParamMap = para.getCustomParams();
        Map<String,Object> otherCustomParam = this.getCustomParam();
        // Without existing custom params, the map from getCustomParam is used as is; otherwise it
        // is merged in, and its values win on key collisions.
        if(customParamMap == null){
            customParamMap = otherCustomParam;
        }else {
            customParamMap.putAll(otherCustomParam);
        }
        para.setCustomParams(customParamMap);
        if(FlexEntityMetaUtils.isOutLog()){
            String orgFunc = orgProp.getOrgFunc();
            String params = SerializationUtils.toJsonString(para.getCustomParams());
            log.info(String.format("OrgEdit - createShowListForm getCustomParam: prop.OrgFunc:%s, para.custemParam:%s", orgFunc,params));
        }
        return para;
    }
    @Override 
    protected BaseShowParameter createShowForm(IBasedataField prop){
       BaseShowParameter showParameter = super.createShowForm(prop);
       if(prop != null && prop instanceof OrgProp){
           OrgProp orgProp =(OrgProp) prop;
           if("01".equals(orgProp.getOrgFunc())){
               showParameter.setFormId("bos_adminorg");
           }
           return showParameter;
       }
       return showParameter;
    }
    /**
     * Entries are written straight into the map returned by getShowFormCustomParams rather than
     * into a new map.
     */
    private Map<String,Object> getCustomParam(){
        Map<String,Object> customParamMap = ((OrgProp)getProperty()).getShowFormCustomParams();
        Object orgFuncID = customParamMap.get(ORGFUNCID);

        // islockfunc is true whenever a function id is present. For example, a blank orgFunc with
        // orgFuncId "X" in the property params gives true, unless viewTypeCache is "15".
        if(StringUtils.isNotBlank(this.orgFunc)){
            orgFuncID = this.orgFunc;
            customParamMap.put(ORGFUNCID, orgFuncID);
        }
        if("15".equals(viewTypeCache)) {
            orgFuncID = null;
        }
        if(StringUtils.isBlank(orgFuncID)){
            customParamMap.put("islockfunc",false);
        }else{
            customParamMap.put("islockfunc",true);
        }

        customParamMap.put("isOrgBaseAdmin", this.isOrgBaseAdmin);
        customParamMap.put("isOnlyDisplayOrgLeaves", this.isOnlyDisplayOrgLeaves);

        // 根据当前属性配置，获取该控件设置的组织引用
        Map<String, Object> relationMap = getOrgRelation();
        if (relationMap != null) {
            customParamMap.put("orgRelation", relationMap);
        }
        // The current primary keys are passed under "selected" so the selection form can mark
        // them.
        customParamMap.put(KEY_LIST_SELECTED, getPkIds());
        return customParamMap;
    }

    /**
     * 根据当前属性配置，获取该控件设置的组织引用
     */
    private Map<String, Object> getOrgRelation() {
        // Only the first relation item is used. Its "orgnumber" entry names a model field; if that
        // field holds no organization, no relation is sent and getCustomParam omits "orgRelation".
        OrgProp orgProp = (OrgProp)this.getProperty();
        List<OrgRelationItem> relationList = orgProp.getOrgRelation();
        if (relationList == null || relationList.isEmpty()) {
            return null;
        }
        Map<String, Object> mapRet =relationList.get(0).toValidMap();
        String orgnumber = (String)mapRet.get("orgnumber");
        DynamicObject relationOrg = (DynamicObject) getView().getModel().getValue(orgnumber);
        if (relationOrg == null) {
            return null;
        }
        // The referenced organization's primary key is added alongside the item's own valid
        // entries.
        mapRet.put("orgpkid", relationOrg.getPkValue());
        return mapRet;
    }


    @Override
    public void bindData(BindingContext bctx){
        super.bindData(bctx);
    }

    /**
     * Only list params are handled, with the first element treated as a yzjOrgId. The model maps
     * it to an organization; a missing id shows a tip and leaves the field unchanged, otherwise
     * the id is set on the lowercased field key.
     */
    public void endSelect(Object params) {
        if(params instanceof ArrayList){
            String yzjOrgId=((ArrayList)params).get(0).toString();
            IDataModel model = this.getView().getModel();
            Map<String, Object> orgMap = model.getOrgbyYzjorgId(yzjOrgId);
            Object orgId = orgMap.get("id");
            if(orgId == null){
                this.getView().showTipNotification(ResManager.loadKDString("当前组织不存在！", "OrgEdit_0", BOS_FORM_METADATA, new Object[0]));
                return;
            }
            model.setValue(this.getFieldKey().toLowerCase(),orgId);
        }
    }
}
