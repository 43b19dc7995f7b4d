/*
 * Computes client-side number and time-zone formats for grid columns from row data. Every getter
 * calls build, which fills six maps once and caches them, so later changes to the param or rows
 * are not seen. build sends decimal columns to buildDecimalFmt, date-time columns with a control
 * org to buildTimeZoneFmt, and basedata property columns to buildBaseDataPropFmt. Each checks
 * whether the control field lives on the row type or the header and writes per-code maps, a
 * whole-column format or per-row formats.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.FmtBaseDataPropField;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.entity.format.CurrencyFormatObject;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UnitProp;

/**
 * 按行数据计算表格列的客户端格式：
 * <ul>
 * <li>colfmt：控制属性在表头（或金额无币别时取本位币）时，整列一个格式，键为列标识；</li>
 * <li>currencyfmt / unitfmt / timezonefmt：控制属性在行上时，按行上币别、计量单位、组织的编码给出格式；</li>
 * <li>行级格式：计量单位随行上物料取精度、基础资料属性列随行上资料取格式，键为 rowStartIndex + 行序
 * （getRowFmtInfo 的键为行序，即页内行号）。</li>
 * </ul>
 */
public class NumberFormatProvider {

	private static final String COLFMT = "colfmt";
	private static final String UNITFMT = "unitfmt";
	private static final String NUMBER = "number";

	/**
	 * Shared with the caller; it is read only during the first build.
	 */
	private final NumberFormatInitParam param;

	private Map<String, Object> colfmt;
	private Map<String, Object> currencyfmt;
	private Map<String, Object> unitfmt;
	private Map<String, Object> timeZoneFmt;
	/**
	 * Row index (rowStartIndex plus position) to format type ("colfmt" or "unitfmt") to column key
	 * to format.
	 */
	private Map<Integer, Map<String, Map<String, Object>>> rowAllFmtInfo;
	/**
	 * Keyed by position within rows, without rowStartIndex; only material-precision unit formats
	 * go here.
	 */
	private Map<Integer, Map<String, Object>> rowFmtInfo;

	public NumberFormatProvider(NumberFormatInitParam param) {
		this.param = param;
	}

	/**
	 * 按列与行数据计算格式；表头数据取集合的父对象
	 */
	public NumberFormatProvider(List<FmtField> fmtFields, DynamicObjectCollection dataEntitys) {
		// Material precision is off, so unit columns fill the per-code unitfmt map instead of row
		// formats.
		this.param = new NumberFormatInitParam(false);
		param.setFmtFields(fmtFields);
		param.setDataEntitys(dataEntitys);
		// The parent serves as the header only when it is a DynamicObject; otherwise
		// header-controlled columns get no colfmt entry.
		if (dataEntitys != null && dataEntitys.getParent() instanceof DynamicObject) {
			param.setDataEntity((DynamicObject) dataEntitys.getParent());
		}
	}

	public Map<String, Object> getColfmt() {
		build();
		return colfmt;
	}

	public Map<String, Object> getCurrencyfmt() {
		build();
		return currencyfmt;
	}

	public Map<String, Object> getUnitfmt() {
		build();
		return unitfmt;
	}

	public Map<String, Object> getTimeZoneFmt() {
		build();
		return timeZoneFmt;
	}

	/**
	 * 行级格式：行号 -> {colfmt|unitfmt: {列标识: 格式}}
	 */
	public Map<Integer, Map<String, Map<String, Object>>> getRowAllFmtInfo() {
		build();
		return rowAllFmtInfo;
	}

	/**
	 * 随物料变化的计量单位行级格式：页内行号（行序） -> {列标识: 格式}
	 */
	public Map<Integer, Map<String, Object>> getRowFmtInfo() {
		build();
		return rowFmtInfo;
	}

