/*
 * Base control for a single bound field. getProperty resolves the property from getFieldKey in the
 * model, which is either the explicit one or the view's. Reading (getBindingValue, then bindData)
 * and writing (postBack) both depend on that property and return nothing or do nothing when it is
 * null. Header lock state is kept as a set of reason tags and resent whole on each change. The
 * desensitization helpers ask the privacy center whether the property needs masking, then mask
 * values or report the state to the client.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * 字段编辑控件：把一个实体属性绑定到界面，显示它的值并把客户端的修改写回数据模型。
 * 属性由 {@link #getFieldKey()} 在当前数据模型中解析，子类可改写字段标识（如基础资料属性控件）。
 */
@KSObject
public class FieldEdit extends Control {
	/**
	 * Scene name passed to the privacy center lookup.
	 */
	private static final String DESENSITIZE_SCENE = "FORM";
	/**
	 * Lock value sent while any reason is active; 0 is sent when no reason remains.
	 */
	private static final int LOCK_ALL = 0x3F;

	private String fieldKey;
	private String entryKey;
	private String entryControlKey;
	private LocaleString displayName;
	private boolean flatField;
	/**
	 * Explicit model; when it is null, getModel falls back to the view's model.
	 */
	private IDataModel model;
	/** 界面锁定原因（如 ENTRY_SUM），全部解除后才可编辑 */
	private final List<String> lockTags = new ArrayList<>();

	/** 绑定的属性标识，未配置时与控件标识相同 */
	@KSMethod
	public String getFieldKey() {
		return StringUtils.isBlank(this.fieldKey) ? getKey() : this.fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	/** 所在单据体的标识，表头字段为空 */
	@KSMethod
	public String getEntryKey() {
		return this.entryKey;
	}

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}

	/** 所在单据体表格控件的标识 */
	public String getEntryControlKey() {
		return this.entryControlKey;
	}

	public void setEntryControlKey(String entryControlKey) {
		this.entryControlKey = entryControlKey;
	}

