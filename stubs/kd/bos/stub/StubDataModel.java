// Stand-in for the host form runtime's data model: one DynamicObject of a MainEntityType (entries and sub-entries included) kept in memory, firing IDataModelChangeListener.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.userconfig.UserConfigQuery;

public class StubDataModel implements IBillModel {

	private static final String SEQ = "seq";

	private final MainEntityType entityType;
	private final DynamicObject dataEntity;
	private final List<IDataModelChangeListener> listeners = new ArrayList<>();
	private final Map<String, Object> contextVariables = new HashMap<>();
	private final Map<String, Integer> currentRows = new HashMap<>();
	private final Map<String, EntryQueryParam> queryParams = new HashMap<>();
	private final Map<Class<?>, Object> services = new HashMap<>();
	/** 变更记录：改动的数据行（增删行时为分录的所属行）与说明；行已不在数据包中（如分批重取）的不再算数 */
	private final List<Object[]> changes = new ArrayList<>();
	private int initLevel;
	private boolean useTableCache = true;
	private int entryPageSize = 100;

	/** 新建数据：实体类型的新实例 */
	public StubDataModel(MainEntityType entityType) {
		this(entityType, (DynamicObject) entityType.createInstance());
	}

	public StubDataModel(MainEntityType entityType, DynamicObject dataEntity) {
		this.entityType = entityType;
		this.dataEntity = dataEntity;
	}

	/** getService 优先交出这里登记的服务，否则取服务注册表中的 */
	public <T> void setService(Class<T> serviceClass, T service) {
		services.put(serviceClass, service);
	}

	public void setUseTableCache(boolean useTableCache) {
		this.useTableCache = useTableCache;
	}

	public void setEntryPageSize(int entryPageSize) {
		this.entryPageSize = entryPageSize;
	}

	@Override
	public void addDataModelChangeListener(IDataModelChangeListener listener) {
		listeners.add(listener);
	}

	@Override
	public MainEntityType getDataEntityType() {
		return entityType;
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	/**
	 * The includeEntry argument is ignored in this stub, so an entry that loads in batches still
	 * holds only its loaded batch. In the platform's data model, passing true loads every entry
	 * row into the returned data package.
	 */
	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		// 模型不另存行：分批加载的分录只有当前批次在数据包中，其余行由 fetchEntryRows 取
		return dataEntity;
	}

	// ---------------------------------------------------------------- properties and values

	@Override
	public IDataEntityProperty getProperty(String name) {
		if (name == null) {
			return null;
		}
		IDataEntityProperty prop = findIn(entityType, name);
		if (prop != null) {
			return prop;
		}
		for (IDataEntityType type : entityType.getAllEntities().values()) {
			if (type != entityType) {
				prop = findIn(type, name);
				if (prop != null) {
					return prop;
				}
			}
		}
		return null;
	}

	private static IDataEntityProperty findIn(IDataEntityType type, String name) {
		return type.getProperties().get(name);
	}

	private IDataEntityProperty requireProperty(String name) {
		IDataEntityProperty prop = getProperty(name);
		if (prop == null) {
			throw new IllegalArgumentException("No property \"" + name + "\" in entity " + entityType.getName());
		}
		return prop;
	}

	/** 是分录（子分录）属性；多选基础资料虽也是集合属性，但不是分录 */
	private static boolean isEntry(IDataEntityProperty prop) {
		return prop instanceof ICollectionProperty && ((ICollectionProperty) prop).getItemType() instanceof EntryType;
	}

	/** 分录行类型对应的分录标识 */
	private String entryKeyOf(IDataEntityType rowType) {
		for (EntityType type : entityType.getAllEntities().values()) {
			for (ICollectionProperty p : type.getProperties().getCollectionProperties(false)) {
				if (p.getItemType() == rowType) {
					return p.getName();
				}
			}
		}
		return rowType.getName();
	}

	/** 属性所在实体是否为单据头 */
	private boolean isHeader(IDataEntityType type) {
		return type == null || type == entityType || type.getName() == null || type.getName().equals(entityType.getName());
	}

