/*
 * A form field editor that displays, and can edit, a property reached through a basedata reference
 * field. When binding a value, it either walks a dotted display path of up to three segments
 * through nested basedata to build a display value, or hands off to a sub-editor bound to a
 * separate edit model for the referenced object. On post-back it writes the edited value into the
 * referenced object and its edit model, then assigns the object back to the owning field. A lazily
 * resolved chain of metadata properties decides which property desensitizing uses, and amount or
 * quantity values push number formatting to the client before being shown.
 */
package kd.bos.form.field;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.BindingContext;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

@KSObject
@SdkPublic
public class BasedataPropEdit extends FieldEdit {
	private LocaleString displayName;
	private String refDisplayProp;
	private String refBasedataProp;
	private FieldEdit propEdit;

	/**
	 * Cached by getRefDisplayProperty on first success; while it is null, every call resolves it
	 * again through initRefProperty.
	 */
	private volatile IDataEntityProperty  refDisplayProperty = null;

	/**
	 * Set only as a side effect of initRefProperty: the property one level into a two- or
	 * three-segment path, and refProp2 below holds the third level.
	 */
	private IDataEntityProperty refProp1 = null;

	private IDataEntityProperty refProp2 = null;

	private static final String BOS_FORM_METADATA = "bos-form-metadata";

	@Override
	@SimplePropertyAttribute
	@KSMethod
	public LocaleString getDisplayName() {
		return this.displayName;
	}

	@Override
	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	@SimplePropertyAttribute
	@KSMethod
	public String getRefDisplayProp() {
		return this.refDisplayProp;
	}

	public void setRefDisplayProp(String refDisplayProp) {
		this.refDisplayProp = refDisplayProp;
	}

	@Override
	public void postBack(Object value, int rowIndex, int parentRowIndex) {
		IDataEntityProperty property = getProperty();
		if (property == null) {
			return;
		}
		DynamicObject baseObj = (DynamicObject) getModel().getValue(property.getName(), rowIndex);
		BasedataProp baseProp = (BasedataProp) property;
		if (baseProp.isDbIgnore()) {
			return;
		}
		// A missing reference becomes a new empty instance of the referenced type; unlike an
		// existing object, it does not get the value set on it directly here.
		if (baseObj == null) {
			baseObj = baseProp.getComplexType().createInstance();
		} else {
			baseObj.set(getRefDisplayProp(), value);
		}
		// The referenced type must be a MainEntityType or the cast throws; a null edit model is
		// reported as an error rather than skipped.
		IDataModel basePropEditDataModel = getModel().getBasePropEditDataModel((MainEntityType) baseProp.getComplexType(), baseObj);
		if (basePropEditDataModel == null) {
			throw new KDException(new ErrorCode("basedataPropEdit error", ResManager.loadKDString("当前基础资料数据模型为空",
					 "BasedataPropEdit_2",
					BOS_FORM_METADATA, new Object[0])), new Object[0]);
		}
		basePropEditDataModel.setValue(getRefDisplayProp(), value);
		// Assigning the object back to the field at the given row is how the owning model records
		// the change.
		getModel().setValue(baseProp.getName(), baseObj, rowIndex, parentRowIndex);
	}

	@KSMethod
	@ComplexPropertyAttribute
	public FieldEdit getPropEdit() {
		return this.propEdit;
	}

	public void setPropEdit(FieldEdit propEdit) {
		this.propEdit = propEdit;
	}

	@KSMethod
	@SimplePropertyAttribute
	public String getRefBasedataProp() {
		return this.refBasedataProp;
	}

	public void setRefBasedataProp(String refBasedataProp) {
		this.refBasedataProp = refBasedataProp;
	}

	@Override
	public Object getBindingValue(BindingContext bctx) {
		Object v = super.getBindingValue(bctx);
		if (v == null) {
			return null;
		}
		BasedataProp baseProp = (BasedataProp) getProperty();
		if (baseProp.isDbIgnore()) {
			return getDisplayValue(bctx, (DynamicObject) v);
		}
		FieldEdit subEdit = getPropEdit();
		subEdit.setView(getView());
		IDataModel basePropEditDataModel = getModel().getBasePropEditDataModel((MainEntityType) baseProp.getComplexType(), (DynamicObject) v);

		subEdit.setModel(basePropEditDataModel);
		BindingContext context = new BindingContext(v, 0);
		return subEdit.getBindingValue(context);
	}

