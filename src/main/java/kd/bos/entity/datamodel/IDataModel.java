/*
 * Declares what a form's data model offers: reading and writing field values on the header and on
 * entry or sub-entry rows picked by row index, loading reference data by key or by number, keeping
 * entry rows (create, insert, delete, move, filter, page), holding context variables, and
 * registering change listeners. Value changes and row additions and deletions are reported to the
 * listeners added through addDataModelChangeListener. The rowIndex and parentRowIndex arguments of
 * the value methods are tied to the current-row methods. beginInit and endInit bracket a phase in
 * which changes are reported as init changes, so each beginInit is meant to be closed by endInit.
 */
package kd.bos.entity.datamodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.orm.query.QFilter;

/**
 * 表单数据模型：一个主实体数据包（含分录、子分录）的取值、赋值与分录行维护，
 * 值改变与增删行时通知 {@link IDataModelChangeListener}。
 * 分录字段的行号为 -1 时取分录的当前行；子分录字段的父行号为 -1 时取父分录的当前行。
 */
public interface IDataModel {

	MainEntityType getDataEntityType();

	DynamicObject getDataEntity();

	/** @param includeEntry 是否需要全部分录行（分批加载的大分录） */
	DynamicObject getDataEntity(boolean includeEntry);

	/** 按名称取属性（单据头、分录、子分录字段或分录本身），没有则返回 null */
	IDataEntityProperty getProperty(String name);

	Object getValue(String name);

	Object getValue(String name, int rowIndex);

	void setValue(String name, Object value);

	void setValue(String name, Object value, int rowIndex);

	/**
	 * parentRowIndex picks the parent entry row of a sub-entry field, while rowIndex picks the row
	 * inside that parent's sub-entry.
	 */
	void setValue(String name, Object value, int rowIndex, int parentRowIndex);

	/** 按主键给基础资料（多选基础资料可传主键数组、集合）字段赋值 */
	void setItemValueByID(String name, Object pkValue, int rowIndex);

	/** 按编码给基础资料字段赋值，多选基础资料的多个编码以 ";" 分隔；查不到的编码清空字段 */
	void setItemValueByNumber(String name, String number, int rowIndex, List<QFilter> filters);

	/**
	 * The two overloads differ only in how rows are chosen: by an array of primary key values or
	 * by query filters.
	 */
	Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] pkValues);

	Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, List<QFilter> filters);

	/** 基于给定资料数据包的数据模型，用于编辑其属性 */
	IDataModel getBasePropEditDataModel(MainEntityType entityType, DynamicObject dataEntity);

	/** 按 yzj 组织标识取组织，结果含 id、number、name；没有时为空 Map */
	Map<String, Object> getOrgbyYzjorgId(String yzjOrgId);

	<T> T getService(Class<T> serviceClass);

	DynamicObjectCollection getEntryEntity(String entryKey);

	DynamicObject[] getEntryEntity(String entryKey, int startIndex, int endIndex);

	DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

	int getEntryRowCount(String entryKey);

	/**
	 * The row set here is the one that a rowIndex or parentRowIndex of -1 resolves to in the value
	 * and entry-row methods.
	 */
	int getEntryCurrentRowIndex(String entryKey);

	void setEntryCurrentRowIndex(String entryKey, int rowIndex);

	EntryInfo getEntryPageInfo(String entryKey);

	/** 大分录每批加载的行数 */
	int getEntryPageSize();

	int createNewEntryRow(String entryKey);

	int[] batchCreateNewEntryRow(String entryKey, int rowCount);

	/** 在 rowIndex 处（其上方）插入 count 行，返回新行号 */
	int[] appendEntryRow(String entryKey, int rowIndex, int count);

	/**
	 * rowIndexs may list several rows at once, and listeners get them in the delete events.
	 */
	void deleteEntryRows(String entryKey, int[] rowIndexs);

	/** 把 rowIndexs 的行一起移到 toIndex 行之后（-1 为最前），成功返回 true */
	boolean togetherMoveEntryRow(String entryKey, int[] rowIndexs, int toIndex);

	/** 按参数过滤、排序分录；参数无条件时取消过滤 */
	void filterEntry(String entryKey, EntryQueryParam queryParam);

	/** 当前过滤参数的副本，分录不存在时为 null */
	EntryQueryParam getEntryQueryParam(String entryKey);

	/**
	 * When true, the filtered counterparts below read the view built by filterEntry rather than
	 * every row of the entry.
	 */
	boolean isFilterAndSortModel(String entryKey);

	int getFilterEntryRowCount(String entryKey);

	/**
	 * Filtered counterpart of getEntryEntity; use getFilterEntryRowKeys to map these positions
	 * back to entry row indexes before calling row-index methods.
	 */
	DynamicObject[] getFilterEntryRows(String entryKey, int startIndex, int endIndex);

	/** 过滤后 [startIndex, endIndex) 的行在分录中的行号 */
	List<Integer> getFilterEntryRowKeys(String entryKey, int startIndex, int endIndex);

	/**
	 * Context variables are a key-value store kept beside the data entity, read, put and removed
	 * by key.
	 */
	Object getContextVariable(String key);

	void putContextVariable(String key, Object value);

	void removeContextVariable(String key);

	/** 开始初始化：到 endInit 为止，值改变通知 initPropertyChanged 而不是 propertyChanged */
	void beginInit();

	/**
	 * Closes the phase opened by beginInit, after which value changes are reported through
	 * propertyChanged again.
	 */
	void endInit();

	boolean isInitialized();

	boolean getDataChanged();

	String getChangeDesc();

	/** 分录是否整表缓存（翻页不需分批拉取） */
	boolean useTableCache();

	void updateCache();

	void updateEntryCache(DynamicObjectCollection entryEntity);

	void setCurrUserSetting(long userId, String settingKey, String setting);

	/**
	 * Listeners receive the callbacks of IDataModelChangeListener for value changes and row adds
	 * and deletes.
	 */
	void addDataModelChangeListener(IDataModelChangeListener listener);
}