	private void build() {
		// A non-null colfmt marks a finished build; all maps are created before any work, so an
		// early return still yields empty maps, not null.
		if (colfmt != null) {
			return;
		}
		colfmt = new HashMap<>();
		currencyfmt = new HashMap<>();
		unitfmt = new HashMap<>();
		timeZoneFmt = new HashMap<>();
		rowAllFmtInfo = new HashMap<>();
		rowFmtInfo = new HashMap<>();
		List<?> fields = param.getFmtFields();
		// No columns: all six maps stay empty.
		if (fields == null) {
			return;
		}
		// FmtBaseDataPropField 不是 FmtField 的子类，调用方经原始类型放入同一列表
		for (Object field : fields) {
			// Columns matching neither class, and FmtField columns of other property types, are
			// ignored.
			if (field instanceof FmtBaseDataPropField) {
				buildBaseDataPropFmt((FmtBaseDataPropField) field);
			} else if (field instanceof FmtField) {
				FmtField fmtField = (FmtField) field;
				IDataEntityProperty prop = fmtField.getProperty();
				if (prop instanceof DecimalProp) {
					buildDecimalFmt(fmtField);
				} else if (prop instanceof DateTimeProp && StringUtils.isNotBlank(fmtField.getControlPropName())) {
					buildTimeZoneFmt(fmtField);
				}
			}
		}
	}

	private void buildDecimalFmt(FmtField field) {
		String ctrlName = field.getControlPropName();
		// Without a control field only amount columns get a format, the main currency one; other
		// decimals get nothing.
		if (StringUtils.isBlank(ctrlName)) {
			if (field.getProperty() instanceof AmountProp) {
				colfmt.put(field.getFieldKey(), getMainCurrencyFmt());
			}
			return;
		}
		// The control field is first sought on the column's own parent, the row type; a hit there
		// means the format varies per row.
		IDataEntityProperty rowCtrl = findProperty(field.getProperty().getParent(), ctrlName);
		if (rowCtrl != null) {
			List<DynamicObject> rows = rows();
			for (int i = 0; i < rows.size(); i++) {
				DynamicObject row = rows.get(i);
				DynamicObject value = getRef(row, ctrlName);
				if (rowCtrl instanceof CurrencyProp) {
					if (value != null) {
						// Keyed by currency number, so rows sharing a currency collapse into one
						// entry.
						currencyfmt.put(value.getString(NUMBER), FmtInfoUtils.getCurrencyFmt(value));
					}
				} else if (rowCtrl instanceof UnitProp) {
					UnitProp unitProp = (UnitProp) rowCtrl;
					String materielField = unitProp.getMaterielField();
					// The same unit can carry different precision per material, so each row gets
					// its own format.
					if (param.isApplyMaterialPrecision() && StringUtils.isNotBlank(materielField)) {
						// The material is read from the row when the row has that field, otherwise
						// from the header.
						DynamicObject materiel = row.containsProperty(materielField) ? getRef(row, materielField)
								: getRef(param.getDataEntity(), materielField);
						Map<String, Object> fmt = FmtInfoUtils.getUnitFmt(unitProp, value, materiel);
						// With rowStartIndex 20, the third row (i = 2) is stored under 22 in
						// rowAllFmtInfo and under 2 in rowFmtInfo.
						int rowIndex = param.getRowStartIndex() + i;
						putRowFmt(rowIndex, UNITFMT, field.getFieldKey(), fmt);
						rowFmtInfo.computeIfAbsent(i, k -> new HashMap<>()).put(field.getFieldKey(), fmt);
					} else if (value != null) {
						unitfmt.put(value.getString(NUMBER), FmtInfoUtils.getUnitFmt(value));
					}
				}
			}
			// Found on the row type, so the header is not consulted even if it has a field of that
			// name.
			return;
		}
		DynamicObject header = param.getDataEntity();
		// Header fallback, looked up on the header's own type; without a header the column stays
		// unformatted.
		IDataEntityProperty headCtrl = header == null ? null : findProperty(header.getDataEntityType(), ctrlName);
		if (headCtrl instanceof CurrencyProp) {
			// A null header value still stores an empty format map for the column.
			colfmt.put(field.getFieldKey(), FmtInfoUtils.getCurrencyFmt(getRef(header, ctrlName)));
		} else if (headCtrl instanceof UnitProp) {
			colfmt.put(field.getFieldKey(), FmtInfoUtils.getUnitFmt(getRef(header, ctrlName)));
		}
	}

	private void buildTimeZoneFmt(FmtField field) {
		String orgName = field.getControlPropName();
		// Same row-then-header order as decimal columns, but only OrgProp control fields count.
		IDataEntityProperty rowOrg = findProperty(field.getProperty().getParent(), orgName);
		if (rowOrg instanceof OrgProp) {
			for (DynamicObject row : rows()) {
				DynamicObject org = getRef(row, orgName);
				if (org != null) {
					// Keyed by org number, one entry per distinct org.
					timeZoneFmt.put(org.getString(NUMBER), FmtInfoUtils.getTimeZone(org));
				}
			}
			return;
		}
		DynamicObject header = param.getDataEntity();
		if (header != null && findProperty(header.getDataEntityType(), orgName) instanceof OrgProp) {
			colfmt.put(field.getFieldKey(), FmtInfoUtils.getTimeZone(getRef(header, orgName)));
		}
	}