	/**
	 * Returns the property's own name when displayProp resolves; otherwise falls back to the name
	 * property, or the number property if the type has no name property. For example, displayProp
	 * "xyz" with no name property and number property "code" gives "code". The text "number", in
	 * any case, forces the number property when one is set.
	 */
	private String getDisplayPropertyName(BasedataEntityType dt, String displayProp) {
		IDataEntityProperty prop = dt.findProperty(displayProp);
		if (prop != null) {
			return prop.getName();
		}
		String nameKey = dt.getNameProperty();
		String numberKey = dt.getNumberProperty();
		String key = (nameKey == null) ? numberKey : nameKey;
		if (("number".equalsIgnoreCase(displayProp)) && (StringUtils.isNotBlank(numberKey))) {
			key = numberKey;
		}
		return key;
	}

	/**
	 * The type comes from the object itself when it carries basedata metadata, otherwise from the
	 * field's complex type for the current data entity.
	 */
	private Object getDisplayValue(BindingContext bctx, DynamicObject basedataObj) {
		DynamicObjectType dataType = basedataObj.getDynamicObjectType();
		BasedataEntityType dt;
		if ((dataType instanceof BasedataEntityType)) {
			dt = (BasedataEntityType) dataType;
		} else {
			dt = (BasedataEntityType) ((BasedataProp) getProperty()).getComplexType(bctx.getDataEntity());
		}
		Object displayValue = null;
		IDataEntityProperty property = null;
		// With no path configured, the field's own display property is used, and a missing
		// property yields null.
		if (this.refDisplayProp == null) {

			BasedataProp baseProp = (BasedataProp) getProperty();
			String displayPropertyName = getDisplayPropertyName(dt, baseProp.getDisplayProp());
			property = dt.findProperty(displayPropertyName);
			displayValue = property != null ? getBasePropDisplayValue((IFieldHandle) property, basedataObj) : null;
		} else {
			// The path is split on dots, so "unit.name" gives two segments; the first is always
			// resolved against this basedata type.
			String[] refProp = this.refDisplayProp.split("\\.");
			String displayPropertyName = getDisplayPropertyName(dt, refProp[0]);
			property = dt.getProperty(displayPropertyName);
			if (property == null) {
				return displayValue;
			}
			if (refProp.length == 1) {
				displayValue = getBasePropDisplayValue((IFieldHandle) property, basedataObj);
			} else if (refProp.length == 2) {
				if ((property instanceof BasedataProp)) {
					DynamicObject refBasedataObj = (DynamicObject) basedataObj.get(property);
					BasedataEntityType refBasedataType = (BasedataEntityType) ((BasedataProp) property).getComplexType();
					displayPropertyName = getDisplayPropertyName(refBasedataType, refProp[1]);
					IDataEntityProperty refBaseDataProp = refBasedataType.getProperty(displayPropertyName);
					if ((refBaseDataProp != null) && (refBasedataObj != null))
						displayValue = getBasePropDisplayValue((IFieldHandle) refBaseDataProp, refBasedataObj);
				} else if ((property instanceof MulBasedataProp)) {
					// The referenced type is taken from the first row's fbasedataid object when it
					// has basedata metadata, and otherwise from the metadata cache by the field's
					// base entity id.
					DynamicObjectCollection refMulObj = (DynamicObjectCollection) basedataObj.get(property);
					BasedataEntityType refMulType = null;
					if ((!CollectionUtils.isEmpty(refMulObj))
							&& ((refMulObj.get(0).get("fbasedataid") instanceof DynamicObject))) {
						DynamicObject mulBaseData = (DynamicObject) refMulObj.get(0).get("fbasedataid");
						DynamicObjectType dynamicObjectType = mulBaseData.getDynamicObjectType();
						if ((dynamicObjectType instanceof BasedataEntityType)) {
							refMulType = (BasedataEntityType) dynamicObjectType;
						}
					}
					if (refMulType == null) {
						refMulType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(((MulBasedataProp) property).getBaseEntityId());
					}
					displayPropertyName = getDisplayPropertyName(refMulType, refProp[1]);
					IFieldHandle refBaseDataProp = (IFieldHandle) refMulType.getProperty(displayPropertyName);

					// Multi-select paths only allow the raw segment to equal the name or number
					// property; each row's value is then joined with ";", e.g. names A and B give
					// "A;B". Any other segment, or a null collection, throws.
					if ((refBaseDataProp != null) && (refMulObj != null)
							&& (refProp[1].equals(refMulType.getNameProperty()) || refProp[1].equals(refMulType.getNumberProperty()))) {
						displayValue = refMulObj.stream().map((item) -> {
							return item.get("fbasedataid");
						}).map(refBaseDataProp::getBasePropDisplayValue).map(String::valueOf).collect(Collectors.joining(";"));
					} else {
						throw new KDException(new ErrorCode("basedataprop error", ResManager.loadKDString("基础资料属性，当引用属性为多选基础资料字段时，只支持编码名称"
										, "BasedataPropEdit_0", BOS_FORM_METADATA,
								new Object[0])), new Object[0]);
					}
				}
			} else {
				// Paths longer than three segments throw; three segments are handled below.
				if (refProp.length != 3) {
					throw new KDException(new ErrorCode("basedataPropEdit erroe", ResManager.loadKDString("引用属性不超过一级",
							"BasedataPropEdit_1", BOS_FORM_METADATA,
							new Object[0])), new Object[0]);
				}
				if ((property instanceof BasedataProp)) {
					DynamicObject refObj1 = (DynamicObject) basedataObj.get(property);
					BasedataEntityType refType1 = (BasedataEntityType) ((BasedataProp) property).getComplexType();
					// The middle segment is looked up by its exact name, without the name/number
					// fallback; only the last segment gets it, and this level skips the format
					// push in getBasePropDisplayValue.
					IDataEntityProperty refProp2 = refType1.getProperty(refProp[1]);
					if (((refProp2 instanceof BasedataProp)) && (refObj1 != null)) {
						DynamicObject refObj2 = (DynamicObject) refObj1.get(refProp2);
						BasedataEntityType refType2 = (BasedataEntityType) ((BasedataProp) refProp2).getComplexType();
						displayPropertyName = getDisplayPropertyName(refType2, refProp[2]);
						IDataEntityProperty refProp3 = refType2.getProperty(displayPropertyName);
						if ((refProp3 != null) && (refObj2 != null))
							displayValue = ((IFieldHandle) refProp3).getBasePropDisplayValue(refObj2);
					}
				}
			}
		}
		// BigDecimal is rendered without exponent notation, so 1E+3 becomes "1000".
		if ((displayValue instanceof BigDecimal)) {
			displayValue = ((BigDecimal) displayValue).toPlainString();
		}
		return displayValue;
	}

