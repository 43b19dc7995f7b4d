/*
 * Turns flex values submitted through a web API into saved flex data records and returns their
 * ids. getFlexValue handles one value at a time. It checks this reader's caches of saved ids and
 * of errors, resolves each base data dimension by id, by a primary key cached in the context, or
 * by a filtered query, and then saves the combination. The batch path has callers first fill a map
 * of base data, keyed by entity and search value, through getBaseValues or getAssistBaseValues.
 * getFlexValues then resolves every key from that map, records failures per key instead of
 * throwing, and saves the rest in one batch per flex entity type. Both paths share the context's
 * primary key and object caches and this instance's id and error caches, which this class never
 * clears. Assistant data dimensions are also checked against the main org's control strategy, and
 * org dimensions against the org function.
 */
package kd.bos.form.operate.webapi;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.flex.FlexService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IAssistantDataService;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;

public class FlexValueReader {

    /**
     * Resource project name passed to ResManager.loadKDString for the localized error messages
     * below.
     */
    private static final String BOS_FORM_METADATA = "bos-form-metadata";
    private static Log log = LogFactory.getLog(FlexValueReader.class);
    public static final String CTRLSTRATEGY = "ctrlstrategy";
    public static final String BOS_ASSISTANTDATAGROUP = "bos_assistantdatagroup";
    public static final String CREATEORG = "createorg";
    private static final String DEFAULT_ORGFUNCID = "16";
    /**
     * Supplies the main org id and the model, and holds the caches shared with the rest of the
     * conversion: resolved base data keys, loaded base objects and the main org's superior orgs.
     */
    private ApiPropConvertContext context;
    /**
     * Saved flex data ids by cache key.
     */
    private Map<FlexValueCacheKey, Object> cacheFlexValues = new HashMap<>();

    /**
     * Errors found while resolving flex data, by cache key.
     */
    private Map<FlexValueCacheKey, String> cacheFlexValueErrors = new HashMap<>();

    /**
     * Search value of each loaded base data object, by primary key.
     */
    private Map<String, String> idsearchValue = new HashMap<>();

    public FlexValueReader(ApiPropConvertContext context) {
        this.context = context;
    }

    @Deprecated
    public Object getFlexValue(BasedataProp basedataProp, FlexProp flexProp, FlexEntityType flexEntityType, Map<String, Object> flexValue) {
        // Passes 0 as basePk, and basePk is part of the cache key, so every call through this
        // overload shares cache entries that differ only in the other arguments.
        return this.getFlexValue(basedataProp, flexProp, flexEntityType, flexValue, 0);
    }

