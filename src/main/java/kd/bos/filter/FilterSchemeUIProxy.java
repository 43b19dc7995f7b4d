/*
 * Drives the UI side of a filter panel that keeps named filter schemes: it lists, saves, deletes,
 * shares and sets as default the schemes of the current user and those shared with them, and
 * mirrors each change to the bound client control. Public actions read scheme state through the
 * IFilterModel (after giving it the form id) or through SchemeQuery, and check ownership,
 * existence and the preset flag. They then persist through the model, call invokeControlMethod on
 * the control named by invokeMethodControlKey, and show a notification. The isLookUp flag switches
 * scheme lists between the normal and F7 variants.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IFilterModel;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.filter.FilterSchemeDto;
import kd.bos.form.control.events.filter.FilterSchemeRow;
import kd.bos.list.query.SchemeQuery;
import kd.bos.list.query.SchemeWriter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.IUserService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.CollectionUtils;

/**
 * 作为带方案的过滤面板中实际的UI控制者,用于和UI层交互.
 */
@SuppressWarnings("deprecation")
public final class FilterSchemeUIProxy {
    /**
     * Host view; used for notifications, for opening the share form and for finding the bound
     * control, whose class name keys the close callback.
     */
    private IFormView view;
    /**
     * Taken from the view's services in the six-argument constructor; every client-side refresh
     * (loadSchemeList, addScheme, updateScheme, deleteScheme, setDefaultScheme) goes through it.
     */
    private IClientViewProxy clientViewProxy;
    private String invokeMethodControlKey; //绑定的过滤面板控件名
    /**
     * Source of scheme lists, entity metadata and the FilterObject, and the target of save,
     * update, delete and share calls.
     */
    private IFilterModel filterModel;
    private String formId;
    /**
     * Set through setLookUp; when true, scheme lists are read from the model's F7 lists instead of
     * the normal ones.
     */
    private boolean isLookUp;
    /**
     * 字段比较类型映射,用于构造FilterObject中的fieldCompareTypes属性
     */
    private Map<String, List<CompareType>> fieldCompareTypeMap;
    /**
     * 页面的业务formId,主要用户共享
     */
    private String billFormId;

    /**
     * Resource project name passed to every ResManager.loadKDString call here.
     */
    private static final String BOS_FORM_METADATA = "bos-form-metadata";
    /**
     * Key of the field-name entry in a scheme row; its list holds the field name as the first
     * element.
     */
    private static final String FIELDNAME = "FieldName";


    /**
     * Key in the scheme map that holds the row list on input and its Base64 form while the
     * FilterScheme is built.
     */
    private static final String SCHEME = "scheme";
    /**
     * Compare-group id that addFieldCompareType appends to a field once a row compares it with
     * another field; buildDescription checks for it with a substring test.
     */
    private static final String FIELDCOMPAREGROUPID = "9";

    /**
     * Leaves every field unset; the instance methods rely on the values the six-argument
     * constructor supplies.
     */
    public FilterSchemeUIProxy() {
    }

    /**
     * @param fieldCompareTypeMap 字段比较类型映射,用于构造FilterObject中的fieldCompareTypes属性
     * @param billFormId          页面的业务formId,主要用户共享
     */
    public FilterSchemeUIProxy(IFormView view, IFilterModel filterModel, String formId, String invokeMethodControlKey, Map<String, List<CompareType>> fieldCompareTypeMap, String billFormId) {
        // Fields are stored as given; no argument is checked for null here, and view must be
        // non-null because getService is called on it.
        this.view = view;
        this.filterModel = filterModel;
        this.formId = formId;
        this.invokeMethodControlKey = invokeMethodControlKey;
        this.clientViewProxy = view.getService(IClientViewProxy.class);
        this.fieldCompareTypeMap = fieldCompareTypeMap;
        this.billFormId = billFormId;
    }

    void setLookUp(boolean lookUp) {
        this.isLookUp = lookUp;
    }