	/**
	 * Format info is sent to the client only outside entry rows (no entry key), and only for
	 * quantity and amount properties.
	 */
	private Object getBasePropDisplayValue(IFieldHandle property, Object baseObj) {
		if (getEntryKey() == null && baseObj instanceof DynamicObject) {
			if (property instanceof QtyProp) {
				setUnitFmt((QtyProp) property, (DynamicObject) baseObj);
			} else if (property instanceof AmountProp) {
				setNumFmtInfo((DecimalProp) property, (DynamicObject) baseObj);
			}
		}
		return property.getBasePropDisplayValue(baseObj);
	}

	/**
	 * Not synchronized, so concurrent first calls may each run initRefProperty; the volatile field
	 * makes the stored result visible to all threads.
	 */
	IDataEntityProperty getRefDisplayProperty() {
		if (this.refDisplayProperty == null) {
			this.refDisplayProperty =initRefProperty();
		}
		return this.refDisplayProperty;
	}

	IDataEntityProperty getRefProp1() {
		return this.refProp1;
	}

	IDataEntityProperty getRefProp2() {
		return this.refProp2;
	}

	/**
	 * Mirrors the path walk in getDisplayValue using metadata only, with no data. It returns the
	 * first-level property and records deeper levels in refProp1 and refProp2. It returns null
	 * when there is no field property, no model entity type, or the first segment does not
	 * resolve. Multi-select types always come from the metadata cache here, and paths longer than
	 * three segments return the first level without error.
	 */
	private IDataEntityProperty initRefProperty() {
		if (this.refDisplayProperty != null) {
			return this.refDisplayProperty;
		}
		if ((getProperty() != null) && (getModel().getDataEntityType() != null)) {
			BasedataEntityType dt = (BasedataEntityType) ((BasedataProp) getProperty()).getComplexType(getModel().getDataEntityType());
			if (dt == null) {
				return null;
			}
			IDataEntityProperty property = null;
			if (this.refDisplayProp == null) {

				BasedataProp baseProp = (BasedataProp) getProperty();
				String displayPropertyName = getDisplayPropertyName(dt, baseProp.getDisplayProp());
				property = dt.findProperty(displayPropertyName);
			} else {
				String[] refProp = this.refDisplayProp.split("\\.");
				String displayPropertyName = getDisplayPropertyName(dt, refProp[0]);
				property = dt.getProperty(displayPropertyName);
				if (property == null) {
					return null;
				}
				if (refProp.length == 1) {
					return property;
				}
				if (refProp.length == 2) {
					if ((property instanceof BasedataProp)) {
						BasedataEntityType refBasedataType = (BasedataEntityType) ((BasedataProp) property).getComplexType();
						displayPropertyName = getDisplayPropertyName(refBasedataType, refProp[1]);
						this.refProp1 = refBasedataType.getProperty(displayPropertyName);
					} else if ((property instanceof MulBasedataProp)) {
						BasedataEntityType refMulType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(((MulBasedataProp) property).getBaseEntityId());
						displayPropertyName = getDisplayPropertyName(refMulType, refProp[1]);
						this.refProp1 = refMulType.getProperty(displayPropertyName);
					}
				} else if (refProp.length == 3) {
					if ((property instanceof BasedataProp)) {
						BasedataEntityType refType1 = (BasedataEntityType) ((BasedataProp) property).getComplexType();
						this.refProp1 = refType1.getProperty(refProp[1]);
						if ((this.refProp1 instanceof BasedataProp)) {
							BasedataEntityType refType2 = (BasedataEntityType) ((BasedataProp) this.refProp1).getComplexType();
							displayPropertyName = getDisplayPropertyName(refType2, refProp[2]);
							this.refProp2 = refType2.getProperty(displayPropertyName);
						}
					}
				}
			}
			return property;
		}
		return null;
	}