    /**
     * Returns a JSONObject holding the saved flex id under "id", or null when the key has no flex
     * items. Each base data dimension value has the form "searchKey:=searchValue". For example
     * "number:=A01" is resolved by querying number = A01, and "id:=100" is used directly as
     * primary key 100. Any failure throws KDBizException and nothing is saved; only the batch path
     * writes to the error cache. A success is cached, so a later call with an equal key returns
     * the same id without saving again.
     */
    public Object getFlexValue(BasedataProp basedataProp, FlexProp flexProp, FlexEntityType flexEntityType, Map<String, Object> flexValue, Object basePk) {
        FlexValueCacheKey cacheKey = FlexValueCacheKey.create(basedataProp, flexProp, flexEntityType, flexValue, basePk);
        if (cacheKey.getFlexItems().isEmpty()) {
            return null;
        }

        // A cache hit builds a fresh JSONObject around the stored id, so callers never share one
        // result object.
        if (cacheFlexValues.containsKey(cacheKey)) {
            JSONObject jsonData = new JSONObject();
            jsonData.put("id", cacheFlexValues.get(cacheKey));
            log.info("----find flexdata from cache--" + "cacheFlexValues.containsKey(" + basedataProp.getName() + ", " + flexProp.getName() + ", " + basePk + ")");
            return  jsonData;
        }

        // Errors recorded by getFlexValues for this key are rethrown here, so this path reports
        // the same message instead of resolving the key again.
        String error = cacheFlexValueErrors.get(cacheKey);
        if (StringUtils.isNotBlank(error)) {
            throw new KDBizException(error);
        }

        log.info("kd.bos.form.operate.webapi.FlexValueReader.getFlexValue----flexdata\u7f13\u5b58\u65e0\u6548\uff01\uff01");
        DynamicObject flexObject = new DynamicObject(flexEntityType);
        Long mainOrgId = context.getMainOrgId();
        // getFlexItems and getFlexItemValues are parallel lists read by the same index. Text
        // dimensions are copied as they are, and properties that are neither TextProp nor
        // BasedataProp are skipped.
        for (int i = 0; i <cacheKey.getFlexItems().size(); i++) {
            String itemPropName = cacheKey.getFlexItems().get(i);
            IDataEntityProperty flexItemProp = flexEntityType.findProperty(itemPropName);
            if (flexItemProp instanceof TextProp) {
                flexObject.set(flexItemProp, cacheKey.getFlexItemValues().get(i));
            } else if (flexItemProp instanceof BasedataProp) {
                // Normalizes the split so that fv always has at least two parts below. A null
                // result becomes two empty strings, and a value without ":=" such as "number"
                // becomes ["number", ""].
                String[] fv = StringUtils.split(cacheKey.getFlexItemValues().get(i), ":=");
                if (fv == null) {
                    fv = new String[]{"", ""};
                }
                // a value without a search part gets an empty one
                if (fv != null && fv.length == 1) {
                    fv = new String[]{fv[0], ""};
                }

                BasedataProp flexItemBaseProp = (BasedataProp) flexItemProp;
                // Key for context.getBasePKs(); a dimension resolved once in this context is found
                // again through it.
                BasedataItem basedataItem = new BasedataItem(flexItemProp.getName(), flexItemBaseProp.getBaseEntityId(), (BasedataEntityType) flexItemBaseProp.getComplexType(), mainOrgId, fv[0], fv[1]);

                BasedataEntityType type = (BasedataEntityType)flexItemBaseProp.getComplexType();
                String forbidStatusKey = type.getForbidStatus();
                Object flexItemId = null;
                // The "id" search key skips any query. The value is parsed to Long when the
                // primary key is a LongProp, so a non-numeric value there throws
                // NumberFormatException.
                if ("id".equals(fv[0])) {
                    if (type.getPrimaryKey() instanceof LongProp) {
                        flexItemId = Long.parseLong(fv[1]);
                    } else {
                        flexItemId = fv[1];
                    }
                } else if (context.getBasePKs().containsKey(basedataItem)) {
                    flexItemId = context.getBasePKs().get(basedataItem);
                } else {
                    String entityName = basedataItem.getEntityNumber();
                    // Only the primary key is selected, because the full item is reloaded from
                    // cache further down.
                    String selectProperties = "id" ;
                    IBaseDataService baseDataService = context.getModel().getService(IBaseDataService.class);
                    List<QFilter> filters = new ArrayList<>(3);
                    // The first filter matches the search key to the search value; the org and
                    // forbid status filters are added after it.
                    filters.add(new QFilter(basedataItem.getSearchKey(), "=", basedataItem.getSearchValue()));
                    // A main org of 0 is treated like no main org, so no org scope filter is
                    // added.
                    if (mainOrgId != null && mainOrgId != 0L) {
                        // Assistant data is scoped through its assistant type id and the main org;
                        // other base data uses the base data service's org filter for the entity.
                        if (flexItemProp instanceof AssistantProp) {
                            AssistantProp assistantProp = (AssistantProp)flexItemProp;
                            IAssistantDataService assistantDataService =  ServiceFactory.getService(IAssistantDataService.class);
                            QFilter filter = assistantDataService.getAssistantDataFilter(Long.parseLong(assistantProp.getAsstTypeId()), mainOrgId);
                            filters.add(filter);
                        } else {
                            filters.add(baseDataService.getBaseDataFilter(entityName, mainOrgId));
                        }
                    }
                    // Excludes records whose forbid status is "0". This is skipped when the type
                    // has no forbid status field or when that field is not stored in the database.
                    if (StringUtils.isNotBlank(forbidStatusKey) && !type.getProperty(forbidStatusKey).isDbIgnore()) {
                        filters.add(new QFilter(forbidStatusKey, "!=", "0"));
                    }
                    DynamicObject[] objectArr;
                    IDSet idSet;
                    DynamicObjectCollection collection;

                    // For entities under base data control with a main org, the remaining filters
                    // are joined onto the first one with and, and the query goes through
                    // queryBaseData. The ids are deduplicated in first-seen order and loaded with
                    // a type trimmed to "id".
                    if (baseDataService.checkBaseDataCtrl(entityName)) {
                        if (mainOrgId != null && mainOrgId != 0L) {
                            QFilter filter = filters.get(0);
                            for (int j = 1; j < filters.size(); j++) {
                                filter.and(filters.get(j));
                            }
                            collection = baseDataService.queryBaseData(entityName, mainOrgId, filter, selectProperties);
                            idSet = new IDSet();
                            collection.forEach(dynamicObject -> idSet.add(dynamicObject.get("id")));
                            objectArr = BusinessDataReader.load(idSet.toArray(), getSubEntityType(entityName, selectProperties), true);
                        } else {
                            objectArr = load(entityName, selectProperties, filters.toArray(new QFilter[0]));
                        }
                    } else {
                        // Outside base data control, assistant data is narrowed to its group. The
                        // item is also tagged with the assistant type id, and that tag is stored
                        // with it in the context key cache.
                        if (flexItemProp instanceof AssistantProp) {
                            AssistantProp assistantProp = (AssistantProp)flexItemProp;
                            filters.add(new QFilter("group", "=", Long.parseLong(assistantProp.getAsstTypeId())));
                            basedataItem.setBizTag(assistantProp.getAsstTypeId());
                        }
                        objectArr = load(entityName, selectProperties, filters.toArray(new QFilter[0]));
                    }

                    // Exactly one enabled match is required. No match and several matches each
                    // throw a localized KDBizException naming the flex property and the dimension.
                    if (objectArr == null || objectArr.length == 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("\u5f39\u6027\u57df\u5c5e\u6027\u201c%1$s.%2$s\u201d\u627e\u4e0d\u5230\u542f\u7528\u7684\u6570\u636e\uff1a[%3$s]", "FlexValueReader_0", BOS_FORM_METADATA, new Object[0]), flexProp.getDisplayName(), flexItemBaseProp.getDisplayName().toString(), fv[1]));
                    } else if (objectArr.length > 1) {
                        throw new KDBizException(String.format(ResManager.loadKDString("\u5f39\u6027\u57df\u5c5e\u6027\u201c%1$s.%2$s\u201d, \u6839\u636e%3$s=%4$s\u627e\u5230\u591a\u6761\u8bb0\u5f55", "FlexValueReader_1", BOS_FORM_METADATA, new Object[0]), flexProp.getDisplayName(), flexItemBaseProp.getDisplayName().toString(), basedataItem.getSearchKey(), basedataItem.getSearchValue()));
                    }

                    // Past the checks above, objectArr holds exactly one element. Its primary key
                    // is kept in the context so that later calls for the same item skip the query.
                    DynamicObject idObject = objectArr != null && objectArr.length > 0 ? objectArr[0] : null;
                    if (idObject != null) {
                        flexItemId = idObject.getPkValue();
                        context.getBasePKs().put(basedataItem, flexItemId);
                    }
                }

                // A blank id leaves the dimension unset. For example "id:=" on a non-Long key
                // gives flexItemId "", and the dimension is skipped.
                if (StringUtils.isNotBlank(flexItemId)) {
                    // Every id, including those taken from "id:=" or the key cache, is reloaded
                    // here and must exist and must not have forbid status "0".
                    Map<Object, DynamicObject> rets = BusinessDataReader.loadFromCache(new Object[]{flexItemId}, type);
                    DynamicObject flexItemObj = rets.get(flexItemId);
                    if (flexItemObj == null || !StringUtils.isBlank(forbidStatusKey) && "0".equals(flexItemObj.getString(forbidStatusKey))) {
                        throw new KDBizException(String.format(ResManager.loadKDString("\u5f39\u6027\u57df\u5c5e\u6027\u201c%1$s.%2$s\u201d\u6570\u636e\u4e0d\u5b58\u5728\uff1a%3$s", "FlexValueReader_2", BOS_FORM_METADATA, new Object[0]), flexProp.getDisplayName(), flexItemBaseProp.getDisplayName().toString(), fv[1]));
                    }

                    flexObject.set(flexItemProp, flexItemObj);
                    // Sets both the object reference and the "<name>_id" field that holds its
                    // primary key.
                    flexObject.set(flexItemProp.getName() + "_id",flexItemObj.getPkValue());

                    // Assistant data must also be visible to the main org; this overload throws
                    // when it is not.
                    validataAssistantPropWithOrgFilter(flexItemProp, flexItemObj, flexProp,
                            flexItemBaseProp, fv);
                }
            }
        }

        // FlexService.save stores the dimension combination and returns its id, which is cached
        // under the key so that equal keys reuse it.
        Object flexId = FlexService.save(flexEntityType, flexObject);
        cacheFlexValues.put(cacheKey, flexId);
        JSONObject jsonData = new JSONObject();
        jsonData.put("id", flexId);
        log.info("----no cache found, save flexdata into db--" + "(" + basedataProp.getName() + ", " + flexProp.getName() + ", " + basePk  + ")--" + jsonData);
        return jsonData;
    }

    /**
     * Loads base data matching the filters and indexes it in baseObjMap under the entity name,
     * keyed by the value of searchKey; getFlexValues reads it back by that same search value. It
     * also records each primary key's search value in idsearchValue.
     */
    public void getBaseValues(Map<String, Map<Object, DynamicObject>> baseObjMap, String entityName, String searchKey, QFilter[] filters) {
        // With searchKey "number" this selects "id, number".
        String searchProperties = "id, " + searchKey;
        // Assistant data details also need their main org and ctrlstrategy fields, because
        // validateAssistantPropByOrg reads both of them.
        if ("bos_assistantdata_detail".equals(entityName)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
            searchProperties = searchProperties + ", " + dataEntityType.getMainOrg();
            searchProperties = searchProperties + ",ctrlstrategy ";
        }
        DynamicObject[] objectArr = load(entityName, searchProperties, filters);
        Map<Object, DynamicObject> searchObject = baseObjMap.get(entityName);
        // The per-entity map is created on first use and kept in baseObjMap, so repeated calls add
        // to the same index.
        if (searchObject == null) {
            searchObject = new HashMap<>(16);
            baseObjMap.put(entityName, searchObject);
        }
        Object searchValue;
        for (DynamicObject obj : objectArr) {
            searchValue = obj.get(searchKey);
            // Localized values are reduced to strings so that lookups use plain text keys.
            if (searchValue instanceof OrmLocaleValue) {
                searchValue = searchValue.toString();
            }
            // A search value already present in this entity's map, whether loaded in this call or
            // an earlier one, throws, because a lookup by it would be ambiguous.
            if(searchObject.containsKey(searchValue)){
                throw new KDBizException(String.format(ResManager.loadKDString("\u5f39\u6027\u57df\u5c5e\u6027%1$s=%2$s\u627e\u5230\u591a\u6761\u8bb0\u5f55", "FlexValueReader_3", BOS_FORM_METADATA, new Object[0]),
                        searchKey, searchValue));
            }
            searchObject.put(searchValue, obj);
            idsearchValue.put(obj.getPkValue().toString(),searchValue.toString());
        }
    }

    /**
     * Same as getBaseValues, except that the keys are prefixed with the assistant type id, and
     * idsearchValue is not updated.
     */
    public void getAssistBaseValues(Map<String, Map<Object, DynamicObject>> baseObjMap, String entityName, String searchKey,String asstTypeId,QFilter[] filters) {
        String searchProperties = "id, " + searchKey;
        if ("bos_assistantdata_detail".equals(entityName)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
            searchProperties = searchProperties + ", " + dataEntityType.getMainOrg();
            searchProperties = searchProperties + ",ctrlstrategy ";
        }
        DynamicObject[] objectArr = load(entityName, searchProperties, filters);
        Map<Object, DynamicObject> searchObject = baseObjMap.get(entityName);
        if (searchObject == null) {
            searchObject = new HashMap<>(16);
            baseObjMap.put(entityName, searchObject);
        }
        Object searchValue;
        for (DynamicObject obj : objectArr) {
            searchValue = obj.get(searchKey);
            if (searchValue instanceof OrmLocaleValue) {
                searchValue = searchValue.toString();
            }
            // For type 123 and value "A01" the key is "123.A01". Equal numbers under different
            // assistant types therefore do not collide, and the key matches the one getFlexValues
            // builds.
            String searchValueKey = String.format("%s.%s", asstTypeId, searchValue);
            if(searchObject.containsKey(searchValueKey)){
                throw new KDBizException(String.format(ResManager.loadKDString("\u5f39\u6027\u57df\u5c5e\u6027%1$s=%2$s\u627e\u5230\u591a\u6761\u8bb0\u5f55", "FlexValueReader_3", BOS_FORM_METADATA, new Object[0]),
                        searchKey, searchValueKey));
            }
            searchObject.put(searchValueKey, obj);
        }
    }

    /**
     * Resolves and batch-saves the flex data of the given cache keys.
     * @param baseObjMap loaded base data by entity and search value
     * @param fvCacheKeySet flex value cache keys
     */
    public void getFlexValues(Map<String, Map<Object, DynamicObject>> baseObjMap, Set<FlexValueCacheKey> fvCacheKeySet) {
        // Precondition: every base entity looked up by search value must already have an entry in
        // baseObjMap. Failures are not thrown here; they are joined per key into
        // cacheFlexValueErrors for getFlexValue to rethrow. The keys that resolve are saved in one
        // batch per flex entity type.
        Long mainOrgId = context.getMainOrgId();
        Map<FlexEntityType, List<DynamicObject>> flexObjs = new HashMap<>(16);
        Map<DynamicObject, FlexValueCacheKey> cacheKeyObjMap = new HashMap<>(16);
        for (FlexValueCacheKey cacheKey : fvCacheKeySet) {
            // Keys already saved or already failed are skipped, so overlapping sets across calls
            // never save a combination twice.
            if (cacheFlexValues.containsKey(cacheKey) || cacheFlexValueErrors.containsKey(cacheKey)) {
                continue;
            }
            FlexEntityType flexEntityType = cacheKey.getflexType();
            DynamicObject flexObject = new DynamicObject(flexEntityType);
            StringBuilder errBuilder = new StringBuilder();
            for (int i = 0; i <cacheKey.getFlexItems().size(); i++) {
                String itemPropName = cacheKey.getFlexItems().get(i);
                IDataEntityProperty flexItemProp = flexEntityType.findProperty(itemPropName);
                if (flexItemProp instanceof TextProp) {
                    // flexObject is null once an earlier dimension has failed. The loop still runs
                    // so that the errors of the later dimensions are collected too.
                    if (flexObject != null) {
                        flexObject.set(flexItemProp, cacheKey.getFlexItemValues().get(i));
                    }
                } else if (flexItemProp instanceof BasedataProp) {
                    String[] fv = StringUtils.split(cacheKey.getFlexItemValues().get(i), ":=");
                    if (fv == null) {
                        fv = new String[]{"", ""};
                    }
                    // a value without a search part gets an empty one
                    if (fv != null && fv.length == 1) {
                        fv = new String[]{fv[0], ""};
                    }

                    BasedataProp flexItemBaseProp = (BasedataProp) flexItemProp;
                    BasedataItem basedataItem = new BasedataItem(flexItemProp.getName(), flexItemBaseProp.getBaseEntityId(),
                            (BasedataEntityType) flexItemBaseProp.getComplexType(), mainOrgId, fv[0], fv[1]);

                    Object flexItemId = null;
                    DynamicObject flexDataEntity = null;

                    // On the id path the entity is looked up among baseObjMap's keys by id. A miss
                    // leaves only the "_id" field set, and no error is logged because hasId is
                    // true.
                    boolean hasId = "id".equals(fv[0]);
                    if (hasId) {
                        BasedataEntityType type = (BasedataEntityType)flexItemBaseProp.getComplexType();
                        if (type.getPrimaryKey() instanceof LongProp) {
                            flexItemId = Long.parseLong(fv[1]);
                        } else {
                            flexItemId = fv[1];
                        }
                        Map<Object, DynamicObject> searchObject = baseObjMap.getOrDefault(flexItemBaseProp.getBaseEntityId(), new HashMap<>(1));
                        flexDataEntity = searchObject.get(flexItemId);

                    } else if (context.getBasePKs().containsKey(basedataItem)) {
                        flexItemId = context.getBasePKs().get(basedataItem);
                        flexDataEntity = context.getBaseObjs().computeIfAbsent(basedataItem.getEntityNumber(),x->new HashMap<>(1)).get(flexItemId);
                    } else {
                        Map<Object, DynamicObject> searchObject = baseObjMap.get(flexItemBaseProp.getBaseEntityId());
                        String searchValueKey = basedataItem.getSearchValue();
                        // Assistant data uses the "typeId.value" key written by
                        // getAssistBaseValues and is tagged with its type before being cached.
                        if (flexItemProp instanceof AssistantProp) {
                            basedataItem.setBizTag(((AssistantProp) flexItemProp).getAsstTypeId());
                            searchValueKey = String.format("%s.%s", ((AssistantProp) flexItemProp).getAsstTypeId(),
                                    basedataItem.getSearchValue());
                        }
                        DynamicObject obj = searchObject.get(searchValueKey);
                        String error = null;
                        // A missing item gives an error. Otherwise the assistant org check runs
                        // first and the org function check runs only if it passes, so at most one
                        // error is reported per dimension.
                        if (obj == null) {
                            error = String.format(ResManager.loadKDString("\u5f39\u6027\u57df\u5c5e\u6027[%1$s]\u627e\u4e0d\u5230\u542f\u7528\u7684\u6570\u636e\uff1a[%2$s]", "FlexValueReader_4", BOS_FORM_METADATA, new Object[0]), flexItemBaseProp.getDisplayName().toString(), fv[1]);
                        } else {
                            error = validataAssistantPropWithOrgFilter(flexItemProp, obj, flexItemBaseProp, fv);
                            if (StringUtils.isBlank(error)) {
                                error = checkOrgFunction(flexItemProp, obj, flexItemBaseProp, fv);
                            }
                        }
                        if (StringUtils.isNotBlank(error)) {
                            // Each error is followed by a separator, and the trailing one is
                            // removed when the message is stored.
                            errBuilder.append(error).append("\uff0c");
                            // Dropping the object keeps this key out of the batch save, and
                            // continue moves on to the next dimension.
                            flexObject = null;
                            continue;
                        }
                        if (obj != null) {
                            flexItemId = obj.getPkValue();
                            flexDataEntity = obj;
                        }
                        // Records the resolution in the context so that later keys with the same
                        // item take the key cache path; putIfAbsent keeps the first object stored.
                        context.getBasePKs().put(basedataItem, flexItemId);
                        context.getBaseObjs().computeIfAbsent(basedataItem.getEntityNumber(),x->new HashMap<>(1)).putIfAbsent(flexItemId,flexDataEntity);

                    }
                    if (flexObject != null) {
                        String key = flexItemProp.getName() + "_id";
                        flexObject.set(key, flexItemId);
                        // When the reference cannot be found on a search path, an error is logged
                        // but the object is still saved with only its "_id" set.
                        if (flexDataEntity == null) {
                            if (!hasId) {
                                String errorMsg = String.format(ResManager.loadKDString("\u627e\u4e0d\u5230\u5f39\u6027\u57df\u7ef4\u5ea6\u5185\u57fa\u7840\u8d44\u6599\u6570\u636e\u5305\uff0cID\u4e3a\uff1a%1$s\uff0c\u57fa\u7840\u8d44\u6599\u7c7b\u578b\u4e3a\uff1a%2$s", "FlexValueReader_0", "bos-import", new Object[0]), flexItemId, flexItemBaseProp.getBaseEntityId());
                                log.error(errorMsg);
                            }
                        } else {
                            flexObject.set(flexItemBaseProp.getName(), flexDataEntity);
                        }
                    }
                }
            }
            // A key can reach here with errors; its object is null, so it is cached as failed and
            // never saved.
            if (errBuilder.length() > 0) {
                cacheFlexValueErrors.put(cacheKey, errBuilder.substring(0, errBuilder.length() - 1));
            }

            List<DynamicObject> list = flexObjs.get(flexEntityType);
            if (list == null) {
                list = new ArrayList<>();
                flexObjs.put(flexEntityType, list);
            }
            if (flexObject != null) {
                list.add(flexObject);
                // Maps each built object back to its key so that the id assigned by the batch save
                // can be cached under that key.
                cacheKeyObjMap.put(flexObject, cacheKey);
            }
        }

        for (Map.Entry<FlexEntityType, List<DynamicObject>> entry : flexObjs.entrySet()) {
            FlexEntityType fet = entry.getKey();
            List<DynamicObject> list = entry.getValue();
            List<FlexEntireData> flexEntireDatas = new ArrayList<>(10);
            Map<FlexValueCacheKey, FlexEntireData> map = new HashMap<>(16);

            for (DynamicObject obj : list) {
                FlexValueCacheKey fvc = cacheKeyObjMap.get(obj);
                FlexEntireData flexEntireData = new FlexEntireData();
                flexEntireData.setFlexData(fet, obj);
                flexEntireDatas.add(flexEntireData);
                map.put(fvc, flexEntireData);
            }
            // Saves all combinations of one flex type together; each entry's id is read back
            // afterwards and cached under its key.
            FlexService.batchSaveFlexData(fet, flexEntireDatas);
            for (Map.Entry<FlexValueCacheKey, FlexEntireData> fvEntry : map.entrySet()) {
                cacheFlexValues.put(fvEntry.getKey(), fvEntry.getValue().getId());
            }

        }
    }

    private void setFlexObjectBaseRefObj(Map<String, Map<Object, DynamicObject>> baseObjMap,
                                         DynamicObject flexObject,
                                         BasedataProp flexItemBaseProp,
                                         Object flexItemId){
        if(!(flexItemBaseProp instanceof AssistantProp)) {
            String searchValue = idsearchValue.get(flexItemId.toString());
            Map<Object, DynamicObject> searchObject = baseObjMap.getOrDefault(flexItemBaseProp.getBaseEntityId(), new HashMap<>());
            DynamicObject obj = searchObject.get(searchValue);
            if (obj == null) {
                String selectProperties = "id" ;
                DynamicObjectType type = getSubEntityType(flexItemBaseProp.getBaseEntityId(), selectProperties);
                obj = BusinessDataReader.loadSingle(flexItemId,type ,true);
            }
            flexObject.set(flexItemBaseProp.getName(), obj);
        }

    }

    private List<QFilter> getFilter(BasedataProp flexItemProp){
        BasedataEntityType type = (BasedataEntityType)flexItemProp.getComplexType();
        String forbidStatusKey = type.getForbidStatus();
        List<QFilter> filters = new ArrayList<>();
        if (StringUtils.isNotBlank(forbidStatusKey) && !type.getProperty(forbidStatusKey).isDbIgnore()) {
            filters.add(new QFilter(forbidStatusKey, "!=", "0"));
        }
        if (flexItemProp instanceof AssistantProp) {
            AssistantProp assistantProp = (AssistantProp)flexItemProp;
            filters.add(new QFilter("group", "=", Long.parseLong(assistantProp.getAsstTypeId())));
        }
        return filters;
    }

    /**
     * Checks an assistant data item against the main org according to its control strategy.
     */
    private boolean validateAssistantPropByOrg(IDataEntityProperty flexItemProp,DynamicObject flexItemObj,Long mainOrgId,Optional<List<Long>> mainOrgSuperiorOrgs){
        // The assistant property's complex type is read as a main entity type so that its main org
        // field can be found.
        MainEntityType flexEntityType = (MainEntityType)((AssistantProp) flexItemProp).getComplexType();
        boolean validated = true;
        // items without a strategy are treated as creator org and subordinates
        String flexItemCtrlStrategy = flexItemObj.getString(CTRLSTRATEGY);
        if(StringUtils.isEmpty(flexItemCtrlStrategy)){
            flexItemCtrlStrategy = FlexPropCtrlStrategyTypeEnum.CREATORORG_AND_SUBORDINATE.getType();
        }
        // The strategy is matched as a string. A value matching none of the three strategies
        // leaves validated true, and the item passes.
        if(flexItemCtrlStrategy.equals(FlexPropCtrlStrategyTypeEnum.CLASSORG_AND_SUBORDINATE.getType())){
            validated = validateAssistantPropByOrgForClassOrg((AssistantProp)flexItemProp,mainOrgId,mainOrgSuperiorOrgs);
        }
        if(flexItemCtrlStrategy.equals(FlexPropCtrlStrategyTypeEnum.CREATORORG_AND_SUBORDINATE.getType())){
            validated = validateAssistantPropByOrgForCreator(flexItemObj, flexEntityType, mainOrgId, mainOrgSuperiorOrgs);
        }
        if(flexItemCtrlStrategy.equals(FlexPropCtrlStrategyTypeEnum.PRIVATE.getType())){
            validated = validateAssistantPropByOrgForPrivate(flexItemObj,flexEntityType,mainOrgId);
        }
        return validated;
    }

    /**
     * Private strategy: the item's own org must equal the main org exactly.
     */
    private boolean validateAssistantPropByOrgForPrivate(DynamicObject flexItemObj, MainEntityType flexEntityType, Long mainOrgId) {
        Object value = flexEntityType.getProperty(flexEntityType.getMainOrg()).getValue(flexItemObj);
        Long flexPropOrgId=(Long)((DynamicObject) value).getPkValue();
        return mainOrgId.equals(flexPropOrgId);
    }

    /**
     * Creator strategy: the item's org must be the main org or one of its superior orgs, and an
     * empty Optional counts as no superiors. For example, with main org 10 and superiors [1, 5],
     * an item from org 5 passes and one from org 7 fails.
     */
    private boolean validateAssistantPropByOrgForCreator(DynamicObject flexItemObj, MainEntityType flexEntityType, Long mainOrgId, Optional<List<Long>> mainOrgSuperiorOrgs) {
        Object value = flexEntityType.getProperty(flexEntityType.getMainOrg()).getValue(flexItemObj);
        Long flexPropOrgId=(Long)((DynamicObject) value).getPkValue();
        return mainOrgId.equals(flexPropOrgId) || mainOrgSuperiorOrgs.orElseGet(()->new ArrayList<>(0)).contains(flexPropOrgId);
    }

    /**
     * Class org strategy: loads the createorg of the assistant data group whose id is the
     * assistant type id, using a type trimmed to that field, and applies the same rule as the
     * creator strategy to it.
     */
    private boolean validateAssistantPropByOrgForClassOrg(AssistantProp flexItemProp, Long mainOrgId, Optional<List<Long>> mainOrgSuperiorOrgs) {
        Long asstTypeId = Long.parseLong(flexItemProp.getAsstTypeId());
        DynamicObjectType type = getSubEntityType(BOS_ASSISTANTDATAGROUP, CREATEORG);
        Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache(new Object[]{asstTypeId}, type);
        DynamicObject groupDynamicObject = data.get(asstTypeId);
        Long flexPropOrgId=(Long)((DynamicObject)groupDynamicObject.get(CREATEORG)).getPkValue();
        return mainOrgId.equals(flexPropOrgId) || mainOrgSuperiorOrgs.orElseGet(()->new ArrayList<>(0)).contains(flexPropOrgId);
    }

    /**
     * Throws if an assistant data item is not available to the main org.
     */
    public void validataAssistantPropWithOrgFilter(IDataEntityProperty flexItemProp,
                                                   DynamicObject flexItemObj,
                                                   FlexProp flexProp,
                                                   BasedataProp flexItemBaseProp, String[] fv) {
        // Throwing form, used by getFlexValue; non-assistant properties pass unchecked.
        if (flexItemProp instanceof AssistantProp) {
            boolean validated = checkAssistantData(flexItemProp, flexItemObj);
            if (!validated) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u5f39\u6027\u57df\u5c5e\u6027\u201c%1$s.%2$s\u201d\u6570\u636e\u4e0d\u5b58\u5728\uff1a%3$s", "FlexValueReader_2", BOS_FORM_METADATA, new Object[0]),
                        flexProp.getDisplayName(), flexItemBaseProp.getDisplayName().toString(), fv[1]));
            }
        }
    }

    /**
     * For org dimensions, asks IOrgService to filter the org id by the property's org function.
     * The result is an error when the returned list lacks the id, while a null list passes. Other
     * property types always return null.
     */
    private String checkOrgFunction(IDataEntityProperty flexItemProp,
                                                DynamicObject flexItemObj,
                                                BasedataProp flexItemBaseProp, String[] fv){
        String error = null;
        if (flexItemProp instanceof OrgProp) {
            IOrgService orgService = ServiceFactory.getService(IOrgService.class);
            List<Long> list = new ArrayList<>();
            Long orgId = (Long)flexItemObj.getPkValue();
            list.add(orgId);
            List<Long> orgIdList = orgService.filterOrgDuty(list, ((OrgProp)flexItemProp).getOrgFunc());
            if (orgIdList != null && !orgIdList.contains(orgId)) {
                error = String.format(ResManager.loadKDString("\u5f39\u6027\u57df\u5c5e\u6027[%1$s]\u627e\u4e0d\u5230\u7ec4\u7ec7\u804c\u80fd\uff1a[%2$s]", "FlexValueReader_6", BOS_FORM_METADATA, new Object[0]), flexItemBaseProp.getDisplayName().toString(), fv[1]);
            }
        }
        return error;
    }
    /**
     * Returning form, used by getFlexValues; it gives null when the item passes or is not
     * assistant data.
     */
    public String validataAssistantPropWithOrgFilter(IDataEntityProperty flexItemProp,
                                                     DynamicObject flexItemObj,
                                                     BasedataProp flexItemBaseProp, String[] fv) {
        String error = null;
        if (flexItemProp instanceof AssistantProp) {
            boolean validated = checkAssistantData(flexItemProp, flexItemObj);
            if (!validated) {
                error = String.format(ResManager.loadKDString("\u5f39\u6027\u57df\u5c5e\u6027[%1$s]\u627e\u4e0d\u5230\u542f\u7528\u7684\u6570\u636e\uff1a[%2$s]", "FlexValueReader_4", BOS_FORM_METADATA, new Object[0]),
                        flexItemBaseProp.getDisplayName().toString(), fv[1]);
            }
        }
        return error;
    }

    private boolean checkAssistantData(IDataEntityProperty flexItemProp, DynamicObject flexItemObj){
        // The main org comes from the model's main org field when the entity declares one, and
        // otherwise from the context.
        Long mainOrgId=null;
        // take the main org from the model when the entity has one
        if (!StringUtils.isBlank(context.getModel().getDataEntityType().getMainOrg())){
            DynamicObject mainOrg = (DynamicObject)context.getModel().getValue(context.getModel().getDataEntityType().getMainOrg());
            if(mainOrg != null){
                mainOrgId = (Long)mainOrg.getPkValue();
            }
        }else{
            mainOrgId = context.getMainOrgId();
        }
        // With no main org there is nothing to scope by, so the item passes.
        if (mainOrgId == null) {
            return true;
        }
        IAssistantDataService iAssistantDataService = (IAssistantDataService)ServiceFactory.getService("IAssistantDataService");
        // superior orgs of the main org are looked up once and kept in the context
        if(!context.isCacheMainOrgSuperiorOrgs()){
            String viewId = iAssistantDataService.getAssistantDataCtrlView(Long.parseLong(((AssistantProp)flexItemProp).getAsstTypeId()));
            IOrgService orgService = ServiceFactory.getService(IOrgService.class);
            List<Long> allSuperiorOrgs = orgService.getAllSuperiorOrgs(viewId, mainOrgId);
            context.setCacheMainOrgSuperiorOrgs(true);
            context.setMainOrgSuperiorOrgs(Optional.ofNullable(allSuperiorOrgs));
        }
        Optional<List<Long>> mainOrgSuperiorOrgs = context.getMainOrgSuperiorOrgs();
        return validateAssistantPropByOrg(flexItemProp, flexItemObj, mainOrgId, mainOrgSuperiorOrgs);
    }
    private long getFlexPropOrgId(IDataEntityProperty flexItemProp,DynamicObject flexItemObj){
        MainEntityType flexEntityType = (MainEntityType)((AssistantProp) flexItemProp).getComplexType();
        Object value = flexEntityType.getProperty(flexEntityType.getMainOrg()).getValue(flexItemObj);
        return (Long)((DynamicObject) value).getPkValue();
    }

    private String getOrgFuncId(MainEntityType mainEntityType){
        if (StringUtils.isBlank(mainEntityType.getMainOrg())) {
            return DEFAULT_ORGFUNCID;
        }
        MainOrgProp org = (MainOrgProp) mainEntityType.getProperty(mainEntityType.getMainOrg());
        if(org == null){
            return DEFAULT_ORGFUNCID;
        }
        String orgfuncid = org.getOrgFunc();
        return StringUtils.isBlank(orgfuncid) ? DEFAULT_ORGFUNCID : orgfuncid;
    }

    /**
     * Collects ids without duplicates, keeping their order.
     */
    private static class IDSet {
        private final Set<Object> sameSet = new HashSet<>(16);
        private final List<Object> idList = new ArrayList<>(10);
        void add(Object obj) {
            // Set.add returns false for an id already seen, so idList keeps each id once, in
            // first-seen order.
            if (sameSet.add(obj)) {
                idList.add(obj);
            }
        }

        Object[] toArray() {
            return idList.toArray();
        }
    }

    /**
     * Builds an entity type limited to the comma-separated properties, trimmed; "id, number" gives
     * {"id", "number"}.
     */
    private static DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        String[] properties = selectProperties.split(",");
        Set<String> select = new HashSet<>(properties.length);
        for (String prop : properties) {
            select.add(prop.trim());
        }
        return EntityMetadataCache.getSubDataEntityType(entityName, select);
    }

    /**
     * loadFromCache returns a map keyed by primary key, and its values become the array, so the
     * order follows that map rather than the filters.
     */
    public DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataReader.loadFromCache(entityName, selectProperties, filters).values().toArray(new DynamicObject[0]);
    }
}
