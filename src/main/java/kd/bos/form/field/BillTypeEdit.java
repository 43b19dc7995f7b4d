/*
 * Implements a bill-type picker field on top of the basedata edit. Lookups and list choices are
 * limited to bill types whose billformid equals the current view's entity id, and clicks are
 * refused unless the bill is new. A changed value from the client is not applied at once: prompt
 * stores the client args in the page cache and asks for confirmation, and confirmCallBack reads
 * them back to reopen the form under another form id or layout, or to update the layout and apply
 * the value. bindData also reopens the form when the bound bill type belongs to another form;
 * otherwise it copies values passed in the "dataEntity" custom parameter onto the model.
 */
package kd.bos.form.field;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BillLayoutScheme;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LayoutControlInfo;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.bill.BillLayoutParameter;
import kd.bos.entity.bill.BillLayoutSchemeAssignEntity;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.BindingContext;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSObject;
import kd.bos.util.JSONUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 单据类型选择控件
 */
@KSObject
@SdkPublic
public class BillTypeEdit extends BasedataEdit implements IConfirmCallBack
{
    /**
     * Written to only when LayoutControlInfo.isOutLog() is on, and then at error level for layout
     * tracing.
     */
    private static final Log log = LogFactory.getLog(BillTypeEdit.class);
    //bos-form-metadata资源路径
    private static final String BOS_FORM_METADATA = "bos-form-metadata";

    /**
     * 点击事件
     */
    @Override
    public void click()
    {
        //默认，只能新增状态下才能修改单据类型
        BillOperationStatus status = getCurrentBillOperationStatus();
        // The status comes from the billstatus value and the show status, so a saved but
        // unsubmitted bill counts as EDIT and is refused here.
        if (status == BillOperationStatus.ADDNEW)
        {
            super.click();
        }
        else
        {
            // No callback listener is passed, so the user's answer does not change the field.
            getView().showConfirm(ResManager.loadKDString("非新增状态，无法修改单据类型", "BillTypeEdit_0", BOS_FORM_METADATA), MessageBoxOptions.YesNo);
        }
    }