    /**
     * Asks the user service for the base type of the current user only. It returns false only when
     * that type is exactly 200; a missing entry gives null and so true.
     */
    public static boolean isNeedShareScheme() {
        List<Long> userIds = new ArrayList<>(1);
        long userId = RequestContext.get().getCurrUserId();
        userIds.add(userId);
        IUserService service = ServiceFactory.getService(IUserService.class);
        Map<Long, Integer> userBaseTypeByIds = service.getUserBaseTypeByIds(userIds);
        Integer usertype = userBaseTypeByIds.get(userId);
        // 用户类型为200时不需要共享方案
        if (usertype != null && usertype.intValue() == 200) {
            return false;
        }
        return true;
    }
    /**
     * Throws a KDBizException asking the user to refresh when a scheme looked up by id is gone, so
     * callers stop before touching a deleted scheme.
     */
    public static void checkFilterSchemeNull(FilterScheme fScheme) {
        if (fScheme == null) {
            throw new KDBizException(ResManager.loadKDString("方案已不存在，请刷新页面。","FilterSchemeUIProxy_0", BOS_FORM_METADATA));
        }
    }

    /**
     * Matches the name ignoring case, but counts only schemes owned by the current user; a scheme
     * with the same name from another user does not count.
     */
    static boolean isSchemeExists(List<FilterScheme> filterSchemes, String schemeName) {
        for (FilterScheme filterScheme : filterSchemes) {
            if (schemeName.equalsIgnoreCase(filterScheme.getSchemeName()) && (RequestContext.get().getCurrUserId() == filterScheme.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The form id is set on the model first because the lists it returns depend on it. The result
     * is own schemes followed by the given shared ones with no de-duplication; saveScheme passes
     * an empty list so only own schemes are checked.
     */
    List<FilterScheme> getCurrentUserSchemeList(List<FilterScheme> sharedSchemeList) {
        filterModel.setFormId(formId);
        List<FilterScheme> filterSchemes = isLookUp ?
            filterModel.getF7SchemeList() : filterModel.getSchemeList();
        List<FilterScheme> allSchemeList = new ArrayList<>();
        allSchemeList.addAll(filterSchemes);
        allSchemeList.addAll(sharedSchemeList);
        return allSchemeList;
    }

    /**
     * 根据方案行构建过滤条件,并把生成的过滤描述写入方案
     */
    private void buildDescription(FilterScheme filterScheme, List<Map<String, List<Object>>> schemeRows) {
        // Fields used by the scheme rows are registered on the FilterObject before building, so
        // the builder can resolve every row.
        MainEntityType dataType = filterModel.getDataType();
        FilterObject filterObject = filterModel.getFilterObject();
        FilterBuilder filterBuilder = new FilterBuilder(dataType, filterObject);
        for (Map<String, List<Object>> schemeRow : schemeRows) {
            // Each row must carry a non-empty FieldName list; its first element is the field key.
            String fieldName = schemeRow.get(FIELDNAME).get(0).toString();
            FilterField existingField = filterObject.getAllFilterFields().get(fieldName);
            // A field already on the filter object is re-registered only if its group id lacks the
            // field-compare group; in that case a fresh copy from the entity type replaces it.
            // Otherwise the row is skipped.
            if (existingField != null) {
                if (!existingField.getCompareGroupID().contains(FIELDCOMPAREGROUPID)) {
                    FilterField filterField = FilterBuilder.getFilterField(dataType, fieldName);
                    if (filterField != null) {
                        this.addFieldCompareType(filterField, schemeRow, filterObject);
                    }

                }
                continue;

            }
            // Fields not yet on the filter object are looked up on the entity type; unknown names
            // return null and are skipped.
            FilterField filterField = FilterBuilder.getFilterField(dataType, fieldName);
            if (filterField != null) {
                this.addFieldCompareType(filterField, schemeRow, filterObject);
            }
        }
        filterBuilder.setFieldCompareTypeMap(this.fieldCompareTypeMap);
        filterBuilder.setSchemeSetting(schemeRows, true);
        // Input checking is turned off so that rows with empty values still produce a description
        // instead of failing the build.
        filterObject.setCheckInput(false);
        filterObject.buildFilter(false);
        // The first filter group string of the built result is used as the human-readable
        // description.
        String description = filterObject.getFilterResult().getFilterGroup()[0];
        // A description longer than 255 characters is cut to its first 254, so a 300-character
        // text is stored as 254 characters.
        if (description.length() > 255) {
            description = description.substring(0, 254);
        }
        filterScheme.setDescription(description);
    }

    /**
     * Registers the field on the filter object, first widening it when the row compares it against
     * another field.
     */
    private void addFieldCompareType(FilterField filterField, Map<String, List<Object>> schemeRow, FilterObject filterObject) {
        if (filterField != null) {
            List<Object> compareTypeId = schemeRow.get("Compare");
            // Only the first Compare entry is read; it must be non-null and one of the six
            // field-to-field compare ids.
            if (CollectionUtils.isNotEmpty(compareTypeId) && (compareTypeId.get(0) != null) && isSchemeFieldCompare(compareTypeId.get(0).toString())) {
                List<CompareType> allCompareTypes = new ArrayList();
                allCompareTypes.addAll(filterField.getCompareTypes());
                // The field's own compare types are copied into a new list before
                // EntityTypeUtil.setCompareTypes extends them, so the list obtained from the field
                // is not edited in place.
                allCompareTypes = EntityTypeUtil.setCompareTypes(allCompareTypes, true);
                filterField.setCompareTypes(allCompareTypes);
                String oldCompareGroupID = filterField.getCompareGroupID();
                // Appends the group to the existing id; for example "1,2" becomes "1,2,9". Calling
                // this twice on the same field would append it twice, which is why
                // buildDescription first checks for the group.
                StringBuilder newCompareGroupId = new StringBuilder(oldCompareGroupID);
                newCompareGroupId.append(",").append(FIELDCOMPAREGROUPID);
                filterField.setCompareGroupID(newCompareGroupId.toString());
            }
            // The field is added whether or not it was widened.
            filterObject.addField(filterField);
        }
    }

    private boolean isSchemeFieldCompare(String compareTypeId) {
        // The six field-to-field comparisons (equal, not equal, greater or equal, greater, smaller
        // or equal, smaller); compareTypeId is matched against their ids with StringUtils.equals.
        CompareTypeEnum[] fieldCompareTypeEnums = new CompareTypeEnum[] {CompareTypeEnum.FIELDEQUAL, CompareTypeEnum.FIELDNOTEQUAL, CompareTypeEnum.FIELDGREATEROREQUAL, CompareTypeEnum.FIELDGREATER, CompareTypeEnum.FIELDSMALLEROREQUAL, CompareTypeEnum.FIELDSMALLER};
        for (CompareTypeEnum fieldCompareTypeEnum : fieldCompareTypeEnums) {
            if (StringUtils.equals(fieldCompareTypeEnum.getId(), compareTypeId))
                return true;
        }
        return false;
    }

    public void loadSchemeList(List<FilterScheme> filterSchemes,List<FilterScheme> sharedSchemeList, boolean isSimple,
        SchemeCodeType schemeCodeType) {
        // Ids of own and shared schemes are merged and made distinct, so the model is asked once
        // per id.
        List<String> schemeIdList = filterSchemes.stream().map(i->i.getId()).collect(Collectors.toList());
        schemeIdList.addAll(sharedSchemeList.stream().map(i->i.getId()).collect(Collectors.toList()));
        schemeIdList = schemeIdList.stream().distinct().collect(Collectors.toList());
        Map<String, Integer> defaultFilterSchemeMap = new HashMap<>();
        if(!kd.bos.orm.util.CollectionUtils.isEmpty(schemeIdList)){
            // The share map is only queried when there is at least one id; otherwise it stays an
            // empty HashMap.
            defaultFilterSchemeMap = filterModel.getShareSchemeMap(RequestContext.get().getCurrUserId(), schemeIdList);
        }
        for(FilterScheme scheme : filterSchemes){
            // A preset scheme is marked default only when the share map holds exactly 1 for its
            // id; other values or a missing id leave it unchanged.
            if(scheme.isFixed() && !kd.bos.orm.util.CollectionUtils.isEmpty(defaultFilterSchemeMap) && defaultFilterSchemeMap.containsKey(scheme.getId())
                    && defaultFilterSchemeMap.get(scheme.getId())==1){
                scheme.setDefault(true);
            }
        }
        List<Map<String, Object>> schemeList =
                FilterSchemeService.getSchemeList(filterSchemes,isSimple,schemeCodeType);
        // Ids of the own schemes already converted are handed to getSharedSchemeList along with
        // the share map, so the shared part is built with knowledge of what is already listed.
        List<Object> ownerSchemeIdList = schemeList.stream().map(i->i.get("id")).collect(Collectors.toList());


        schemeList.addAll(FilterSchemeService.getSharedSchemeList(filterSchemes,sharedSchemeList,
                isSimple,schemeCodeType,ownerSchemeIdList,defaultFilterSchemeMap));




        // The whole list (own entries first, then shared ones) is sent to the client control in
        // one call.
        clientViewProxy
            .invokeControlMethod(this.invokeMethodControlKey, "loadSchemeList", schemeList);
    }




    /**
     * 设置某个方案是否为默认方案
     */
    public void setDefaultScheme(String schemeId, boolean isDefault) {
        // Non-F7 variant; see the private overload for checks and notifications.
        setDefaultScheme(schemeId, isDefault, false);

    }

    /**
     * Arguments come in the order isDefault then schemeId, the reverse of setDefaultScheme. The
     * call goes straight to the model, with no existence check, client update or notification.
     */
    public void setDefaultSchemeForShared(boolean isDefault, String schemeId) {
     this.filterModel.setDefaultScheme(isDefault, schemeId);
    }

    /**
     * 设置Lookup某个动态方案是否为默认方案
     */
    public void setF7DefaultScheme(String schemeId, boolean isDefault) {
        // F7 variant; updates go through updateF7Scheme on the model.
        setDefaultScheme(schemeId, isDefault, true);
    }

    /**
     * 设置某个方案是否为默认方案
     *
     * @param isF7  是否为F7过滤面板方案
     */
    private void setDefaultScheme(String schemeId, boolean isDefault, boolean isF7) {
        // Filled by the model on failure and shown in the error notification.
        StringBuilder errorMessage = new StringBuilder();
        // The localized verb for set or cancel is inserted into both the success and the failure
        // message.
        String opMessage =
            isDefault ? ResManager.loadKDString("设置","FilterSchemeUIProxy_1", BOS_FORM_METADATA) : ResManager.loadKDString("取消","FilterSchemeUIProxy_2", BOS_FORM_METADATA);
        SchemeQuery schemeQuery = new SchemeQuery();
        FilterScheme filterScheme = schemeQuery.getScheme(schemeId);
        // Throws when the scheme was deleted, before any update is tried.
        checkFilterSchemeNull(filterScheme);
        boolean success = isF7 ?
            filterModel.updateF7Scheme(schemeId, isDefault, errorMessage) :
            filterModel.updateScheme(schemeId, isDefault, errorMessage);
        if (success) {
            // The client control is told the new default flag only after the model reports
            // success.
            clientViewProxy
                .invokeControlMethod(this.invokeMethodControlKey, "setDefaultScheme", isDefault);
            view.showSuccessNotification(
                String.format(ResManager.loadKDString("%s成功。","FilterSchemeUIProxy_4", BOS_FORM_METADATA), opMessage));
        } else {
            view.showErrorNotification(String
                .format(ResManager.loadKDString("%1$s失败,失败原因：%2$s","FilterSchemeUIProxy_5",
                    BOS_FORM_METADATA), opMessage, errorMessage));
        }
    }




    /**
     * Save with a verification step on the built FilterSchemeDto and no pre-save hook; the row
     * list is read from the map.
     */
    public void saveScheme(Map<String, Object> filterSchemeMap, Consumer<FilterSchemeData> callBackLogic,
            Function<FilterSchemeDto, Boolean> verifyFunction)
    {
        saveScheme(filterSchemeMap, callBackLogic, null, verifyFunction);
    }

    /**
     * Save with a pre-save hook and no verification; the hook is expected to put the serialized
     * scheme into the map itself.
     */
    public void saveScheme(Map<String, Object> filterSchemeMap, Consumer<FilterSchemeData> callBackLogic,
            Consumer<Boolean> verifyAndPutSchemeToMap) {
      saveScheme(filterSchemeMap, callBackLogic, verifyAndPutSchemeToMap, null);
    }

    /**
     * Validates the name, decides between adding and updating, builds a FilterScheme from the map,
     * saves it through the model and then updates the client control. It stops early, with a
     * notification or without one, on any failed check. The map is changed in place: id may be
     * removed, formId and userId are added, and the scheme entry is swapped.
     */
    public void saveScheme(Map<String, Object> schemeMap, Consumer<FilterSchemeData> callBackLogic,
        Consumer<Boolean> preSaveLogic, Function<FilterSchemeDto,Boolean> verifyFunction) {
        Object schemeNameObject = schemeMap.get("schemeName");
        if (StringUtils.isBlank(schemeNameObject)) {
            view.showErrorNotification(ResManager.loadKDString("“方案名称”不能为空，请检查。","FilterSchemeUIProxy_6", BOS_FORM_METADATA));
            return;
        }
        String schemeName = schemeNameObject.toString();

        // Names over 100 characters are rejected; 100 is allowed.
        if (schemeName.length() > 100) {
            view.showErrorNotification(ResManager.loadKDString("“方案名称”过长，请控制在100个字符以内。","FilterSchemeUIProxy_7", BOS_FORM_METADATA));
            return;
        }
        String methodName = "addScheme";
        // Only the current user's own schemes (empty shared list) are used for the permission and
        // duplicate-name checks.
        List<FilterScheme> allSchemeList =
                    this.getCurrentUserSchemeList(new ArrayList<>());
        SchemeQuery schemeQuery;
        if (schemeMap.get("id") != null) {//判断是新增方案还是更新方案
            schemeQuery = new SchemeQuery();
            FilterScheme filterScheme = schemeQuery.getScheme(schemeMap.get("id").toString());
            checkFilterSchemeNull(filterScheme);

            // Updating requires a non-preset scheme that is either not shared or shared and owned
            // by the current user. Outside lookup mode the new name must also equal one of the
            // scheme's localized names. If the name differs, the else branch drops the id and the
            // scheme is saved as a new one under the new name.
            if (((filterScheme.isShare() && filterScheme.getUserId() == RequestContext.get().getCurrUserId()) || !filterScheme.isShare())
                    && !filterScheme.isFixed()
                    && (isLookUp || filterScheme.getLocaleFilterScheme().entrySet().stream().anyMatch(f -> f.getValue().getName().equals(schemeName)))) {
                // The id must be among the current user's own schemes; a shared scheme owned by
                // someone else is refused here.
                boolean isCurrentUserScheme = isCurrentUserScheme(allSchemeList, (String)schemeMap.get("id"));
                if (!isCurrentUserScheme) {
                    view.showErrorNotification(ResManager.loadKDString("无方案权限，不允许操作。","FilterSchemeUIProxy_9", BOS_FORM_METADATA));
                    return;
                }
                // The edited scheme is passed in so that the names it already has do not count as
                // duplicates.
                if (checkRepeat(schemeName, filterScheme, allSchemeList))
                    return;
                methodName = "updateScheme";
            } else {
                // Removing the id makes the model treat the save as a new scheme.
                schemeMap.remove("id");
                if (checkRepeat(schemeName, null, allSchemeList))
                    return;
            }
        } else if (checkRepeat(schemeName, null, allSchemeList))
            return;

        schemeMap.put("formId", this.formId);
        schemeMap.put("userId", RequestContext.get().getCurrUserId());
        List<Map<String, List<Object>>> schemeMapList = new ArrayList<>();
        if (preSaveLogic != null) {
            // The hook is called with null. When it did not put a scheme entry into the map, the
            // save stops silently. In this path schemeMapList stays empty, so no description is
            // built and the DTO has no rows.
            preSaveLogic.accept(null);
            if (schemeMap.get(SCHEME) == null) {
                return;
            }
        } else {
            schemeMapList = (List)schemeMap.get(SCHEME);
            // The raw rows are replaced by their Base64 serialization so the JSON round trip below
            // can fill the FilterScheme from the map.
            schemeMap.put(SCHEME,  SerializationUtils.serializeToBase64(schemeMapList));
        }
        // The map is converted to a FilterScheme by serializing it to JSON and reading it back.
        FilterScheme filterscheme = SerializationUtils
            .fromJsonString(SerializationUtils.toJsonString(schemeMap), FilterScheme.class);
        if (!schemeMapList.isEmpty()) {
            this.buildDescription(filterscheme, schemeMapList);
        }
        FilterSchemeDto filterSchemeDto = this.convertFilterSchemeToDto(filterscheme, schemeMapList);
        // A verifier returning false stops the save before anything is persisted; it is expected
        // to give its own feedback.
        if (verifyFunction != null) {
            if (!verifyFunction.apply(filterSchemeDto)) {
                return;
            }
        }
        StringBuilder errorMessage = new StringBuilder();
        if (filterModel.saveScheme(filterscheme, errorMessage)) {
            if (preSaveLogic == null) {
                // After a successful save the raw rows are put back in place of the Base64 string,
                // so the client control receives the row list.
                schemeMap.put(SCHEME, schemeMapList);
            }
            FilterSchemeService.fixSchemeMap(filterscheme, schemeMap);

            // Sends addScheme for new schemes and updateScheme for edits, then runs the callback
            // with the rows and the saved scheme.
            clientViewProxy
                .invokeControlMethod(this.invokeMethodControlKey, methodName, schemeMap);
            if (callBackLogic != null) {
                callBackLogic.accept(new FilterSchemeData(schemeMapList, filterscheme));
            }
            view.showSuccessNotification(ResManager.loadKDString("保存成功。","FilterSchemeUIProxy_10", BOS_FORM_METADATA));
        } else {
            view.showErrorNotification(
                String.format(ResManager.loadKDString("保存失败,失败原因：%s","FilterSchemeUIProxy_11", BOS_FORM_METADATA),
                    errorMessage));
        }
    }

    private FilterSchemeDto convertFilterSchemeToDto(FilterScheme filterScheme,
            List<Map<String, List<Object>>> schemeMapList) {
        // Each row needs FieldName, Compare and Value entries; Left, Right, Logic and Id are
        // optional.
        List<FilterSchemeRow> filterSchemeRows = new ArrayList<>(10);
        for (Map<String, List<Object>> schemeRow  : schemeMapList) {
            filterSchemeRows.add(new FilterSchemeRow(schemeRow.get("FieldName").get(0).toString(),
                    CompareTypeEnum.createCompareTypeEnum(schemeRow.get("Compare").get(0).toString()),
                    schemeRow.get("Value").stream().map(v -> v.toString()).collect(Collectors.toList()),
                    schemeRow.get("Left") != null ? schemeRow.get("Left").get(0).toString() : "",
                    schemeRow.get("Right") != null ? schemeRow.get("Right").get(0).toString() : "",
                    LogicOperate.valueOf(schemeRow.get("Logic") != null ? ((!schemeRow.get("Logic").isEmpty() && "0".equals(String.valueOf(schemeRow.get("Logic").get(0)))) ? "AND" : "OR") : "AND"),
                    schemeRow.get("Id") != null ? schemeRow.get("Id").stream().map(v -> v.toString()).collect(Collectors.toList()) : new ArrayList<>(0))
            );
        }
        return new FilterSchemeDto(filterSchemeRows, filterScheme.isFixed(), filterScheme.isShare());
    }

    /**
     * Returns true and shows a tip when any listed scheme has a localized name equal to
     * schemeName. When filterScheme is given, a name that also appears among its own localized
     * names is ignored. For example, saving edited scheme "A" as "A" passes, while saving it as
     * "B" fails if another scheme is already named "B".
     */
    private boolean checkRepeat(String schemeName, FilterScheme filterScheme, List<FilterScheme> allSchemeList) {
        if (allSchemeList.stream().anyMatch(p ->  p.getLocaleFilterScheme().entrySet().stream().anyMatch(e -> schemeName.equals(e.getValue().getName()) && (filterScheme == null
                || (filterScheme != null && !filterScheme.getLocaleFilterScheme().entrySet().stream().anyMatch(f -> f.getValue().getName().equals(e.getValue().getName()))))))) {

            view.showTipNotification(String.format(
                    ResManager.loadKDString("方案名称\"%s\"已存在，请更换名称。", "FilterSchemeUIProxy_8", BOS_FORM_METADATA),
                    schemeName));
            return true;
        } else {
            return false;
        }
    }

    /**
     * A blank id never matches; otherwise the ids are compared one by one.
     */
    private boolean isCurrentUserScheme(List<FilterScheme> allSchemeList, String schemeId) {
        if (StringUtils.isNotBlank(schemeId)) {
            for (FilterScheme filterScheme : allSchemeList) {
                if (schemeId.equals(filterScheme.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void deleteScheme(String schemeId) {

        // The shared list is loaded once and used both for the permission check and to find
        // schemes shared by another user.
        List<FilterScheme> sharedSchemeList = isLookUp ? filterModel.getF7SharedSchemeList() : filterModel.getSharedSchemeList();
        List<FilterScheme> allSchemeList = this.getCurrentUserSchemeList(sharedSchemeList);
        // The id must belong to the current user's own or shared schemes; otherwise an error is
        // shown and nothing is deleted.
        if (!checkIsTheCurrentUserScheme(schemeId, allSchemeList))
            return;

        StringBuilder errorMessage = new StringBuilder();
        SchemeQuery schemeQuery = new SchemeQuery();
        FilterScheme fScheme = schemeQuery.getScheme(schemeId);
        checkFilterSchemeNull(fScheme);
        // Preset schemes are refused with an error.
        if (fScheme.isFixed()) {
            view.showErrorNotification(ResManager.loadKDString("预置方案不能删除。","FilterSchemeUIProxy_12", BOS_FORM_METADATA));
            return;
        }
        for (FilterScheme filterScheme : sharedSchemeList) {
            // A scheme found among the shared ones whose owner is another user is not deleted.
            // Only the current user's share link is removed through deleteShareUser; the ids are
            // compared as strings.
            if(schemeId.equals(filterScheme.getId())&&!RequestContext.get().getUserId().equals(Long.toString(filterScheme.getUserId()))) {
                if (filterModel.deleteShareUser(schemeId, errorMessage)) {
                    clientViewProxy.invokeControlMethod(this.invokeMethodControlKey, "deleteScheme", schemeId);
                    view.showSuccessNotification(ResManager.loadKDString("删除成功。","FilterSchemeUIProxy_13", BOS_FORM_METADATA));
                } else {
                    view.showErrorNotification(String.format(ResManager.loadKDString("删除失败,失败原因：%s。","FilterSchemeUIProxy_14",
                        BOS_FORM_METADATA), errorMessage));
                }
                // Returns whatever the share-link result was, so the owner's scheme itself is
                // never deleted here.
                return;
            }
        }
        // Reached for the user's own schemes, including ones they share with others.
        if (filterModel.deleteScheme(schemeId, errorMessage)) {
            clientViewProxy.invokeControlMethod(this.invokeMethodControlKey, "deleteScheme", schemeId);
            view.showSuccessNotification(ResManager.loadKDString("删除成功。","FilterSchemeUIProxy_13", BOS_FORM_METADATA));
        } else {
            view.showErrorNotification(String.format(ResManager.loadKDString("删除失败,失败原因：%s。","FilterSchemeUIProxy_14",
                BOS_FORM_METADATA), errorMessage));
        }
    }

    /**
     * 共享方案供其他用户使用
     */
    public void shareScheme(String schemeId) {
        // Non-F7 variant; see the private overload.
        shareScheme(schemeId, false);
    }

    /**
     * 共享Lookup动态方案供其他用户使用
     */
    public void shareF7Scheme(String schemeId) {
        // F7 variant; see the private overload.
        shareScheme(schemeId, true);
    }

    /**
     * 共享方案供其他用户使用
     *
     * @param isf7 是否为F7过滤面板方案
     */
    private void shareScheme(String schemeId, boolean isf7) {
        // Only the current user's own schemes count, so schemes shared to the user cannot be
        // shared again.
        List<FilterScheme> myFilterSchemesNotShare = getMySchemeListNotShare(isf7);
        if (!checkIsTheCurrentUserScheme(schemeId, myFilterSchemesNotShare))
            return;

        // Opens the share form modally in add-new mode with the scheme id as a custom parameter.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setFormId("bos_share_filterscheme");
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        baseShowParameter.setCustomParam("schemeid", schemeId);

        Collection<String> properties = Collections.singletonList("usertype");
        // The app id of the current form is used to look up the app record and its user type.
        String appNum=view.getFormShowParameter().getAppId();
        String userType="";
        final Log log = LogFactory.getLog(FilterSchemeUIProxy.class);
        log.info("shareScheme.appid:" + appNum);
        if(StringUtils.isNotBlank(appNum)) {
            // Only the usertype property is loaded, and the record is read from cache by number;
            // when several match, the first is used.
            final DynamicObjectType bizappObjectType = EntityMetadataCache.getSubDataEntityType("bos_devportal_bizapp", properties);
            final Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataReader.loadFromCache(bizappObjectType, new QFilter[]{new QFilter("number", "=", appNum)});
            final Collection<DynamicObject> values = objectDynamicObjectMap.values();
            log.info("shareScheme.bos_devportal_bizapp isEmpty:" + values.isEmpty());
            if(!values.isEmpty()) {
                DynamicObject appObject=values.stream().findFirst().get();
                if (appObject.get("usertype") != null) {
                    userType=appObject.getString("usertype");
                    log.info("shareScheme.externalUserType:" + userType);
                }
            }
        }
        // The external user type is passed to the share form only when the app record provides a
        // non-blank value.
        if(StringUtils.isNotBlank(userType)) {
            baseShowParameter.setCustomParam("externalUserType", userType);
        }

        // The callback key has the form shareScheme$<schemeId>$<billFormId>, with an empty last
        // part when billFormId is null; for example shareScheme$123$ for scheme 123. It is routed
        // to the bound control's class.
        CloseCallBack closeCallBack =
            new CloseCallBack(this.view.getControl(this.invokeMethodControlKey).getClass().getName(),
                "shareScheme$" + schemeId + "$" + (billFormId == null ? "" : billFormId));
        closeCallBack.setControlKey(this.invokeMethodControlKey);
        baseShowParameter.setCloseCallBack(closeCallBack);
        SchemeWriter.copyIDToSchemeId(schemeId);

        SchemeQuery schemeQuery = new SchemeQuery();
        FilterScheme fScheme = schemeQuery.getScheme(schemeId);
        checkFilterSchemeNull(fScheme);
        // A preset scheme is refused before the form is shown, even though the parameters were
        // prepared above.
        if (fScheme.isFixed()) {
            view.showErrorNotification(ResManager.loadKDString("预置方案不能共享。","FilterSchemeUIProxy_15", BOS_FORM_METADATA));
            return;
        }
        this.view.showForm(baseShowParameter);
    }

    /**
     * The form id is set first because the returned list depends on it.
     */
    private List<FilterScheme> getMySchemeListNotShare(boolean isf7) {
        filterModel.setFormId(this.formId);
        return isf7 ? filterModel.getF7SchemeList() : filterModel.getSchemeList();
    }

    /**
     * Non-F7 variant; see the private overload.
     */
    public void updateShareScheme(String schemeId) {
        updateShareScheme(schemeId, false);
    }

    /**
     * F7 variant; see the private overload.
     */
    public void updateF7ShareScheme(String schemeId) {
        updateShareScheme(schemeId, true);
    }

    private void updateShareScheme(String schemeId, boolean isF7) {
        List<FilterScheme> myFilterSchemesNotShare = getMySchemeListNotShare(isF7);
        if (!this.checkIsTheCurrentUserScheme(schemeId, myFilterSchemesNotShare)) {
            return;
        }
        // A null id means the scheme was never shared, so the call falls back to the add-new share
        // flow.
        Long sharedSchemeId = filterModel.getSharedSchemeId(schemeId);
        if (sharedSchemeId == null) {
            shareScheme(schemeId, isF7);
            return;
        }

        // Opens the same share form in edit mode on the existing share record. It uses the same
        // callback key as shareScheme, so the control handles both closings the same way.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setFormId("bos_share_filterscheme");
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setPkId(sharedSchemeId);
        CloseCallBack closeCallBack =
            new CloseCallBack(this.view.getControl(this.invokeMethodControlKey).getClass().getName(),
                "shareScheme$" + schemeId + "$" + (billFormId == null ? "" : billFormId));
        closeCallBack.setControlKey(this.invokeMethodControlKey);
        baseShowParameter.setCloseCallBack(closeCallBack);
        this.view.showForm(baseShowParameter);
    }

    /**
     * Shows the no-permission error when the id is missing from the given list, and returns the
     * result so callers can stop.
     */
    private boolean checkIsTheCurrentUserScheme(String schemeId,
        List<FilterScheme> myFilterSchemesNotShare) {
        boolean isCurrentUserScheme = isCurrentUserScheme(myFilterSchemesNotShare, schemeId);
        if (!isCurrentUserScheme) {
            view.showErrorNotification(ResManager.loadKDString("无方案权限，不允许操作。","FilterSchemeUIProxy_9", BOS_FORM_METADATA));
        }
        return isCurrentUserScheme;
    }



}
