/*
 * Turns currency, unit and org records into small format maps for the client, under fixed key
 * names that NumberFormatProvider also uses. Values come from like-named properties of the record
 * only when present and non-null, so maps may be partial or empty. Also tells whether any entity
 * of a model has a unit field tied to a material field.
 */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.format.CurrencyFormatObject;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.property.UnitProp;

/**
 * 客户端数值格式信息：币别（符号、金额/单价精度）、计量单位（精度）、组织时区
 */
public class FmtInfoUtils {

	/**
	 * Except OFFSET, these keys are also the property names read from the records.
	 */
	public static final String SIGN = "sign";
	public static final String AMTPRECISION = "amtprecision";
	public static final String PRICEPRECISION = "priceprecision";
	public static final String PRECISION = "precision";
	public static final String TIMEZONE = "timezone";
	public static final String OFFSET = "offset";

	private FmtInfoUtils() {
	}

	/**
	 * 币别格式 {sign, amtprecision, priceprecision}；币别为空时为空Map
	 */
	public static Map<String, Object> getCurrencyFmt(DynamicObject currency) {
		Map<String, Object> fmt = new HashMap<>(4);
		if (currency == null) {
			return fmt;
		}
		copy(currency, SIGN, fmt);
		copy(currency, AMTPRECISION, fmt);
		copy(currency, PRICEPRECISION, fmt);
		return fmt;
	}

	/**
	 * 本位币格式：当前用户金额格式的货币符号与小数位
	 */
	public static Map<String, Object> getMainCurrencyFmt() {
		// Reads the current request user's currency format; no price precision is included.
		CurrencyFormatObject cfo = FormatFactory.getFormat(RequestContext.get().getCurrUserId()).getCurrencyFormat();
		Map<String, Object> fmt = new HashMap<>(2);
		fmt.put(SIGN, cfo.getCurrencySymbols());
		fmt.put(AMTPRECISION, cfo.getMinimumFractionDigits());
		return fmt;
	}

	/**
	 * 计量单位格式 {precision}；单位为空时为空Map
	 */
	public static Map<String, Object> getUnitFmt(DynamicObject unit) {
		Map<String, Object> fmt = new HashMap<>(2);
		if (unit != null) {
			copy(unit, PRECISION, fmt);
		}
		return fmt;
	}

	/**
	 * 按物料取计量单位格式：物料自身定义了精度（precision）时取物料的精度，否则取单位的
	 */
	public static Map<String, Object> getUnitFmt(UnitProp unitProp, DynamicObject unit, DynamicObject materiel) {
		// Starts from the unit's precision and replaces it with the material's when that is
		// non-null: unit 2 with material 4 gives 4, while a material without precision keeps 2.
		Map<String, Object> fmt = getUnitFmt(unit);
		if (materiel != null) {
			copy(materiel, PRECISION, fmt);
		}
		return fmt;
	}

	/**
	 * 组织时区 {timezone, offset(分钟)}；组织未设时区时取服务器时区
	 */
	public static Map<String, Object> getTimeZone(DynamicObject org) {
		String tzId = null;
		if (org != null && org.containsProperty(TIMEZONE)) {
			Object tz = org.get(TIMEZONE);
			if (tz instanceof DynamicObject) {
				DynamicObject tzObj = (DynamicObject) tz;
				// A time-zone record gives its number, or its primary key as text when it has no
				// number property; any other value is used through toString.
				tzId = tzObj.containsProperty("number") ? tzObj.getString("number") : String.valueOf(tzObj.getPkValue());
			} else if (tz != null) {
				tzId = tz.toString();
			}
		}
		// Blank or missing ids fall back to the server default; TimeZone.getTimeZone returns GMT
		// for an unknown id instead of failing.
		TimeZone timeZone = StringUtils.isBlank(tzId) ? TimeZone.getDefault() : TimeZone.getTimeZone(tzId);
		Map<String, Object> fmt = new HashMap<>(2);
		fmt.put(TIMEZONE, timeZone.getID());
		// Offset at the current instant, so daylight saving is included; milliseconds become
		// minutes, e.g. 28,800,000 gives 480.
		fmt.put(OFFSET, timeZone.getOffset(System.currentTimeMillis()) / 60000);
		return fmt;
	}

	/**
	 * 单据上是否有关联了物料字段的计量单位字段（此时数量精度随行上的物料变化）
	 */
	public static boolean applyMaterialPrecision(IDataModel model) {
		// Scans each entity type from getAllEntities, nested entries included, and stops at the
		// first unit field with a material field.
		for (Object entity : model.getDataEntityType().getAllEntities().values()) {
			if (!(entity instanceof IDataEntityType)) {
				continue;
			}
			for (Object prop : ((IDataEntityType) entity).getProperties()) {
				if (prop instanceof UnitProp && StringUtils.isNotBlank(((UnitProp) prop).getMaterielField())) {
					return true;
				}
			}
		}
		return false;
	}

	private static void copy(DynamicObject obj, String name, Map<String, Object> fmt) {
		// Missing properties and null values are skipped, so the map never holds null.
		if (obj.containsProperty(name) && obj.get(name) != null) {
			fmt.put(name, obj.get(name));
		}
	}
}