    /**
     * 自定义列表设置
     * @param prop 基础资料属性
     * @return ListShowParameter 列表展示参数对象
     */
    @Override
    protected ListShowParameter createShowListForm(BasedataProp prop)
    {
        // Every list opened from this field shows only bill types of the current entity; for
        // example, a view whose entity id is X lists only rows whose billformid is X.
        ListShowParameter para = super.createShowListForm(prop);
        //单据类型的单据标识是单据类型的必填字段
        String billFormId = this.getView().getEntityId();
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("billformid", "=", billFormId));
        ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters, null);

        para.setListFilterParameter(listFilterParameter);
        return para;
    }

    /**
     * 获取当前界面的操作状态，并同步到单据视图
     * @return 操作状态
     */
    private BillOperationStatus getCurrentBillOperationStatus()
    {
        // Stays ADDNEW when the model has no billstatus property, and also when the value is not
        // A, B or C; in those cases the view's bill status is not set.
        BillOperationStatus status = BillOperationStatus.ADDNEW;

        IDataEntityProperty property = getModel().getProperty("billstatus");
        if (null != property)
        {
            // A VIEW show status overrides the stored billstatus value.
            if (getView().getFormShowParameter().getStatus() == OperationStatus.VIEW)
            {
                ((IBillView)this.getView()).setBillStatus(status = BillOperationStatus.VIEW);
            }
            else
            {
                String value = (String)getModel().getValue("billstatus");
                if ("A".equals(value))
                {
                    // For status "A", a record loaded from the database is treated as EDIT, and an
                    // unsaved one as ADDNEW.
                    boolean bFromDb = getModel().getDataEntity().getDataEntityState().getFromDatabase();
                    if (bFromDb)
                    {
                        ((IBillView) this.getView()).setBillStatus(status = BillOperationStatus.EDIT);
                    }
                    else
                    {
                        ((IBillView) this.getView()).setBillStatus(status = BillOperationStatus.ADDNEW);
                    }
                }
                else if ("B".equals(value))
                {
                    ((IBillView) this.getView()).setBillStatus(status = BillOperationStatus.SUBMIT);
                }
                else if ("C".equals(value))
                {
                    ((IBillView) this.getView()).setBillStatus(status = BillOperationStatus.AUDIT);
                }
            }
        }
        return status;
    }

    /**
     * 查询的其他条件
     * @return 过滤条件列表
     */
    @Override
    protected List<QFilter> getOtherFilters()
    {
        // Appends to the list returned by the base class, so the same billformid restriction
        // applies to every query that uses these filters.
        List<QFilter> qFilters = super.getOtherFilters();

        //单据类型的单据标识是单据类型的必填字段
        String billFormId = this.getView().getEntityId();
        qFilters.add(new QFilter("billformid", "=", billFormId));
        return qFilters;
    }

    /**
     * 通过代码找到对应模型主键赋值
     * @param number 编码
     * @param rowKey 行索引
     */
    @Override
    public void setItemByNumber(String number, int rowKey)
    {
        // Remains true for a blank number, a null list parameter or no matching row; each of those
        // ends in the "cannot be empty" tip.
        boolean isEmpty = true;

        if (StringUtils.isNotBlank(number))
        {
            ListShowParameter listShowParameter = super.createAndSetListShowParameter("setItemByNumber");
            if (listShowParameter != null)
            {
                BasedataProp basedataProp = (BasedataProp)getProperty();
                // The number filter is added to the list parameter's filters, so a match must
                // satisfy both.
                List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                qFilters.add(new QFilter(basedataProp.getNumberProp(), "=", number));
                Map<Object, DynamicObject> basedata =
                        getModel().loadReferenceDataBatch(basedataProp.getDynamicComplexPropertyType(), qFilters);

                // Base setItemByNumber runs only when at least one bill type matches.
                if (basedata.size() > 0)
                {
                    isEmpty = false;
                    super.setItemByNumber(number, rowKey);
                }
            }
        }

        if (isEmpty)
        {
            getView().showTipNotification(String.format(ResManager.loadKDString("“%s”的值不能为空。", "BillTypeEdit_2", BOS_FORM_METADATA), this.getDisplayName()));
        }
    }

    /**
     * 选择值后带从前端传来的参数
     * @param args 参数
     */
    @Override
    public void setItemByIdFromClient(List<Object> args)
    {
        // Null does nothing. A blank id refreshes the view to restore the shown value. An id equal
        // to the current key, ignoring case, does nothing, and any other id prompts; with a
        // current key of 100, "100" is ignored and "200" prompts.
        Object newValue = args.get(0);
        if (newValue == null)
        {
            return;
        }
        IDataModel model = this.getView().getModel();
        DynamicObject oldValue = (DynamicObject)model.getValue(getFieldKey());
        String oldId = (oldValue != null ? oldValue.getPkValue().toString() : null);
        String newId = newValue.toString();
        if (StringUtils.isBlank(newId))
        {
            this.getView().updateView();
        }
        else if (!newId.equalsIgnoreCase(oldId))
        {
            prompt(args);
        }
    }

    /**
     * 提示单据类型切换，是否确认切换
     * @param args 参数
     */
    private void prompt(List<Object> args)
    {
        // The confirm answer arrives later with only the event, so the args are kept as JSON under
        // "billTypeClientArgs", the key confirmCallBack reads back.
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        try
        {
            String billTypeClientArgs = JSONUtils.toString(args);
            pageCache.put("billTypeClientArgs", billTypeClientArgs);
        }
        catch (IOException e)
        {
            // On a serialization failure the error is traced and thrown, and no confirm is shown.
            Map<String, Object> tags = new HashMap<>(1);
            tags.put("args", args);
            EntityTracer.throwException("BillTypeEdit", "prompt", null, e, tags);
            throw new KDException(e, BosErrorCode.jSONParsing,
                new Object[] { "BillTypeEdit setItemByIdFromClient args error." });
        }
        // The callback id "switchbilltype" must match the check in confirmCallBack.
        getView().showConfirm(ResManager.loadKDString("单据类型切换，将清除单据信息，是否确认切换？", "BillTypeEdit_1", BOS_FORM_METADATA), MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener("switchbilltype", this));
    }

    /**
     * 单据切换提示：点击确认后，重新加载数据
     * @param event 消息框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event)
    {
        // Callbacks with other ids are ignored.
        if ("switchbilltype".equals(event.getCallBackId()))
        {
            if (event.getResult() == MessageBoxResult.Yes)
            {
                // The cached page id is cleared on the show parameter before any later showForm
                // reuses that parameter.
                if ((this.getView().getFormShowParameter() instanceof BillShowParameter))
                {
                    ((BillShowParameter)this.getView().getFormShowParameter()).setCachePageId(null);
                }
                IPageCache pageCache = getView().getService(IPageCache.class);
                String billTypeClientArgs = pageCache.get("billTypeClientArgs");
                try
                {
                    List<Object> args = (List<Object>)JSONUtils.cast(billTypeClientArgs, ArrayList.class);
                    Object pkId = args.get(0);
                    // In bill-type layout mode, the chosen bill type's form id decides the path.
                    // If it matches the current form, the value is only set; otherwise the current
                    // form is reopened under that form id, with the copy rule of the confirm path.
                    if (LayoutControlInfo.isBillTypeLayout())
                    {
                        String formId = ORMUtil
                            .getFormIdByBillTypeId((pkId instanceof String) ? Long.parseLong((String)pkId) : ((Long)pkId).longValue());
                        if (StringUtils.equals(formId, this.getView().getFormShowParameter().getFormId()))
                        {
                            super.setItemByIdFromClient(args);
                            return;
                        }
                        showLayoutForm(formId, pkId, true);
                        return;
                    }
                    // If showExchangeLayout opened a new form nothing more is done; otherwise the
                    // layout is updated in place and then the value is applied.
                    if (!showExchangeLayout(pkId))
                    {
                        updateBillLayout(pkId);
                        super.setItemByIdFromClient(args);
                        return;
                    }
                }
                catch (IOException e)
                {
                    Map<String, Object> tags = new HashMap<>(1);
                    tags.put("billTypeClientArgs", billTypeClientArgs);
                    EntityTracer.throwException("BillTypeEdit", "confirmCallBack", null, e, tags);
                    throw new KDException(e, BosErrorCode.jSONParsing,
                        new Object[] { "BillTypeEdit setItemByIdFromClient args error." });
                }
            }
            // On Cancel, the model's current value is pushed back to the client field, so the UI
            // drops the unconfirmed choice.
            if (event.getResult() == MessageBoxResult.Cancel)
            {
                Object v = getBindingBasedataValue(getModel().getValue(getFieldKey()));
                clientViewProxy.setFieldProperty(getKey(), "v", v);
            }
        }
    }

    /**
     * 绑定数据
     * @param bctx 上下文
     */
    @Override
    public void bindData(BindingContext bctx)
    {
        // Base binding runs first, so the property value read next is the bound one.
        super.bindData(bctx);
        DynamicObject val = (DynamicObject)this.getProperty().getValue(bctx.getDataEntity());
        if ((val != null) && (val.getPkValue() != null))
        {
            // The cast requires a Long key.
            Long pk = (Long)val.getPkValue();
            String formId = ORMUtil.getFormIdByBillTypeId(pk);
            // The check applies only when the bill type's form differs, the current form id does
            // not end in "_mob" and the layout scheme is not disabled. In that case the method
            // returns even when bill-type layout mode is off, so the carried values are skipped.
            if (!(formId.equals(this.getView().getFormShowParameter().getFormId())) &&
                !(this.getView().getFormShowParameter().getFormId().endsWith("_mob")) &&
                !(isDisableLayoutScheme(this.getView().getFormShowParameter())))
            {
                if (LayoutControlInfo.isBillTypeLayout())
                {
                    showLayoutForm(formId, pk);
                }
                return;
            }
        }
        // Holds field name to value pairs to copy into the new model.
        Map<String, Object> dataEntity = (Map)this.getView().getFormShowParameter().getCustomParam("dataEntity");
        if (dataEntity != null)
        {
            setCarryValue(dataEntity);
        }
    }

    /**
     * 给字段赋值
     * @param dataEntity 数据
     */
    private void setCarryValue(Map<String,Object> dataEntity)
    {
        // Field definitions come from the entity named in the "entityId" custom parameter, not
        // from the view's own entity.
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam("entityId");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        Map<String, IDataEntityProperty> headFields = entityType.getFields();
        DynamicProperty property = null;
        IDataModel model = getModel();
        for (Map.Entry<String, IDataEntityProperty> item : headFields.entrySet())
        {
            property = (DynamicProperty)item.getValue();
            // Only IFieldHandle properties are copied, and null values are skipped, so those
            // fields keep what they had.
            if (!(property instanceof IFieldHandle))
            {
                continue;
            }
            Object val = dataEntity.get(property.getName());
            if (val != null)
            {
                // Plain fields are set directly; basedata and multi-basedata fields are set by id
                // with row index -1. Other IFieldHandle kinds are left unchanged.
                if ((property instanceof FieldProp))
                {
                    model.setValue(property.getName(), val);
                }
                else if (((property instanceof BasedataProp)) || ((property instanceof MulBasedataProp)))
                {
                    model.setItemValueByID(property.getName(), val, -1);
                }
            }
        }
    }

    /**
     * 显示变更布局
     * @param billTypePkId 单据类型主键
     * @return true-显示变更布局
     */
    private boolean showExchangeLayout(Object billTypePkId)
    {
        // A non-bill show parameter returns false, so the caller goes on to updateBillLayout,
        // which returns early for the same reason, and then applies the value.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (!(formShowParameter instanceof BillShowParameter))
        {
            return false;
        }
        BillLayoutScheme bls = getLayoutScheme(billTypePkId);
        // A null result means no other layout applies, so false is returned and the caller updates
        // the layout in place.
        BillShowParameter billShowParameter = bls.convertLayoutShowParameter((BillShowParameter)formShowParameter, false);
        if (LayoutControlInfo.isOutLog())
        {
            Long schemeId = null;
            if (bls != null)
            {
                BillLayoutSchemeAssignEntity blsa = bls.getLayoutScheme();
                if (blsa != null)
                {
                    schemeId = bls.getLayoutScheme().getId();
                }
            }
            // The format arguments read bls directly, so the null check above covers only the
            // scheme id.
            log.error(String.format("layoutlog - BillTypeEdit.showExchangeLayout billShowParameter:%s, schemeid:%s, layoutnumber:%s, orgid:%s, billtype:%s", new Object[] {
                    Boolean.valueOf(billShowParameter != null),
                    schemeId,
                    bls.getLayoutNumber(),
                    Long.valueOf(bls.getLayoutValue().getOrgId()),
                    Long.valueOf(bls.getLayoutValue().getBillTypeId())
            }));
        }
        if (billShowParameter != null)
        {
            Object pkId = billShowParameter.getPkId();
            // For a new bill the key is cleared, so the reopened form carries no record key.
            if ((pkId != null) && (billShowParameter.getBillStatus() == BillOperationStatus.ADDNEW))
            {
                billShowParameter.setPkId(null);
            }
            this.getView().showForm(billShowParameter);
            return true;
        }
        return false;
    }

    /**
     * 更新单据布局
     * @param pkId 单据类型主键
     */
    private void updateBillLayout(Object pkId)
    {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (!(formShowParameter instanceof BillShowParameter))
        {
            return;
        }
        BillLayoutScheme bls = getLayoutScheme(pkId);
        // The current view's layout is updated only when the scheme has an assigned layout scheme.
        BillLayoutSchemeAssignEntity blsa = bls.getLayoutScheme();
        if (blsa != null)
        {
            bls.updateBillLayout(this.getView());
            if (LayoutControlInfo.isOutLog())
            {
                log.error(String.format("layoutlog - BillTypeEdit.updateBillLayout  schemeid:%s, layoutnumber:%s, orgid:%s, billtype:%s", new Object[] {
                        Long.valueOf(bls.getLayoutScheme().getId()),
                        bls.getLayoutNumber(),
                        Long.valueOf(bls.getLayoutValue().getOrgId()),
                        Long.valueOf(bls.getLayoutValue().getBillTypeId())
                }));
            }
        }
    }

    /**
     * 获取单据布局
     * @param billTypePkId 单据类型主键
     * @return 单据布局
     */
    private BillLayoutScheme getLayoutScheme(Object billTypePkId)
    {
        BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        BillLayoutParameter blp = new BillLayoutParameter();
        // The org id is 0 when the bill has no main org. The bill type id is 0 when blank or not
        // numeric: "abc" gives 0 and "1001" gives 1001.
        Long newOrgValue = ((IBillModel)getModel()).getMainOrgId();
        long orgId = 0L;
        if (newOrgValue != null)
        {
            orgId = newOrgValue.longValue();
        }
        blp.setOrgId(orgId);
        long billTypeId = 0L;
        if (StringUtils.isNotBlank(billTypePkId))
        {
            try
            {
                billTypeId = Long.parseLong(billTypePkId.toString());
            }
            catch (Exception e)
            {
                billTypeId = 0L;
            }
        }
        blp.setBillTypeId(billTypeId);
        return new BillLayoutScheme((IBillModel)getModel(), billShowParameter, blp);
    }

    /**
     * 显示布局界面
     * @param formId 界面标识
     * @param billTypePkId 单据类型主键ID
     */
    private void showLayoutForm(String formId, Object billTypePkId)
    {
        showLayoutForm(formId, billTypePkId, false);
    }

    /**
     * 显示布局界面
     * @param formId 界面标识
     * @param billTypePkId 单据类型主键ID
     * @param isConfirm 是否确认
     */
    private void showLayoutForm(String formId, Object billTypePkId, boolean isConfirm)
    {
        // The current show parameter is changed in place and reused to reopen the page in the
        // current form.
        BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        // The plugins are read before the form config is replaced, so dynamic plugins can be added
        // back to the new config.
        List<Plugin> plugins = billShowParameter.getFormConfig().getPlugins();
        billShowParameter.setFormId(formId);
        billShowParameter.setBillTypeId(String.valueOf(billTypePkId));
        billShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        billShowParameter.setCustomParam("mainOrgId", getMainOrgId());
        // The key is cleared only on the confirm path and only when the bill was opened as a copy.
        if ((isConfirm) && (isCopyBill(billShowParameter)))
        {
            billShowParameter.setPkId(null);
        }
        billShowParameter.setFormConfig(FormMetadataCache.getFormConfig(formId));
        for (Plugin plugin : plugins)
        {
            if (plugin.isDynamicPlugin())
            {
                billShowParameter.addCustPlugin(plugin.getClassName());
            }
        }
        // Marks this reopen as coming from the bill type layout switch.
        billShowParameter.getCustomParams().put("bos_call_source_type", "billType_showLayoutForm");
        this.getView().showForm(billShowParameter);
    }

    /**
     * True when the "iscopy" key is present, whatever its value.
     */
    private boolean isCopyBill(BillShowParameter billShowParameter)
    {
        if (!billShowParameter.getCustomParams().containsKey("iscopy")) {
            return false;
        }
        return billShowParameter.getCustomParams().containsKey("iscopy");
    }
    /**
     * Returns null when the entity has no main org property or no org is chosen; the entity type
     * must be a BillEntityType.
     */
    private Long getMainOrgId()
    {
        MainOrgProp mainOrgProperty = ((BillEntityType)getModel().getDataEntityType()).getMainOrgProperty();
        if (mainOrgProperty == null) {
            return null;
        }
        DynamicObject mainOrg = (DynamicObject)getModel().getValue(mainOrgProperty.getName());
        return mainOrg == null ? null : (Long)mainOrg.getPkValue();
    }

    /**
     * True only for a bill show parameter whose layout scheme is disabled; the type check uses the
     * view's parameter, while the flag is read from the argument.
     */
    private boolean isDisableLayoutScheme(FormShowParameter formShowParameter)
    {
        if (((this.getView().getFormShowParameter() instanceof BillShowParameter)) &&
                (((BillShowParameter)formShowParameter).isDisableLayoutScheme())) {
            return true;
        }
        return false;
    }
}
