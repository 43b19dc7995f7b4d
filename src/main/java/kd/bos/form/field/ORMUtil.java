/*
 * Static helpers that read country, telephone-format, administrative-division and bill-type data
 * through the ORM, raw SQL and the metadata cache, and reshape the rows into plain maps and lists
 * for form fields. getCountryAndAreaCode loads enabled countries through load, fetches their phone
 * formats in one SQL query keyed by country id, and buckets the country maps by the uppercase
 * first pinyin letter of the localized name. Each division method runs one filtered ORM query and
 * copies id and name into string maps; the province variant also splits rows into four
 * alphabetical groups by simple spell. load collects distinct ids first and then reads full
 * objects in that id order.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ORMUtil {
    private static final String ID_NAME = "id,name";

    private static final String ID_ASC = "id asc";

    private static final String COUNTRY = "country";

    private static final String GROUP_TITLE = "groupTitle";

    private static final String ITEMS = "items";

    private static final String BD_ADMINDIVISION = "bd_admindivision";

    private static Log logger = LogFactory.getLog(ORMUtil.class);

    /**
     * Queries every bd_country row with no filter, ordered by id ascending, and returns one map
     * per row holding the id and name as strings.
     */
    public static List<Map<String, String>> getCountrys() {
        ORM orm = ORM.create();
        List<DynamicObject> countryObjs = orm.query("bd_country", ID_NAME,
                null, ID_ASC);
        List<Map<String, String>> countrys = new ArrayList<Map<String, String>>();
        for (DynamicObject country : countryObjs) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", country.get("id").toString());
            map.put("name", country.get("name").toString());
            countrys.add(map);
        }
        return countrys;
    }

    /**
     * Returns a map from the country id, as a string, to that country's digit, expanded segment
     * set and isCheck value, taken only from rows whose fischeck is not '0'. The caller must pass
     * a non-empty set, because with no ids the builder is empty and substring(0, -1) throws.
     */
    private static Map<String, Map<String, Object>> getTelephoneFormatByCountryId(
            Set<Long> countryIds) {
        StringBuilder idList = new StringBuilder();
        for (Long id : countryIds) {
            idList.append(id).append(',');
        }
        // Drops the trailing comma; for ids 1 and 2 the builder holds "1,2," and this gives "1,2".
        String ids = idList.substring(0, idList.length() - 1);
        String sql = "select fcountryid, fdigit, fsegment, fischeck from t_cts_telephoneformat where fcountryid in ("
                + ids + ") and fischeck != '0'";
        final Map<String, Map<String, Object>> rules = new HashMap<String, Map<String, Object>>(16);
        return DB.query(DBRoute.base, sql, null, rs -> {
            while (rs.next()) {
                Map<String, Object> map = new HashMap<String, Object>(64);
                map.put("digit", rs.getString(2));
                map.put("segment", splitSegment(rs.getString(3)));
                map.put("isCheck", rs.getString(4));
                // Keys use the string form of fcountryid, so callers must look them up with a
                // string id; if a country has several rows, the later row replaces the earlier
                // one.
                rules.put(rs.getString(1), map);
            }
            return rules;
        });
    }

    /**
     * 拆分逗号分隔的号段，"a-b" 形式展开为区间内的每个数字
     */
    private static Set<String> splitSegment(String segment) {
        // For "130-132,150" the result is {130, 131, 132, 150}. A part with more than one hyphen
        // uses only its first two pieces, non-numeric bounds make parseInt throw
        // NumberFormatException, and a start above the end adds nothing for that part.
        Set<String> set = new HashSet<String>(16);
        String[] parts = segment.split(",");
        for (String part : parts) {
            if (part.contains("-")) {
                String[] range = part.split("-");
                String rangeStart = range[0];
                String rangeEnd = range[1];
                for (int i = Integer.parseInt(rangeStart); i <= Integer.parseInt(rangeEnd); i++) {
                    set.add(Integer.toString(i));
                }
            } else {
                set.add(part);
            }
        }
        return set;
    }

    /**
     * Returns enabled countries grouped under the uppercase first letter of their name's pinyin.
     * Countries with a blank area code or an empty local name are left out, and a pinyin
     * conversion failure is logged and that country skipped.
     */
    public static Map<String, List<Map<String, Object>>> getCountryAndAreaCode() {
        // The comparator matches natural String order, so the letter keys iterate in sorted order,
        // A before B and so on.
        Map<String, List<Map<String, Object>>> dataMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });

        // 所有有效国家
        DynamicObject[] dataList = load("bd_country",
                "id, number, name, areacode, simplespell, description, twocountrycode",
                new QFilter[]{new QFilter("enable", "=", '1')});
        // Returning here also keeps getTelephoneFormatByCountryId from being called with an empty
        // id set.
        if (dataList == null || dataList.length == 0) {
            return dataMap;
        }
        Set<Long> countryIds = Arrays.stream(dataList).map(n -> n.getLong("id")).collect(Collectors.toSet());
        Map<String, Map<String, Object>> telephoneFormatRules = getTelephoneFormatByCountryId(countryIds);
        Lang lang = RequestContext.get().getLang();

        Map<String, Object> countryMap = null;
        for (DynamicObject data : dataList) {
            String areaCode = data.getString("areacode");
            if (null == areaCode || "".equals(areaCode.trim())) {
                continue;
            }

            countryMap = new HashMap<>();
            countryMap.put("name", data.getString("name"));
            // The "id" entry carries the area code, not the record id; "jp" takes the simple spell
            // and "qp" the description.
            countryMap.put("id", areaCode);
            countryMap.put("jp", data.getString("simplespell"));
            countryMap.put("qp", data.getString("description"));
            countryMap.put("code2", data.getString("twocountrycode"));
            countryMap.put("number", data.getString("number"));

            // 获取电话号码格式
            Map<String, Object> map = telephoneFormatRules.get(data.getString("id"));
            if (map != null && map.size() > 0) {
                countryMap.put("digit", map.get("digit"));
                countryMap.put("segment", map.get("segment"));
                countryMap.put("isCheck", map.get("isCheck"));
            }

            OrmLocaleValue localeValue = (OrmLocaleValue) data.get("name");
            String localName;
            // For these four languages the name in the current locale is used; any other language
            // falls back to the zh_CN name, so its letter key comes from the Chinese name.
            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang) || Lang.en_US.equals(lang) || Lang.ES.equals(lang)) {
                localName = localeValue.getLocaleValue();
            } else {
                localName = localeValue.getLocaleValue_zh_CN();
            }
            if (!StringUtils.isEmpty(localName)) {
                try {
                    String firstSpell = PinYinBaseUtil.converterToFirstSpell(localName);
                    // A first spell of "zg" gives the key "Z"; each country lands in exactly one
                    // letter list.
                    char firstLetter = firstSpell.toUpperCase().charAt(0);
                    dataMap.computeIfAbsent(String.valueOf(firstLetter), k -> new ArrayList<>()).add(countryMap);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    logger.error(localName + "转换拼音首字母异常", e);
                }
            }

        }

        return dataMap;
    }


    /**
     * Runs the filters in a DataSet query that selects only ids, closes the set through
     * try-with-resources, and then loads the objects with a sub entity type limited to
     * selectProperties. Duplicate ids are dropped while first-seen order is kept, so the returned
     * array follows the query's id order.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObjectType type = getSubEntityType(entityName, selectProperties);
        IDSet idSet = new IDSet();
        ORM orm = ORM.create();

        try (DataSet ds = orm.queryDataSet("BusinessDataServiceHelper.load", entityName, "id", filters)) {
            ds.forEach((row) -> {
                idSet.add(row.get(0));
            });
        }

        return BusinessDataReader.load(idSet.toArray(), type, true);
    }

    private static DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        // Each name is trimmed, so "id, number" becomes {"id", "number"}, which is the form the
        // metadata cache lookup needs.
        String[] properties = selectProperties.split(",");
        Set<String> select = new HashSet<>(properties.length);
        for (String prop : properties) {
            select.add(prop.trim());
        }
        return EntityMetadataCache.getSubDataEntityType(entityName, select);
    }

    /**
     * Returns the id and name of each division level for one country, ordered by id; a non-numeric
     * countryId makes Long.parseLong throw NumberFormatException.
     */
    public static List<Map<String, String>> getAdmindivisionLevelsByCountryId(String countryId) {
        ORM orm = ORM.create();
        QFilter filter = new QFilter(COUNTRY, "=", Long.parseLong(countryId));
        QFilter[] filters = new QFilter[]{filter};
        List<DynamicObject> adminDivisionLevelObjs = orm.query("bd_admindivisionlevel",
                ID_NAME, filters, ID_ASC);
        List<Map<String, String>> admindivisionLevels = new ArrayList<Map<String, String>>();
        for (DynamicObject levelObj : adminDivisionLevelObjs) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", levelObj.get("id").toString());
            map.put("name", levelObj.get("name").toString());
            admindivisionLevels.add(map);
        }
        return admindivisionLevels;
    }

    /**
     * Returns the level-1 divisions of a country, split into four lettered groups, each a map with
     * a groupTitle and its items list.
     */
    public static List<Map<String, Object>> getProvincesByCountryId(
            String countryId) {
        ORM orm = ORM.create();
        QFilter filter = new QFilter(COUNTRY, "=", Long.parseLong(countryId));
        QFilter levelFilter = new QFilter("level", "=", 1);
        QFilter[] filters = new QFilter[]{filter, levelFilter};
        DynamicObjectCollection provinceObjs = orm.query(BD_ADMINDIVISION,
                "id,name,simplespell", filters, ID_ASC);
        // With no provinces the result is an empty list rather than four empty groups.
        if (provinceObjs.size() == 0) {
            return Collections.EMPTY_LIST;
        }
        List<Map<String, String>> provinces1 = new ArrayList<Map<String, String>>(); // A-G
        List<Map<String, String>> provinces2 = new ArrayList<Map<String, String>>(); // H-K
        List<Map<String, String>> provinces3 = new ArrayList<Map<String, String>>(); // L-S
        List<Map<String, String>> provinces4 = new ArrayList<Map<String, String>>(); // T-Z
        for (DynamicObject province : provinceObjs) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", province.get("id").toString());
            map.put("name", province.get("name").toString());
            Object simplespellObj = province.get("simplespell");
            String simplespell = simplespellObj == null ? null : simplespellObj.toString();
            if (simplespell != null && !simplespell.isEmpty()) {
                // The char code is checked against ASCII ranges: 65-71 is A-G, 72-75 H-K, 76-83
                // L-S and 84-90 T-Z. For example, a simple spell of "bj" gives 66 and goes to A-G,
                // while an empty spell or one starting with a non-letter puts the province in no
                // group.
                int firstLetter = simplespell.toUpperCase().charAt(0);
                if (firstLetter >= 65 && firstLetter <= 71) {
                    provinces1.add(map);
                }
                if (firstLetter >= 72 && firstLetter <= 75) {
                    provinces2.add(map);
                }
                if (firstLetter >= 76 && firstLetter <= 83) {
                    provinces3.add(map);
                }
                if (firstLetter >= 84 && firstLetter <= 90) {
                    provinces4.add(map);
                }
            }
        }

        // All four groups are returned in this fixed order, even when some of them are empty.
        List<Map<String, Object>> provinces = new ArrayList<Map<String, Object>>();
        Map<String, Object> map1 = new HashMap<String, Object>();
        map1.put(GROUP_TITLE, "A-G");
        map1.put(ITEMS, provinces1);
        provinces.add(map1);
        Map<String, Object> map2 = new HashMap<String, Object>();
        map2.put(GROUP_TITLE, "H-K");
        map2.put(ITEMS, provinces2);
        provinces.add(map2);
        Map<String, Object> map3 = new HashMap<String, Object>();
        map3.put(GROUP_TITLE, "L-S");
        map3.put(ITEMS, provinces3);
        provinces.add(map3);
        Map<String, Object> map4 = new HashMap<String, Object>();
        map4.put(GROUP_TITLE, "T-Z");
        map4.put(ITEMS, provinces4);
        provinces.add(map4);
        return provinces;

    }

    /**
     * Same level-1 query as the grouped version, but it returns a flat id and name list in id
     * order without reading the simple spell.
     */
    public static List<Map<String, String>> getProvincesByCountryIdForMobile(
            String countryId) {
        List<Map<String, String>> provinces = new ArrayList<Map<String, String>>();
        ORM orm = ORM.create();
        QFilter filter = new QFilter(COUNTRY, "=", Long.parseLong(countryId));
        QFilter levelFilter = new QFilter("level", "=", 1);
        QFilter[] filters = new QFilter[]{filter, levelFilter};
        DynamicObjectCollection provinceObjs = orm.query(BD_ADMINDIVISION,
                ID_NAME, filters, ID_ASC);
        if (provinceObjs.size() == 0) {
            return Collections.EMPTY_LIST;
        }
        for (DynamicObject province : provinceObjs) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", province.get("id").toString());
            map.put("name", province.get("name").toString());
            provinces.add(map);
        }
        return provinces;
    }

    /**
     * Returns the direct children of one division, as id and name strings ordered by id.
     */
    public static List<Map<String, String>> getAdminDivisionsByParentId(
            String parentId) {
        ORM orm = ORM.create();
        QFilter filter = new QFilter("parent", "=", Long.parseLong(parentId));
        QFilter[] filters = new QFilter[]{filter};
        List<DynamicObject> adminDivisionObjs = orm.query(BD_ADMINDIVISION,
                ID_NAME, filters, ID_ASC);
        List<Map<String, String>> adminDivisions = new ArrayList<Map<String, String>>();
        for (DynamicObject adminDivision : adminDivisionObjs) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", adminDivision.get("id").toString());
            map.put("name", adminDivision.get("name").toString());
            adminDivisions.add(map);
        }
        return adminDivisions;
    }

    /**
     * Returns an empty map when no division has this id; otherwise it holds the country id and
     * name and the full name split into its parts.
     */
    public static Map<String, Object> getAdminDivisionInfo(String adminId) {
        Map<String, Object> adminDivisionInfo = new HashMap<String, Object>();
        ORM orm = ORM.create();
        QFilter filter = new QFilter("id", "=", Long.parseLong(adminId));
        QFilter[] filters = new QFilter[]{filter};
        List<DynamicObject> adminDivisionInfos = orm.query(BD_ADMINDIVISION,
                "id,name,fullname,country.id,country.name", filters, ID_ASC);
        if (adminDivisionInfos.size() > 0) {
            adminDivisionInfo.put("countryId", adminDivisionInfos.get(0).getLong("country.id"));
            adminDivisionInfo.put("countryName", adminDivisionInfos.get(0).getString("country.name"));
            String fullname = adminDivisionInfos.get(0).getString("fullname");
            // With a blank full name the array stays empty, so "adminvisionAry" is always set once
            // a row is found; "a_b_c" gives three parts.
            String[] fullNameArr = {};
            if (!StringUtils.isEmpty(fullname)) {
                fullNameArr = fullname.split("_");
            }
            adminDivisionInfo.put("adminvisionAry", fullNameArr);
        }
        return adminDivisionInfo;
    }

    /**
     * Loads the bill type from cache. When it names a layout solution, the method returns that
     * form metadata's number; otherwise it returns the billformid_id value.
     */
    public static String getFormIdByBillTypeId(long billTypeId) {
        ORM orm = ORM.create();
        DynamicObjectType dt_billType = EntityMetadataCache.getSubDataEntityType("bos_billtype", Arrays.asList(new String[]{"id", "number", "billformid", "layoutsolution"}));
        Map<Object, DynamicObject> billTypeObjs = BusinessDataReader.loadFromCache(new Object[]{Long.valueOf(billTypeId)}, dt_billType, false);
        DynamicObject billTypeObj = billTypeObjs.get(Long.valueOf(billTypeId));
        String layoutId = billTypeObj.getString("layoutsolution");
        // A layout id that is blank or holds the literal text "null" is treated as no layout.
        if (!StringUtils.isBlank(layoutId) && !"null".equals(layoutId)) {
            DynamicObjectType dt_formmeta = EntityMetadataCache.getSubDataEntityType("bos_formmeta", Arrays.asList(new String[]{"id", "number"}));
            Map<Object, DynamicObject> formmetaObjs = BusinessDataReader.loadFromCache(new Object[]{layoutId}, dt_formmeta, false);
            DynamicObject formmetaObj = formmetaObjs.get(layoutId);
            return formmetaObj.getString("number");
        } else {
            return billTypeObj.getString("billformid_id");
        }
    }

    /**
     * Keeps ids in first-insertion order without duplicates; the set answers membership and the
     * list keeps the order.
     */
    private static class IDSet {
        private final Set<Object> sameSet;
        private final List<Object> idList;

        IDSet() {
            this.sameSet = new HashSet<>();
            this.idList = new ArrayList<>();
        }

        void add(Object id) {
            // HashSet.add returns false for an id already seen, so each id reaches the list only
            // once.
            if (this.sameSet.add(id)) {
                this.idList.add(id);
            }

        }

        Object[] toArray() {
            return this.idList.toArray();
        }
    }
}