	/** 取属性所在的数据行：单据头属性为主数据包，分录属性为分录的 rowIndex 行（-1 为当前行） */
	private DynamicObject getOwner(IDataEntityProperty prop, int rowIndex, int parentRowIndex) {
		IDataEntityType parent = prop.getParent();
		if (isHeader(parent)) {
			return dataEntity;
		}
		String entryKey = entryKeyOf(parent);
		DynamicObjectCollection rows = getEntryRows(entryKey, parentRowIndex);
		int row = (rowIndex < 0 ? getEntryCurrentRowIndex(entryKey) : rowIndex) - batchStart(entryKey);
		return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
	}

	/** 分录的行集合；子分录取父分录 parentRowIndex 行（-1 为当前行）下的 */
	private DynamicObjectCollection getEntryRows(String entryKey, int parentRowIndex) {
		IDataEntityProperty prop = getProperty(entryKey);
		if (!isEntry(prop)) {
			return null;
		}
		DynamicObject owner = getOwner(prop, parentRowIndex, -1);
		return owner == null ? null : owner.getDynamicObjectCollection(prop.getName());
	}

	private DynamicObjectCollection requireEntryRows(String entryKey) {
		DynamicObjectCollection rows = getEntryRows(entryKey, -1);
		if (rows == null) {
			throw new IllegalArgumentException("No entry \"" + entryKey + "\" (or no parent row) in entity " + entityType.getName());
		}
		return rows;
	}

	@Override
	public Object getValue(String name) {
		return getValue(name, -1);
	}

	@Override
	public Object getValue(String name, int rowIndex) {
		IDataEntityProperty prop = requireProperty(name);
		DynamicObject owner = getOwner(prop, rowIndex, -1);
		return owner == null ? null : owner.get(prop.getName());
	}

	@Override
	public void setValue(String name, Object value) {
		setValue(name, value, -1, -1);
	}

	@Override
	public void setValue(String name, Object value, int rowIndex) {
		setValue(name, value, rowIndex, -1);
	}