	/**
	 * 基础资料属性列：按每行引用资料上该属性的控制属性（币别/计量单位）给出行级列格式
	 */
	private void buildBaseDataPropFmt(FmtBaseDataPropField field) {
		if (field.getProperty() == null || StringUtils.isBlank(field.getRefPropKey())) {
			return;
		}
		// All segments but the last are references followed from the row's basedata value; the
		// last names the decimal property. For "group.price" the code reads the row's basedata
		// object, follows "group", then checks "price" on that object.
		String[] path = field.getRefPropKey().split("\\.");
		List<DynamicObject> rows = rows();
		for (int i = 0; i < rows.size(); i++) {
			// The basedata value is read by the property's name, not by the column key.
			DynamicObject obj = getRef(rows.get(i), field.getProperty().getName());
			for (int p = 0; p < path.length - 1 && obj != null; p++) {
				obj = getRef(obj, path[p]);
			}
			if (obj == null) {
				continue;
			}
			// The final property must be decimal on the reached object's own type; otherwise the
			// row is skipped.
			IDataEntityProperty refProp = findProperty(obj.getDataEntityType(), path[path.length - 1]);
			if (!(refProp instanceof DecimalProp)) {
				continue;
			}
			// The control field is looked up on the same referenced object, not on the row.
			String ctrlName = ((DecimalProp) refProp).getControlPropName();
			IDataEntityProperty ctrl = StringUtils.isBlank(ctrlName) ? null
					: findProperty(obj.getDataEntityType(), ctrlName);
			Map<String, Object> fmt = null;
			if (ctrl instanceof CurrencyProp) {
				fmt = FmtInfoUtils.getCurrencyFmt(getRef(obj, ctrlName));
			} else if (ctrl instanceof UnitProp) {
				fmt = FmtInfoUtils.getUnitFmt(getRef(obj, ctrlName));
			}
			// Empty formats, such as when the control value is missing, are not stored, so such
			// rows get no key.
			if (fmt != null && !fmt.isEmpty()) {
				putRowFmt(param.getRowStartIndex() + i, COLFMT, field.getFieldKey(), fmt);
			}
		}
	}

	private void putRowFmt(int rowIndex, String fmtType, String fieldKey, Map<String, Object> fmt) {
		// Nested maps are created on demand; a later call for the same row, type and key replaces
		// the earlier format.
		rowAllFmtInfo.computeIfAbsent(rowIndex, k -> new HashMap<>()).computeIfAbsent(fmtType, k -> new HashMap<>())
				.put(fieldKey, fmt);
	}

	private Map<String, Object> getMainCurrencyFmt() {
		FormatObject formatObject = param.getFormatObject();
		if (formatObject == null) {
			return FmtInfoUtils.getMainCurrencyFmt();
		}
		// Uses the supplied format rather than the current user's, taking only the symbol and
		// minimum fraction digits.
		CurrencyFormatObject cfo = formatObject.getCurrencyFormat();
		Map<String, Object> fmt = new HashMap<>(2);
		fmt.put(FmtInfoUtils.SIGN, cfo.getCurrencySymbols());
		fmt.put(FmtInfoUtils.AMTPRECISION, cfo.getMinimumFractionDigits());
		return fmt;
	}

	private List<DynamicObject> rows() {
		DynamicObjectCollection rows = param.getDataEntitys();
		// Missing rows act as an empty collection, so the loops run zero times.
		return rows == null ? new DynamicObjectCollection() : rows;
	}

	private static DynamicObject getRef(DynamicObject obj, String name) {
		// Null for a null object, a missing property or a non-object value, so callers can chain
		// lookups without checks.
		if (obj == null || !obj.containsProperty(name)) {
			return null;
		}
		Object value = obj.get(name);
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}

	private static IDataEntityProperty findProperty(Object type, String name) {
		// Takes Object so a null parent or header type returns null.
		if (!(type instanceof IDataEntityType) || name == null) {
			return null;
		}
		Object prop = ((IDataEntityType) type).getProperties().get(name);
		return prop instanceof IDataEntityProperty ? (IDataEntityProperty) prop : null;
	}
}