	@SimplePropertyAttribute
	@KSMethod
	public LocaleString getDisplayName() {
		return this.displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	/** 平铺字段：在单据体中不单独成列 */
	@SimplePropertyAttribute
	public boolean isFlatField() {
		return this.flatField;
	}

	public void setFlatField(boolean flatField) {
		this.flatField = flatField;
	}

	/** 单独设置的数据模型优先，否则取界面的数据模型 */
	@KSMethod
	public IDataModel getModel() {
		if (this.model != null) {
			return this.model;
		}
		// Null when neither a model nor a view is set, which makes getProperty return null.
		return this.view == null ? null : this.view.getModel();
	}

	public void setModel(IDataModel model) {
		this.model = model;
	}

	public IDataModel getDataModel() {
		return getModel();
	}

	/** 按字段标识在当前数据模型中解析的属性 */
	@KSMethod
	public IDataEntityProperty getProperty() {
		IDataModel dataModel = getModel();
		String key = getFieldKey();
		// A missing model or a blank key gives null without asking the model.
		if (dataModel == null || StringUtils.isBlank(key)) {
			return null;
		}
		return dataModel.getProperty(key);
	}

	/**
	 * 取数据包中本字段的值；数据包不含本属性时返回 null。多语言文本取当前语言的文本。
	 */
	public Object getBindingValue(BindingContext bctx) {
		IDataEntityProperty prop = getProperty();
		// Returns null when the context's entity is not a DynamicObject or lacks this property,
		// rather than reading a property it does not hold.
		if (prop == null || !holdsProperty(bctx, prop)) {
			return null;
		}
		Object value = prop.getValue(bctx.getDataEntity());
		if (value instanceof LocaleString || value instanceof OrmLocaleValue) {
			return value.toString();
		}
		return value;
	}

	/** 表头字段把值发给客户端；单据体字段由表格统一发送 */
	public void bindData(BindingContext bctx) {
		// Also sends nothing when there is no client proxy.
		if (StringUtils.isNotBlank(getEntryKey()) || this.clientViewProxy == null) {
			return;
		}
		// The value goes to the client under the field property "v".
		this.clientViewProxy.setFieldProperty(getKey(), "v", getBindingValue(bctx));
	}

	/** 客户端修改了字段值：写回数据模型 */
	public void postBack(Object value, int rowIndex, int parentRowIndex) {
		IDataEntityProperty prop = getProperty();
		// With no bound property, the posted value is dropped.
		if (prop == null) {
			return;
		}
		// Header and entry fields both use the four-argument setValue with the indexes given.
		getModel().setValue(prop.getName(), value, rowIndex, parentRowIndex);
	}

	/**
	 * 按锁定原因锁定或解锁表头字段：同一字段可有多个原因，全部解除后才可编辑。
	 * 单据体行（rowIndex &gt;= 0）的锁定由表格的行数据控制，这里不处理。
	 */
	public void setEnable(String tag, Boolean enable, int rowIndex) {
		if (rowIndex >= 0) {
			return;
		}
		// A null tag is stored as "", so null and "" name the same reason.
		String reason = tag == null ? "" : tag;
		// Only Boolean.FALSE locks, and true or null unlock. A reason is stored once, so one
		// unlock releases it: lock A, lock B, unlock A still sends the lock value, and unlock B
		// then sends 0.
		if (Boolean.FALSE.equals(enable)) {
			if (!this.lockTags.contains(reason)) {
				this.lockTags.add(reason);
			}
		} else {
			this.lockTags.remove(reason);
		}
		if (this.clientViewProxy != null) {
			// Sends the full state on every call.
			this.clientViewProxy.setFieldProperty(getKey(), "l", this.lockTags.isEmpty() ? 0 : LOCK_ALL);
		}
	}

	/** 脱敏规则所针对的属性，默认是绑定的属性 */
	protected IDataEntityProperty getDesensitizeProperty() {
		return getProperty();
	}

	/** 单据体中脱敏规则所针对的属性 */
	public IDataEntityProperty getDesenPropByEntry() {
		return getDesensitizeProperty();
	}

	/** 隐私中心为该属性配置了界面脱敏策略 */
	public boolean isDesensitizeField() {
		IDataEntityProperty prop = getDesensitizeProperty();
		IDataModel dataModel = getModel();
		if (prop == null || dataModel == null) {
			return false;
		}
		Object dataEntity = dataModel.getDataEntity();
		// Passes the data entity only when it is a DynamicObject, otherwise null.
		return PrivacyCenterUtils.getDesensitizeStrategy(prop, DESENSITIZE_SCENE,
				dataEntity instanceof DynamicObject ? (DynamicObject) dataEntity : null) != null;
	}

	/**
	 * 数据包中的值需要脱敏：空值无需脱敏；数据包不含本属性（如以表头数据包判断单据体字段）时按整列判断。
	 */
	public boolean isDesensitized(BindingContext bctx) {
		if (!isDesensitizeField()) {
			return false;
		}
		IDataEntityProperty prop = getProperty();
		if (prop != null && holdsProperty(bctx, prop)) {
			return StringUtils.isNotBlank(prop.getValue(bctx.getDataEntity()));
		}
		// Reached when the property is missing or not held by the entity, so the whole column
		// counts as masked.
		return true;
	}

	/** 掩码显示：保留首尾字符，其余替换为 *；列表逐项处理 */
	public Object getDesensitizeValue(Object value) {
		if (value == null) {
			return null;
		}
		// Lists are masked item by item into a new list, recursively.
		if (value instanceof List) {
			List<Object> masked = new ArrayList<>();
			for (Object item : (List<?>) value) {
				masked.add(getDesensitizeValue(item));
			}
			return masked;
		}
		String text = value.toString();
		int len = text.length();
		if (len == 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(len);
		// Strings of length 2 or less become all '*'; for example "a" gives "*", "ab" gives "**",
		// "abc" gives "a*c" and "hello" gives "h***o".
		sb.append(len <= 2 ? '*' : text.charAt(0));
		for (int i = 1; i < len - 1; i++) {
			sb.append('*');
		}
		if (len >= 2) {
			sb.append(len == 2 ? '*' : text.charAt(len - 1));
		}
		return sb.toString();
	}

	/**
	 * 告知客户端表头字段的脱敏状态（是否已脱敏、可否点击查看明文）；单据体单元格的状态随行数据发送。
	 */
	public void setDesensitizedState(BindingContext bctx, boolean isDesensitized, boolean canShowDetail) {
		if (StringUtils.isNotBlank(getEntryKey()) || this.clientViewProxy == null) {
			return;
		}
		// Sent as one map under the field property "desensitized".
		Map<String, Object> state = new HashMap<>(2);
		state.put("isDesensitized", isDesensitized);
		state.put("canShowDetail", canShowDetail);
		this.clientViewProxy.setFieldProperty(getKey(), "desensitized", state);
	}

	private static boolean holdsProperty(BindingContext bctx, IDataEntityProperty prop) {
		// A null context, or an entity that is not a DynamicObject, counts as not holding the
		// property.
		if (bctx == null || !(bctx.getDataEntity() instanceof DynamicObject)) {
			return false;
		}
		DynamicObject dataEntity = (DynamicObject) bctx.getDataEntity();
		// Looks up the name in the entity's own type, so an entry property is not found in a
		// header data entity.
		return dataEntity.getDataEntityType().getProperties().containsKey(prop.getName());
	}
}
