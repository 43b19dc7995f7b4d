/*
 * Field control for base data references, with three ways to set a value: the F7 list (click and
 * then closedCallBack), a typed number (setItemByNumber) and a key sent by the client
 * (setItemByIdFromClient). All three routes go through setItemValue or fireBeforeSetValue and then
 * writeValue, so set value listeners can cancel any write. The list parameter is built by
 * createShowListForm and addFilter, and beforeF7Select listeners may change or replace it.
 * getBindingValue turns the model value into the three-item client array.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.LongProp;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeBasedataSetValueEvent;
import kd.bos.form.field.events.BeforeBasedataSetValueListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * 基础资料字段：点击打开 F7 选择列表，选中的数据写回字段；也可按编码或主键直接赋值。
 * 客户端收到的值是 [主键, 名称, 编码]。
 */
@KSObject
public class BasedataEdit extends FieldEdit implements ICloseCallBack {
	/**
	 * Trace span type, used to time each listener's beforeF7Select call.
	 */
	private static final String SPAN_TYPE_PLUGIN = "plugin";
	/**
	 * Resource group used when loading the not-found tip text.
	 */
	private static final String BOS_FORM_METADATA = "bos-form-metadata";

	/** F7 打开前的监听，未注册时为 null */
	protected List<BeforeF7SelectListener> beforeF7SelectListeners;
	/**
	 * Created on first registration; when it is null, fireBeforeSetValue returns an event that is
	 * not cancelled.
	 */
	private List<BeforeBasedataSetValueListener> beforeBasedataSetValueListeners;
	/**
	 * True by default.
	 */
	private boolean showUsed = true;

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		if (this.beforeF7SelectListeners == null) {
			this.beforeF7SelectListeners = new ArrayList<>();
		}
		this.beforeF7SelectListeners.add(listener);
	}

	public void addBeforeBasedataSetValueListener(BeforeBasedataSetValueListener listener) {
		if (this.beforeBasedataSetValueListeners == null) {
			this.beforeBasedataSetValueListeners = new ArrayList<>();
		}
		this.beforeBasedataSetValueListeners.add(listener);
	}

	/** 是否只显示可用的数据 */
	public boolean isShowUsed() {
		return this.showUsed;
	}

	public void setShowUsed(boolean showUsed) {
		this.showUsed = showUsed;
	}

	/**
	 * 打开 F7 选择列表：列表参数由 {@link #createShowListForm(BasedataProp)} 构造，再补上
	 * {@link #getOtherFilters()} 的条件；监听可修改、替换参数或取消打开。选择结果回到本控件的 closedCallBack。
	 */
	@KSMethod
	public void click() {
		IDataEntityProperty property = getProperty();
		// Only base data properties can open a selection list; any other binding does nothing.
		if (!(property instanceof BasedataProp)) {
			return;
		}
		ListShowParameter para = createShowListForm((BasedataProp) property);
		addFilter(para);
		CloseCallBack closeCallBack = new CloseCallBack();
		closeCallBack.setControlKey(getKey());
		para.setCloseCallBack(closeCallBack);

		// Defaults to the list parameter that was built here; it is replaced only when a listener
		// leaves a non-null parameter.
		FormShowParameter showParameter = para;
		if (this.beforeF7SelectListeners != null) {
			// All listeners share one event, so each one sees changes from earlier ones, and
			// cancel is checked only after all of them have run.
			BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, getCurrentRow(), getCurrentValue());
			evt.setFormShowParameter(para);
			for (BeforeF7SelectListener listener : this.beforeF7SelectListeners) {
				// Each listener runs in its own trace span named after its class;
				// try-with-resources closes the span even if the listener throws.
				try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_PLUGIN, listener.getClass().getName() + ".beforeF7Select")) {
					listener.beforeF7Select(evt);
				}
			}
			if (evt.isCancel()) {
				return;
			}
			// A listener that sets the parameter to null leaves the built list parameter in use.
			if (evt.getFormShowParameter() != null) {
				showParameter = evt.getFormShowParameter();
			}
		}
		getView().showForm(showParameter);
	}

	/**
	 * F7 列表参数：列表取基础资料的布局（未配置时取基础资料本身）和属性的 F7 样式，单据体字段可多选以追加行，预选当前值。
	 */
	protected ListShowParameter createShowListForm(BasedataProp prop) {
		String formId = StringUtils.isNotBlank(prop.getLayoutId()) ? prop.getLayoutId() : prop.getBaseEntityId();
		ListShowParameter para = CoreShowFormHelper.createShowListForm(formId, isEntryProperty(getProperty()), prop.getF7Style());
		addFilter(para);
		// Preselects the current keys; the array is empty when the field has no value.
		para.setSelectedRows(getPkIds());
		return para;
	}

	/** 打开当前基础资料的维护界面；没有值时以新增状态打开 */
	protected BaseShowParameter createShowForm(IBasedataField prop) {
		BaseShowParameter para = new BaseShowParameter();
		if (prop instanceof BasedataProp) {
			// The form id stays unset when prop is not a BasedataProp.
			para.setFormId(((BasedataProp) prop).getBaseEntityId());
		}
		Object[] pkIds = getPkIds();
		// Only the first key is opened, even when the field holds several values.
		if (pkIds.length > 0) {
			para.setPkId(pkIds[0]);
			para.setStatus(OperationStatus.EDIT);
		} else {
			para.setStatus(OperationStatus.ADDNEW);
		}
		para.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack();
		closeCallBack.setControlKey(getKey());
		para.setCloseCallBack(closeCallBack);
		return para;
	}

	/** 选择列表的附加过滤条件；每次返回新的可变列表，子类在其上追加 */
	protected List<QFilter> getOtherFilters() {
		return new ArrayList<>();
	}

	/** 把 {@link #getOtherFilters()} 中尚未包含的非空条件加入列表参数 */
	protected void addFilter(ListShowParameter para) {
		ListFilterParameter filterParameter = para.getListFilterParameter();
		// Creates and attaches a filter parameter when there is none, so callers can then read
		// getListFilterParameter without a null check.
		if (filterParameter == null) {
			filterParameter = new ListFilterParameter();
			para.setListFilterParameter(filterParameter);
		}
		List<QFilter> qFilters = filterParameter.getQFilters();
		for (QFilter filter : getOtherFilters()) {
			// Skips null filters and any filter that the list already contains by equals.
			if (filter != null && !qFilters.contains(filter)) {
				qFilters.add(filter);
			}
		}
	}

	/** 不打开界面、只取过滤条件时使用的列表参数（如按编码赋值），过滤参数非空且可追加 */
	protected ListShowParameter createAndSetListShowParameter(String actionId) {
		IDataEntityProperty property = getProperty();
		// Returns null for properties that are not base data, so callers must check the property
		// first, as setItemByNumber does.
		if (!(property instanceof BasedataProp)) {
			return null;
		}
		ListShowParameter para = createShowListForm((BasedataProp) property);
		addFilter(para);
		CloseCallBack closeCallBack = new CloseCallBack();
		closeCallBack.setControlKey(getKey());
		// The action id tags the callback, e.g. "setItemByNumber".
		closeCallBack.setActionId(actionId);
		para.setCloseCallBack(closeCallBack);
		return para;
	}

	/**
	 * 客户端录入编码：在选择列表的过滤范围内按编码查找，找到则赋值，空编码清空字段，找不到给出提示。
	 */
	@KSMethod
	public void setItemByNumber(String number, int rowKey) {
		IDataEntityProperty property = getProperty();
		if (!(property instanceof BasedataProp)) {
			return;
		}
		// A blank number clears the field through setItemValue, so set value listeners still run.
		if (StringUtils.isBlank(number)) {
			setItemValue(null, rowKey);
			return;
		}
		BasedataProp prop = (BasedataProp) property;
		// Not null here, because the property check above already passed.
		ListShowParameter para = createAndSetListShowParameter("setItemByNumber");
		// Copies the filters so the number condition is not added to the parameter's own list.
		List<QFilter> qFilters = new ArrayList<>(para.getListFilterParameter().getQFilters());
		qFilters.add(new QFilter(prop.getNumberProp(), "=", number));
		// Searches only within the list's filter range, so a record outside that range counts as
		// not found.
		Map<Object, DynamicObject> found = getModel().loadReferenceDataBatch(prop.getDynamicComplexPropertyType(), qFilters);
		if (found == null || found.isEmpty()) {
			getView().showTipNotification(String.format(ResManager.loadKDString("编码为“%s”的数据不存在。", "BasedataEdit_0", BOS_FORM_METADATA), number));
			return;
		}
		// If several records match, the map's first key is written, so the choice depends on the
		// map's iteration order.
		setItemValue(found.keySet().iterator().next(), rowKey);
	}

	/** 客户端选中了某条数据：args[0] 为主键（空值清空字段），args[1] 为行号（缺省取当前行） */
	@KSMethod
	public void setItemByIdFromClient(List<Object> args) {
		if (args == null || args.isEmpty()) {
			return;
		}
		// The row comes from args[1] only when it is a Number; for example ["1001", 3] writes row
		// 3, while ["1001"] writes the current row, which is -1 for a header field.
		int row = args.size() > 1 && args.get(1) instanceof Number ? ((Number) args.get(1)).intValue() : getCurrentRow();
		Object id = args.get(0);
		// Blank ids clear the field; other ids are converted by toPkValue.
		setItemValue(StringUtils.isBlank(id) ? null : toPkValue(id), row);
	}

	/**
	 * F7 列表关闭：选中的第一条写入当前行；单据体字段多选时，其余各条追加新行写入（监听可禁止追加）。
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Ignores return data that is not a ListSelectedRowCollection, including null.
		if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
			return;
		}
		ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
		int row = getCurrentRow();
		// The clear flag empties the current row's value and ignores any selected keys.
		if (rows.isClearFlag()) {
			setItemValue(null, row);
			return;
		}
		// LinkedHashSet keeps the selection order and drops duplicates after conversion; with a
		// long key, "5" and 5 both become 5L and count once.
		Set<Object> pkIds = new LinkedHashSet<>();
		for (Object pk : rows.getPrimaryKeyValues()) {
			if (pk != null) {
				pkIds.add(toPkValue(pk));
			}
		}
		IDataEntityProperty prop = getProperty();
		boolean first = true;
		for (Object pk : pkIds) {
			if (first) {
				first = false;
				// The first key goes through the listeners and then writeValue; a cancelled event
				// skips that write but can still allow the remaining keys to be appended.
				BeforeBasedataSetValueEvent evt = fireBeforeSetValue(pk, row);
				if (!evt.isCancel()) {
					writeValue(pk, row);
				}
				// Stops after the first key for header fields, or when a listener turns off
				// appending.
				if (!evt.isAppendEntryRow() || !isEntryProperty(prop)) {
					return;
				}
			} else {
				// Each further key gets a new entry row. For example, keys [1, 2, 3] on an entry
				// field write 1 to the current row and 2 and 3 to two new rows, and each of those
				// writes fires the listeners again.
				int newRow = getModel().createNewEntryRow(prop.getParent().getName());
				setItemValue(pk, newRow);
			}
		}
	}

	/** 当前值的主键；多选基础资料取每条引用数据的主键 */
	public Object[] getPkIds() {
		Object value = getCurrentValue();
		List<Object> pkIds = new ArrayList<>();
		// A null or other value gives an empty array.
		if (value instanceof DynamicObject) {
			pkIds.add(((DynamicObject) value).getPkValue());
		} else if (value instanceof DynamicObjectCollection) {
			for (DynamicObject item : (DynamicObjectCollection) value) {
				// For multi-select rows, the key comes from fbasedataid when that property holds a
				// DynamicObject; otherwise the row's own key is used.
				Object ref = item.getDataEntityType().getProperties().containsKey("fbasedataid") ? item.get("fbasedataid") : null;
				pkIds.add(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : item.getPkValue());
			}
		}
		return pkIds.toArray();
	}

	@Override
	public Object getBindingValue(BindingContext bctx) {
		return getBindingBasedataValue(super.getBindingValue(bctx));
	}

	/** 基础资料的客户端值：[主键, 名称, 编码]，无值为 null */
	public Object getBindingBasedataValue(Object value) {
		// Values that are not DynamicObject, including null, pass through unchanged.
		if (!(value instanceof DynamicObject)) {
			return value;
		}
		DynamicObject obj = (DynamicObject) value;
		BasedataEntityType type = getBasedataType(obj);
		List<Object> result = new ArrayList<>(3);
		// A null key becomes ""; the name and number become "" when the type or property is
		// unknown. For example, key 1001 gives ["1001", name, number].
		result.add(obj.getPkValue() == null ? "" : obj.getPkValue().toString());
		result.add(getText(obj, type == null ? null : type.getNameProperty()));
		result.add(getText(obj, type == null ? null : type.getNumberProperty()));
		return result;
	}

	/** 引用的基础资料标识 */
	public String getBaseEntityId() {
		IDataEntityProperty prop = getProperty();
		return prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : null;
	}

	/** 属性位于单据体（或子单据体）中 */
	protected boolean isEntryProperty(IDataEntityProperty prop) {
		return prop != null && prop.getParent() instanceof EntryType;
	}

	private BasedataEntityType getBasedataType(DynamicObject obj) {
		// Tries the value's own type first, then the property's complex type, and returns null
		// when neither is a BasedataEntityType.
		DynamicObjectType type = obj.getDynamicObjectType();
		if (type instanceof BasedataEntityType) {
			return (BasedataEntityType) type;
		}
		IDataEntityProperty prop = getProperty();
		if (prop instanceof BasedataProp && ((BasedataProp) prop).getComplexType() instanceof BasedataEntityType) {
			return (BasedataEntityType) ((BasedataProp) prop).getComplexType();
		}
		return null;
	}

	private static String getText(DynamicObject obj, String propName) {
		// Blank or unknown property names return "" instead of calling get on a property that is
		// missing.
		if (StringUtils.isBlank(propName) || !obj.getDataEntityType().getProperties().containsKey(propName)) {
			return "";
		}
		Object v = obj.get(propName);
		return v == null ? "" : v.toString();
	}

	/** 单据体字段的当前行，表头字段为 -1 */
	private int getCurrentRow() {
		IDataEntityProperty prop = getProperty();
		if (!isEntryProperty(prop)) {
			return -1;
		}
		return getModel().getEntryCurrentRowIndex(prop.getParent().getName());
	}

	private Object getCurrentValue() {
		IDataEntityProperty prop = getProperty();
		if (prop == null) {
			return null;
		}
		if (isEntryProperty(prop)) {
			int row = getCurrentRow();
			// An entry field with no current row (a negative index) yields null.
			return row < 0 ? null : getModel().getValue(prop.getName(), row);
		}
		return getModel().getValue(prop.getName());
	}

	/** 客户端传来的主键转为基础资料主键的类型（长整型主键的字符串、整数转为 Long） */
	private Object toPkValue(Object id) {
		IDataEntityProperty prop = getProperty();
		// Long ids and properties that are not base data pass through unchanged.
		if (id instanceof Long || !(prop instanceof BasedataProp)) {
			return id;
		}
		Object type = ((BasedataProp) prop).getComplexType();
		if (type instanceof BasedataEntityType && ((BasedataEntityType) type).getPrimaryKey() instanceof LongProp) {
			// For example, " 42 " becomes 42L and Integer 7 becomes 7L; a non-numeric string makes
			// Long.valueOf throw NumberFormatException.
			return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : Long.valueOf(id.toString().trim());
		}
		return id;
	}

	private void setItemValue(Object pk, int row) {
		if (!fireBeforeSetValue(pk, row).isCancel()) {
			writeValue(pk, row);
		}
	}

	private BeforeBasedataSetValueEvent fireBeforeSetValue(Object pk, int row) {
		// Always returns an event, even when there are no listeners, so callers can call isCancel
		// directly.
		BeforeBasedataSetValueEvent evt = new BeforeBasedataSetValueEvent(this, pk, row);
		if (this.beforeBasedataSetValueListeners != null) {
			for (BeforeBasedataSetValueListener listener : this.beforeBasedataSetValueListeners) {
				listener.beforeBasedataSetValue(evt);
			}
		}
		return evt;
	}

	private void writeValue(Object pk, int row) {
		IDataEntityProperty prop = getProperty();
		// Header fields always write to row -1, whatever row was passed in.
		getModel().setItemValueByID(prop.getName(), pk, isEntryProperty(prop) ? row : -1);
	}
}