	@Override
	public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
		IDataEntityProperty prop = requireProperty(name);
		DynamicObject owner = getOwner(prop, rowIndex, parentRowIndex);
		if (owner == null) {
			throw new IndexOutOfBoundsException("No row " + rowIndex + " for property \"" + name + "\"");
		}
		Object newValue = toPropertyValue(prop, owner, value);
		Object oldValue = owner.get(prop.getName());
		if (oldValue instanceof DynamicObjectCollection) {
			// 集合赋值时原集合被改写，留一份旧行
			DynamicObjectCollection old = (DynamicObjectCollection) oldValue;
			if (sameRefs(old, newValue)) {
				return;
			}
			oldValue = new DynamicObjectCollection(old.getDynamicObjectType(), null, new ArrayList<>(old));
		} else if (sameValue(oldValue, newValue)) {
			return;
		}
		owner.set(prop.getName(), newValue);
		if (newValue instanceof DynamicObjectCollection) {
			// 集合属性把行复制进数据包自己的集合
			newValue = owner.get(prop.getName());
		}
		if (prop instanceof BasedataProp) {
			String idName = prop.getName() + "_id";
			if (owner.containsProperty(idName)) {
				owner.set(idName, newValue == null ? null : ((DynamicObject) newValue).getPkValue());
			}
		}
		boolean header = isHeader(prop.getParent());
		String entryKey = header ? "" : entryKeyOf(prop.getParent());
		int row = header ? 0 : rowIndex < 0 ? getEntryCurrentRowIndex(entryKey) : rowIndex;
		changes.add(new Object[] { owner,
				prop.getName() + (header ? "" : "[" + (row + 1) + "]") + ": " + text(oldValue) + " -> " + text(newValue) });
		PropertyChangedArgs args = new PropertyChangedArgs(prop,
				new ChangeData[] { new ChangeData(row, owner, oldValue, newValue) });
		for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
			if (initLevel > 0) {
				listener.initPropertyChanged(args);
			} else {
				listener.propertyChanged(args);
			}
		}
	}

	/** 多选基础资料的行引用的资料（按主键）是否相同 */
	private static boolean sameRefs(DynamicObjectCollection old, Object newValue) {
		return newValue instanceof DynamicObjectCollection && text(old).equals(text(newValue));
	}

	/** 同一资料（主键相同）视为未变；把同一个数据包实例再赋回来表示其内容已改，照常通知 */
	private static boolean sameValue(Object a, Object b) {
		if (a == b) {
			return !(a instanceof DynamicObject);
		}
		if (a == null || b == null) {
			return false;
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		if (a instanceof DynamicObject && b instanceof DynamicObject) {
			Object pa = ((DynamicObject) a).getPkValue();
			return pa != null && ((DynamicObject) a).getDataEntityType() == ((DynamicObject) b).getDataEntityType()
					&& pa.equals(((DynamicObject) b).getPkValue());
		}
		return !(a instanceof DynamicObjectCollection) && a.equals(b);
	}

	private static String text(Object v) {
		if (v instanceof DynamicObjectCollection) {
			List<String> refs = new ArrayList<>();
			for (DynamicObject row : (DynamicObjectCollection) v) {
				refs.add(row.containsProperty(MulBasedataProp.BASEDATA_ID) ? text(row.get(MulBasedataProp.BASEDATA_ID)) : text(row));
			}
			return refs.toString();
		}
		if (v instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) v).getPkValue());
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return String.valueOf(v);
	}

	/** 把外部传入的值转为属性的值：基础资料主键加载为数据包，多选基础资料组成集合，其余按属性类型转换 */
	private Object toPropertyValue(IDataEntityProperty prop, DynamicObject owner, Object value) {
		if (prop instanceof MulBasedataProp) {
			return toMulBasedataValue((MulBasedataProp) prop, owner, value);
		}
		if (prop instanceof BasedataProp) {
			if (value instanceof DynamicObject || value == null) {
				return value;
			}
			if (isEmptyPk(value)) {
				return null;
			}
			return loadByPk(((BasedataProp) prop).getComplexType(), value);
		}
		if (value == null && prop instanceof DynamicProperty) {
			// 数值、布尔属性不存空值：取其缺省值（0、false）
			return ((DynamicProperty) prop).getDefaultValue();
		}
		return convert(prop.getPropertyType(), value);
	}

	private static boolean isEmptyPk(Object pk) {
		return pk == null || "".equals(pk.toString().trim())
				|| (pk instanceof Number && ((Number) pk).longValue() == 0L && !(pk instanceof BigDecimal));
	}

	private DynamicObject loadByPk(DynamicObjectType type, Object pk) {
		Map<Object, DynamicObject> found = loadReferenceDataBatch(type, new Object[] { pk });
		if (found.isEmpty() && pk instanceof String && ((String) pk).matches("-?\\d+")) {
			found = loadReferenceDataBatch(type, new Object[] { Long.valueOf((String) pk) });
		}
		return found.isEmpty() ? null : found.values().iterator().next();
	}

	private DynamicObjectCollection toMulBasedataValue(MulBasedataProp prop, DynamicObject owner, Object value) {
		DynamicObjectType itemType = prop.getDynamicCollectionItemPropertyType();
		DynamicObjectCollection coll = new DynamicObjectCollection(itemType, owner);
		if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getDynamicObjectType() == itemType) {
			coll.addAll((DynamicObjectCollection) value);
			return coll;
		}
		Collection<?> items = value == null ? new ArrayList<>()
				: value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
		DynamicObjectType baseType = prop.getRefBaseProp().getComplexType();
		String refName = prop.getRefBaseProp().getName();
		for (Object item : items) {
			DynamicObject base = item instanceof DynamicObject ? (DynamicObject) item
					: isEmptyPk(item) ? null : loadByPk(baseType, item);
			if (base != null) {
				DynamicObject row = (DynamicObject) itemType.createInstance();
				row.set(refName, base);
				if (row.containsProperty(refName + "_id")) {
					row.set(refName + "_id", base.getPkValue());
				}
				coll.add(row);
			}
		}
		return coll;
	}

	/** 按属性的值类型转换简单值（粘贴、客户端传来的多为字符串） */
	private static Object convert(Class<?> type, Object value) {
		if (value == null || type == null || type.isInstance(value)) {
			return value;
		}
		String s = value.toString().trim();
		if (type == BigDecimal.class) {
			return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
		}
		if (type == Integer.class || type == int.class) {
			return s.isEmpty() ? 0 : new BigDecimal(s).intValue();
		}
		if (type == Long.class || type == long.class) {
			return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
		}
		if (type == Boolean.class || type == boolean.class) {
			return "true".equalsIgnoreCase(s) || "1".equals(s);
		}
		if (type == String.class) {
			return value.toString();
		}
		if (type == Date.class) {
			if (s.isEmpty()) {
				return null;
			}
			for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" }) {
				try {
					return new SimpleDateFormat(pattern).parse(s);
				} catch (ParseException e) {
					// 下一个格式
				}
			}
		}
		return value;
	}

	@Override
	public void setItemValueByID(String name, Object pkValue, int rowIndex) {
		setValue(name, pkValue, rowIndex);
	}

	@Override
	public void setItemValueByNumber(String name, String number, int rowIndex, List<QFilter> filters) {
		IDataEntityProperty prop = requireProperty(name);
		if (!(prop instanceof BasedataProp) && !(prop instanceof MulBasedataProp)) {
			throw new IllegalArgumentException("\"" + name + "\" is not a basedata field");
		}
		boolean multi = prop instanceof MulBasedataProp;
		List<String> numbers = new ArrayList<>();
		if (number != null) {
			for (String n : multi ? number.split(";") : new String[] { number }) {
				if (!n.trim().isEmpty()) {
					numbers.add(n.trim());
				}
			}
		}
		if (numbers.isEmpty()) {
			setValue(name, null, rowIndex);
			return;
		}
		BasedataProp baseProp = multi ? ((MulBasedataProp) prop).getRefBaseProp() : (BasedataProp) prop;
		DynamicObjectType type = baseProp.getComplexType();
		String numberKey = baseProp.getNumberProp();
		List<QFilter> all = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
		all.add(new QFilter(numberKey, "in", numbers));
		Map<String, DynamicObject> byNumber = new HashMap<>();
		for (DynamicObject obj : loadReferenceDataBatch(type, all).values()) {
			byNumber.putIfAbsent(obj.getString(numberKey), obj);
		}
		if (!multi) {
			setValue(name, byNumber.get(numbers.get(0)), rowIndex);
			return;
		}
		List<DynamicObject> objs = new ArrayList<>();
		for (String n : numbers) {
			if (byNumber.containsKey(n) && !objs.contains(byNumber.get(n))) {
				objs.add(byNumber.get(n));
			}
		}
		setValue(name, objs, rowIndex);
	}

	@Override
	public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] pkValues) {
		return BusinessDataReader.loadFromCache(pkValues, type);
	}

	@Override
	public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, List<QFilter> filters) {
		return BusinessDataReader.loadFromCache(type, filters.toArray(new QFilter[0]));
	}

	@Override
	public IDataModel getBasePropEditDataModel(MainEntityType entityType, DynamicObject dataEntity) {
		StubDataModel model = new StubDataModel(entityType, dataEntity);
		model.services.putAll(services);
		return model;
	}

	@Override
	public Map<String, Object> getOrgbyYzjorgId(String yzjOrgId) {
		Map<String, Object> org = new HashMap<>();
		List<DynamicObject> rows = ORM.select("bos_org", new QFilter[] { new QFilter("yzjorgid", "=", yzjOrgId) }, null);
		if (!rows.isEmpty()) {
			DynamicObject row = rows.get(0);
			org.put("id", row.getPkValue());
			for (String name : new String[] { "number", "name" }) {
				if (row.containsProperty(name)) {
					org.put(name, row.getString(name));
				}
			}
		}
		return org;
	}

	@Override
	public Long getMainOrgId() {
		String mainOrg = entityType.getMainOrg();
		if (mainOrg == null || mainOrg.isEmpty() || getProperty(mainOrg) == null) {
			return null;
		}
		Object org = getValue(mainOrg);
		if (org instanceof DynamicObject) {
			org = ((DynamicObject) org).getPkValue();
		}
		return org instanceof Number ? ((Number) org).longValue() : null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> serviceClass) {
		Object service = services.get(serviceClass);
		return service != null ? (T) service : ServiceFactory.getService(serviceClass);
	}

	// ---------------------------------------------------------------- entry rows
	// 行号都是分录中的绝对行号；分批加载（数据包 isSplitPage）的分录只有一批行在内存中，从 EntryInfo 的起始行开始

	private EntryInfo getLoadedBatch(String entryKey) {
		return dataEntity.getDataEntityState().isSplitPage() ? dataEntity.getDataEntityState().getEntryInfos().get(entryKey) : null;
	}

	/** 内存中第一行的绝对行号 */
	private int batchStart(String entryKey) {
		EntryInfo batch = getLoadedBatch(entryKey);
		return batch == null ? 0 : batch.getStartRowIndex();
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return requireEntryRows(entryKey);
	}

	@Override
	public DynamicObject[] getEntryEntity(String entryKey, int startIndex, int endIndex) {
		DynamicObjectCollection rows = requireEntryRows(entryKey);
		int offset = batchStart(entryKey);
		int start = Math.max(0, startIndex - offset);
		int end = Math.min(rows.size(), endIndex - offset);
		return start >= end ? new DynamicObject[0] : rows.subList(start, end).toArray(new DynamicObject[0]);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
		DynamicObjectCollection rows = requireEntryRows(entryKey);
		int row = rowIndex - batchStart(entryKey);
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	/** 分录总行数（分批加载时含未加载的行） */
	@Override
	public int getEntryRowCount(String entryKey) {
		EntryInfo batch = getLoadedBatch(entryKey);
		if (batch != null && batch.getRowCount() != null) {
			return batch.getRowCount();
		}
		DynamicObjectCollection rows = getEntryRows(entryKey, -1);
		return rows == null ? 0 : rows.size();
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		Integer row = currentRows.get(entryKey);
		return row == null ? 0 : row;
	}

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
		currentRows.put(entryKey, rowIndex);
	}

	@Override
	public EntryInfo getEntryPageInfo(String entryKey) {
		if (!isEntry(getProperty(entryKey))) {
			return null;
		}
		EntryInfo batch = getLoadedBatch(entryKey);
		return batch != null ? batch : new EntryInfo(getEntryRowCount(entryKey), 0, entryPageSize);
	}

	@Override
	public int getEntryPageSize() {
		return entryPageSize;
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		return batchCreateNewEntryRow(entryKey, 1)[0];
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
		return insertRows(entryKey, batchStart(entryKey) + requireEntryRows(entryKey).size(), rowCount);
	}

	@Override
	public int[] appendEntryRow(String entryKey, int rowIndex, int count) {
		int start = batchStart(entryKey);
		int end = start + requireEntryRows(entryKey).size();
		return insertRows(entryKey, rowIndex < start || rowIndex > end ? end : rowIndex, count);
	}

	/** 在绝对行号 at 处插入 count 个新行，返回新行的行号 */
	private int[] insertRows(String entryKey, int at, int count) {
		DynamicObjectCollection rows = requireEntryRows(entryKey);
		ICollectionProperty prop = (ICollectionProperty) getProperty(entryKey);
		int local = at - batchStart(entryKey);
		int[] indexes = new int[Math.max(count, 0)];
		RowDataEntity[] added = new RowDataEntity[indexes.length];
		for (int i = 0; i < indexes.length; i++) {
			DynamicObject row = (DynamicObject) prop.getItemType().createInstance();
			rows.add(local + i, row);
			indexes[i] = at + i;
			added[i] = new RowDataEntity(at + i, row);
		}
		if (indexes.length == 0) {
			return indexes;
		}
		renumber(entryKey, rows);
		EntryInfo batch = getLoadedBatch(entryKey);
		if (batch != null && batch.getRowCount() != null) {
			batch.setRowCount(batch.getRowCount() + indexes.length);
		}
		Integer current = currentRows.get(entryKey);
		if (current != null && current >= at && getEntryRowCount(entryKey) > indexes.length) {
			currentRows.put(entryKey, current + indexes.length);
		}
		changes.add(new Object[] { rows.getParent(), entryKey + ": +" + indexes.length });
		AfterAddRowEventArgs args = new AfterAddRowEventArgs((IDataEntityProperty) prop, added);
		for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
			listener.afterAddRow(args);
		}
		return indexes;
	}

	@Override
	public void deleteEntryRows(String entryKey, int[] rowIndexs) {
		DynamicObjectCollection rows = requireEntryRows(entryKey);
		int offset = batchStart(entryKey);
		int[] sorted = Arrays.stream(rowIndexs).filter(r -> r >= offset && r < offset + rows.size()).distinct().sorted()
				.toArray();
		if (sorted.length == 0) {
			return;
		}
		IDataEntityProperty prop = getProperty(entryKey);
		BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop, sorted);
		for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
			listener.beforeDeleteRow(before);
		}
		for (int i = sorted.length - 1; i >= 0; i--) {
			rows.remove(sorted[i] - offset);
		}
		renumber(entryKey, rows);
		EntryInfo batch = getLoadedBatch(entryKey);
		if (batch != null && batch.getRowCount() != null) {
			batch.setRowCount(batch.getRowCount() - sorted.length);
		}
		Integer current = currentRows.get(entryKey);
		if (current != null) {
			int shift = 0;
			for (int r : sorted) {
				if (r < current) {
					shift++;
				}
			}
			currentRows.put(entryKey, Math.min(current - shift, getEntryRowCount(entryKey) - 1));
		}
		changes.add(new Object[] { rows.getParent(), entryKey + ": -" + sorted.length });
		AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(prop, sorted);
		for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
			listener.afterDeleteRow(after);
		}
	}

	@Override
	public boolean togetherMoveEntryRow(String entryKey, int[] rowIndexs, int toIndex) {
		DynamicObjectCollection rows = requireEntryRows(entryKey);
		int offset = batchStart(entryKey);
		int[] sorted = Arrays.stream(rowIndexs).map(r -> r - offset).distinct().sorted().toArray();
		int to = toIndex < 0 ? -1 : toIndex - offset;
		if (sorted.length == 0 || sorted[0] < 0 || sorted[sorted.length - 1] >= rows.size() || to < -1
				|| to >= rows.size()) {
			return false;
		}
		List<DynamicObject> moved = new ArrayList<>(sorted.length);
		int target = to;
		for (int i = sorted.length - 1; i >= 0; i--) {
			moved.add(0, rows.remove(sorted[i]));
			if (sorted[i] <= to) {
				target--;
			}
		}
		rows.addAll(target + 1, moved);
		renumber(entryKey, rows);
		changes.add(new Object[] { rows.getParent(), entryKey + ": " + Arrays.toString(rowIndexs) + " -> " + toIndex });
		return true;
	}

	/** 分录行的 seq 为绝对行号 + 1 */
	private void renumber(String entryKey, DynamicObjectCollection rows) {
		int offset = batchStart(entryKey);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).containsProperty(SEQ)) {
				rows.get(i).set(SEQ, offset + i + 1);
			}
		}
	}

	// ---------------------------------------------------------------- filter and sort

	@Override
	public void filterEntry(String entryKey, EntryQueryParam queryParam) {
		if (queryParam == null || !queryParam.needFilterAndSort()) {
			queryParams.remove(entryKey);
		} else {
			queryParams.put(entryKey, copy(queryParam));
		}
	}

	@Override
	public EntryQueryParam getEntryQueryParam(String entryKey) {
		if (!isEntry(getProperty(entryKey))) {
			return null;
		}
		EntryQueryParam param = queryParams.get(entryKey);
		return param == null ? new EntryQueryParam() : copy(param);
	}

	private static EntryQueryParam copy(EntryQueryParam param) {
		EntryQueryParam copy = new EntryQueryParam();
		copy.setFilterItems(param.getFilterItems());
		copy.setSortItems(param.getSortItems());
		copy.setDefaultFilterRows(param.getDefaultFilterRows());
		return copy;
	}

	@Override
	public boolean isFilterAndSortModel(String entryKey) {
		return queryParams.containsKey(entryKey);
	}

	@Override
	public int getFilterEntryRowCount(String entryKey) {
		return isFilterAndSortModel(entryKey) ? filteredRowKeys(entryKey).size() : getEntryRowCount(entryKey);
	}

	@Override
	public DynamicObject[] getFilterEntryRows(String entryKey, int startIndex, int endIndex) {
		if (!isFilterAndSortModel(entryKey)) {
			return getEntryEntity(entryKey, startIndex, endIndex);
		}
		List<Integer> keys = getFilterEntryRowKeys(entryKey, startIndex, endIndex);
		DynamicObject[] result = new DynamicObject[keys.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = getEntryRowEntity(entryKey, keys.get(i));
		}
		return result;
	}

	@Override
	public List<Integer> getFilterEntryRowKeys(String entryKey, int startIndex, int endIndex) {
		List<Integer> keys = new ArrayList<>();
		if (!isFilterAndSortModel(entryKey)) {
			for (int i = Math.max(0, startIndex); i < Math.min(endIndex, getEntryRowCount(entryKey)); i++) {
				keys.add(i);
			}
			return keys;
		}
		List<Integer> all = filteredRowKeys(entryKey);
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, all.size()); i++) {
			keys.add(all.get(i));
		}
		return keys;
	}

	/** 满足过滤条件的行（在内存中的行里）按排序项排好的绝对行号 */
	private List<Integer> filteredRowKeys(String entryKey) {
		DynamicObjectCollection rows = getEntryRows(entryKey, -1);
		List<Integer> keys = new ArrayList<>();
		if (rows == null) {
			return keys;
		}
		for (int i = 0; i < rows.size(); i++) {
			keys.add(i);
		}
		StubDataModelEntryFilter.apply(rows, keys, queryParams.get(entryKey));
		int offset = batchStart(entryKey);
		keys.replaceAll(k -> k + offset);
		return keys;
	}

	// ---------------------------------------------------------------- state

	@Override
	public Object getContextVariable(String key) {
		return contextVariables.get(key);
	}

	@Override
	public void putContextVariable(String key, Object value) {
		contextVariables.put(key, value);
	}

	@Override
	public void removeContextVariable(String key) {
		contextVariables.remove(key);
	}

	@Override
	public void beginInit() {
		initLevel++;
	}

	@Override
	public void endInit() {
		if (initLevel > 0) {
			initLevel--;
		}
	}

	@Override
	public boolean isInitialized() {
		return initLevel == 0;
	}

	@Override
	public boolean getDataChanged() {
		return !getChangeDesc().isEmpty();
	}

	@Override
	public String getChangeDesc() {
		StringBuilder sb = new StringBuilder();
		for (Object[] change : changes) {
			if (isLive(change[0])) {
				if (sb.length() > 0) {
					sb.append("\r\n");
				}
				sb.append(change[1]);
			}
		}
		return sb.toString();
	}

	/** 数据行仍在本模型的数据包中 */
	private boolean isLive(Object row) {
		if (row == dataEntity) {
			return true;
		}
		if (!(row instanceof DynamicObject) || !(((DynamicObject) row).getParent() instanceof DynamicObject)) {
			return false;
		}
		DynamicObject parent = (DynamicObject) ((DynamicObject) row).getParent();
		for (ICollectionProperty p : parent.getDataEntityType().getProperties().getCollectionProperties(false)) {
			for (DynamicObject r : parent.getDynamicObjectCollection(p.getName())) {
				if (r == row) {
					return isLive(parent);
				}
			}
		}
		return false;
	}

	@Override
	public boolean useTableCache() {
		return useTableCache;
	}

	/** 数据包的行已重新取数（如子分录换批）：收回越界的当前行；被换掉的行上的变更随之不再算数 */
	@Override
	public void updateCache() {
		clampCurrentRows();
	}

	@Override
	public void updateEntryCache(DynamicObjectCollection entryEntity) {
		clampCurrentRows();
	}

	private void clampCurrentRows() {
		for (Map.Entry<String, Integer> e : currentRows.entrySet()) {
			int size = getEntryRowCount(e.getKey());
			if (e.getValue() >= size) {
				e.setValue(size - 1);
			}
		}
	}

	@Override
	public void setCurrUserSetting(long userId, String settingKey, String setting) {
		UserConfigQuery.saveUserConfig(userId, settingKey, setting);
	}
}
