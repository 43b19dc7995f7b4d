/*
 * Static helpers that pick the default filter scheme from a list and turn schemes into maps for
 * the client. getDefaultScheme and getDefaultSchemeFromAll choose the default and copy each
 * scheme's non-blank locale name into its scheme name. The initFilterSchemesToDefault methods
 * clear default flags across a list. getSchemeList orders the schemes and converts each one
 * through createSchemeMap, which serializes the full scheme or a short summary and then sets id,
 * type and creator in fixSchemeMap. getSharedSchemeList builds maps for shared schemes, marks them
 * type 2, and looks up creators through getUser, which reads the bos_user cache.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.util.CollectionUtils;

public final class FilterSchemeService {

    private static final String SCHEME = "scheme";

    private FilterSchemeService() {
    }

    /**
     * 设置默认方案，如果设置了方案ID，直接通过方案ID比对
     *
     * @param filterSchemes 方案列表
     * @param schemeId      方案ID
     * @return 默认方案
     */
    static FilterScheme getDefaultScheme(List<FilterScheme> filterSchemes, String schemeId) {
        FilterScheme defaultScheme = null;
        if(StringUtils.isNotBlank(schemeId)) {
            // With an ID given, a scheme becomes default only by matching it. Flags that are
            // already true on non-matching schemes are not cleared here. If several schemes share
            // the ID, the last one is returned; with no match the result is null.
            for(FilterScheme filterScheme : filterSchemes) {
                // The locale name overrides the stored scheme name whenever it is not blank, both
                // here and in getDefaultSchemeFromAll.
                if(StringUtils.isNotBlank(filterScheme.getLocaleName().toString())) {
                    filterScheme.setSchemeName(filterScheme.getLocaleName().toString());
                }
                if(filterScheme.getId().equals(schemeId)) {
                    filterScheme.setDefault(true);
                    defaultScheme = filterScheme;
                }
            }
        } else {
            defaultScheme = getDefaultSchemeFromAll(filterSchemes);
        }
        return defaultScheme;
    }

    /**
     * Returns null when the list is empty or when no scheme is flagged default.
     */
    public static FilterScheme getDefaultSchemeFromAll(List<FilterScheme> filterSchemes) {
        FilterScheme defaultScheme = null;
        for (FilterScheme filterScheme : filterSchemes) {
            if (StringUtils.isNotBlank(filterScheme.getLocaleName().toString())) {
                filterScheme.setSchemeName(filterScheme.getLocaleName().toString());
            }
            if(cannotSetDefault(filterScheme)) {
                continue;
            }
            defaultScheme = filterScheme;
            // A fixed default is held, but the search continues so that a later non-fixed default
            // can replace it. The first non-fixed default ends the loop. Example: fixed default A,
            // non-default B, then non-fixed default C gives C. Fixed defaults A then B with
            // nothing else gives B.
            if(!defaultScheme.isFixed()) {
                break;
            }
        }
        return defaultScheme;
    }

    /**
     * Simply the negation of isDefault, so any scheme already flagged default can be picked.
     */
    private static boolean cannotSetDefault(FilterScheme filterScheme) {
        return !filterScheme.isDefault();
    }

    /**
     * 将除指定默认方案外的方案设置为非默认
     *
     * @param filterSchemes 方案列表
     * @param defaultScheme 默认方案
     */
    static void initFilterSchemesToDefaultToFalseById(List<FilterScheme> filterSchemes, FilterScheme defaultScheme) {
        // Expects a non-null defaultScheme, because its ID is read on every pass. The kept
        // scheme's own flag is not touched, so it stays whatever it was.
        for(FilterScheme filterScheme : filterSchemes) {
            if(!defaultScheme.getId().equals(filterScheme.getId())) {
                filterScheme.setDefault(false);
            }
        }
    }

    /**
     * 设置方案为非默认
     *
     * @param filterSchemes 方案列表
     */
    static void initFilterSchemesToDefaultToFalse(List<FilterScheme> filterSchemes) {
        for(FilterScheme filterScheme : filterSchemes) {
            filterScheme.setDefault(false);
        }
    }

    /**
     * 返回方案MAP列表
     *
     * @param filterSchemes  方案列表
     * @param isSimple       是否只返回简要信息（id,name,default,fixed）
     * @param schemeCodeType 方案内容的编码类型
     * @return 方案MAP列表
     */
    static List<Map<String, Object>> getSchemeList(List<FilterScheme> filterSchemes, boolean isSimple, SchemeCodeType schemeCodeType) {
        List<Map<String, Object>> schemeList = new ArrayList<>(10);
        // Ordering happens before conversion, so the returned list follows the bucket order rather
        // than the input order.
        List<FilterScheme> orderedFilterSchemes = getOrderedFilterSchemes(filterSchemes);
        for(FilterScheme filterScheme : orderedFilterSchemes) {
            Map<String, Object> schemeMap = createSchemeMap(filterScheme, isSimple, schemeCodeType);
            schemeList.add(schemeMap);
        }
        return schemeList;
    }

    /**
     * 返回排序过的方案：先固定方案，再有创建时间的非共享方案，再无创建时间的非共享方案，最后共享方案
     *
     * @param filterSchemes 方案列表
     * @return 排序后的方案列表
     */
    private static List<FilterScheme> getOrderedFilterSchemes(List<FilterScheme> filterSchemes) {
        List<FilterScheme> orderedFilterSchemes = new ArrayList<>();
        List<FilterScheme> notShareNullLastFilterSchemes = new ArrayList<>();
        List<FilterScheme> shareFilterSchemes = new ArrayList<>();
        List<FilterScheme> notShareNotNullFilterSchemes = new ArrayList<>();
        for(FilterScheme filterScheme : filterSchemes) {
            // Each scheme lands in exactly one bucket. Fixed schemes go to one bucket whatever
            // their share flag or create time, and non-fixed shared schemes go to another.
            // Non-fixed unshared schemes are split by whether a create time is set.
            if((filterScheme.getCreateTime() == null) && !filterScheme.isFixed() && !filterScheme.isShare()) {
                notShareNullLastFilterSchemes.add(filterScheme);
            } else if((filterScheme.getCreateTime() != null) && !filterScheme.isFixed() && !filterScheme.isShare()) {
                notShareNotNullFilterSchemes.add(filterScheme);
            } else if(filterScheme.isFixed()) {
                orderedFilterSchemes.add(filterScheme);
            } else if(filterScheme.isShare() && !filterScheme.isFixed()) {
                shareFilterSchemes.add(filterScheme);
            }
        }
        // Each bucket keeps its input order. The final order is fixed, then unshared with a create
        // time, then unshared without, then shared. Example: [shared S, untimed N, fixed F, timed
        // T] comes out as F, T, N, S.
        orderedFilterSchemes.addAll(notShareNotNullFilterSchemes);
        orderedFilterSchemes.addAll(notShareNullLastFilterSchemes);
        orderedFilterSchemes.addAll(shareFilterSchemes);
        return orderedFilterSchemes;
    }

    /**
     * Builds a summary map with just these four keys; callers add type and creator afterwards.
     */
    private static Map<String, Object> getSimpleScheme(FilterScheme scheme) {
        Map<String, Object> sch = new HashMap<>(16);
        sch.put("id", scheme.getId());
        sch.put("name", scheme.getSchemeName());
        sch.put("default", scheme.isDefault());
        sch.put("fixed", scheme.isFixed());
        return sch;
    }

    /**
     * 共享的方案MAP
     *
     * @param filterSchemeList       方案列表
     * @param filterSchemes          共享方案列表
     * @param isSimple               是否只返回简要信息
     * @param schemeCodeType         方案内容的编码类型
     * @param ownerSchemeIdList      需排除的方案ID列表
     * @param defaultFilterSchemeMap 方案ID与默认标记（1为默认）的映射
     * @return 共享方案MAP列表
     */
    static List<Map<String, Object>> getSharedSchemeList(List<FilterScheme> filterSchemeList,
                                                         List<FilterScheme> filterSchemes,
                                                         boolean isSimple,
                                                         SchemeCodeType schemeCodeType,
                                                         List<Object> ownerSchemeIdList,
                                                         Map<String, Integer> defaultFilterSchemeMap) {
        List<Map<String, Object>> schemeList = new ArrayList<>(10);
        for(FilterScheme filterScheme : filterSchemes) {
            Map<String, Object> scheme;
            // The full form serializes every FilterScheme property. The scheme property string is
            // then replaced by its deserialized object for BASE64, or by a parsed JSON map for
            // JSON. Any other code type leaves the stored string as it is.
            if(!isSimple) {
                scheme = getDcJsonSerializer().serializeToMap(filterScheme, null);
                if(schemeCodeType == SchemeCodeType.BASE64) {
                    scheme.put("scheme", SerializationUtils.deSerializeFromBase64(scheme.get("scheme").toString()));
                } else if(schemeCodeType == SchemeCodeType.JSON) {
                    scheme.put("scheme", SerializationUtils.fromJsonString(scheme.get("scheme").toString(), Map.class));
                }
                // Only an ID mapped to 1 forces default to true; any other value leaves the
                // serialized flag unchanged. This override applies only in full mode, so summary
                // maps keep the scheme's own flag.
                if (!CollectionUtils.isEmpty(defaultFilterSchemeMap)
                        && defaultFilterSchemeMap.containsKey(filterScheme.getId())
                        && defaultFilterSchemeMap.get(filterScheme.getId()) == 1){
                    scheme.put("default", true);
                }
            } else {
                scheme = getSimpleScheme(filterScheme);
            }
            // Type 2 marks entries from this shared list, whereas fixSchemeMap uses 1 for shared,
            // non-fixed schemes and 0 otherwise.
            scheme.put("type", 2);
            DynamicObject creator = getUser("name", filterScheme.getUserId());
            if(creator != null) {
                scheme.put("creator", creator.get("name").toString());
            }
            // Exclusion is checked after the creator lookup and uses the id value already placed
            // in the map. A listed ID is therefore dropped even though its user has been read.
            if(ownerSchemeIdList.contains(scheme.get("id"))) {
                continue;
            }
            schemeList.add(scheme);
        }
        return schemeList;
    }




    /**
     * 返回方案MAP
     *
     * @param filterScheme   方案
     * @param isSimple       是否只返回简要信息
     * @param schemeCodeType 方案内容的编码类型
     * @return 方案MAP
     */
    public static Map<String, Object> createSchemeMap(FilterScheme filterScheme, boolean isSimple, SchemeCodeType schemeCodeType) {
        Map<String, Object> scheme;
        if(!isSimple) {
            scheme = getDcJsonSerializer().serializeToMap(filterScheme, null);
            if(schemeCodeType == SchemeCodeType.BASE64) {
                scheme.put("scheme", SerializationUtils.deSerializeFromBase64(scheme.get("scheme").toString()));
            } else if(schemeCodeType == SchemeCodeType.JSON) {
                scheme.put("scheme", SerializationUtils.fromJsonString(scheme.get("scheme").toString(), Map.class));
            }
        } else {
            scheme = getSimpleScheme(filterScheme);
        }
        // fixSchemeMap overwrites id with filterScheme.getId() and adds type. Full and summary
        // maps therefore end with the same id, type and, where it applies, creator keys.
        fixSchemeMap(filterScheme, scheme);
        return scheme;
    }

    /**
     * 方案类型处理
     *
     * @param filterScheme 方案
     * @param schemeMap    方案MAP
     */
    static void fixSchemeMap(FilterScheme filterScheme, Map<String, Object> schemeMap) {
        if(schemeMap != null) {
            schemeMap.put("id", filterScheme.getId());
            // Only shared, non-fixed schemes get type 1 and a creator name. A fixed scheme is type
            // 0 even when it is shared.
            if(filterScheme.isShare() && !filterScheme.isFixed()) {
                schemeMap.put("type", 1);
                DynamicObject creator = getUser("name", filterScheme.getUserId());
                if(creator != null) {
                    schemeMap.put("creator", creator.get("name").toString());
                }
            } else {
                schemeMap.put("type", 0);
            }
        }
    }

    private static DcJsonSerializer getDcJsonSerializer() {
        List<IDataEntityType> dts = new ArrayList<>();
        // A new serializer is built on every call and registered only with the FilterScheme entity
        // type.
        dts.add(OrmUtils.getDataEntityType(FilterScheme.class));
        return new DcJsonSerializer(dts);
    }

    static DynamicObject getUser(String fieldName, long userId) {
        List<String> selectFields = new ArrayList<>();
        selectFields.add("id");
        selectFields.add(fieldName);
        // Reads only id and the requested field from the bos_user entity, through the
        // business-data cache.
        Map<Object, DynamicObject> loadFromCache = BusinessDataReader.loadFromCache(new Object[] { Long.valueOf(userId) },
            EntityMetadataCache.getSubDataEntityType("bos_user", selectFields));
        // The long userId is boxed to Long, which matches the Long key passed to loadFromCache. A
        // user missing from the result yields null, and callers check for that before reading
        // name.
        return loadFromCache.get(userId);
    }
}