	@Override
	protected IDataEntityProperty getDesensitizeProperty() {
		IDataEntityProperty refDisplayProperty = getRefDisplayProperty();
		IDataEntityProperty property;
		if (getRefProp2() != null) {
			property = getRefProp2();
		} else if (getRefProp1() != null) {
			property = getRefProp1();
		} else {
			property = refDisplayProperty;
		}
		return property;
	}

	@Override
	public String getFieldKey() {
		return this.refBasedataProp;
	}

	/**
	 * With no control property, the main currency format goes out under a fixed key. With a
	 * currency control property, the currency format is keyed by this field's name; the currency
	 * object is null when the stored value is not an object. Any other control property sends
	 * nothing.
	 */
	private void setNumFmtInfo(DecimalProp property, DynamicObject baseObj) {
		String controlPropName = property.getControlPropName();
		if (StringUtils.isBlank(controlPropName)) {
			this.clientViewProxy.setNumFmtInfo("_MainCurrency_", FmtInfoUtils.getMainCurrencyFmt());
		} else {
			IDataEntityType entityType = baseObj.getDataEntityType();
			if (entityType.getProperties().get(controlPropName) instanceof CurrencyProp) {
				DynamicObject currencySym = null;
				if (baseObj.get(controlPropName) instanceof DynamicObject) {
					currencySym = (DynamicObject) baseObj.get(controlPropName);
				}
				this.clientViewProxy.setNumFmtInfo(getProperty().getName(), FmtInfoUtils.getCurrencyFmt(currencySym));
			}
		}
	}

	/**
	 * Sends unit-based number format keyed by this field's name only when the control property is
	 * a unit property. The material object is added only when its field exists and holds an
	 * object, and an empty format map is not sent.
	 */
	private void setUnitFmt(QtyProp property, DynamicObject baseObj) {

		String controlPropName = property.getControlPropName();
		if (StringUtils.isBlank(controlPropName)) {
			return;
		}
		IDataEntityType entityType = baseObj.getDataEntityType();
		IDataEntityProperty unitProp = entityType.getProperties().get(controlPropName);
		if ((unitProp instanceof UnitProp)) {
			DynamicObject unitObj = (DynamicObject) baseObj.get(controlPropName);
			DynamicObject materielObj = null;
			String materielKey = ((UnitProp) unitProp).getMaterielField();
			if ((StringUtils.isNotBlank(materielKey)) && (baseObj.getDataEntityType().getProperties().get(materielKey) != null)
					&& ((baseObj.get(materielKey) instanceof DynamicObject))) {
				materielObj = (DynamicObject) baseObj.get(materielKey);
			}
			Map<String, Object> unitFmt = FmtInfoUtils.getUnitFmt((UnitProp) unitProp, unitObj, materielObj);
			if (!CollectionUtils.isEmpty(unitFmt)) {
				this.clientViewProxy.setNumFmtInfo(getProperty().getName(), unitFmt);
			}
		}
	}
}
