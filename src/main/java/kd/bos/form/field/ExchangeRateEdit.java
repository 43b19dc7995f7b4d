/*
 * Adds exchange rate rounding to a data model. autoRegisterExchangeRatePlugin attaches one change
 * listener per model and marks the model with a context variable so later calls skip it. When an
 * exchange rate property changes, the listener rounds each new BigDecimal value whose scale
 * exceeds the property's ensured scale. It then writes the value back through model.setValue,
 * using the row index for entry fields.
 */
package kd.bos.form.field;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ExchangeRateProp;
import kd.bos.form.IFormView;
import kd.bos.script.annotations.KSObject;

/**
 * 汇率字段
 */
@KSObject
public class ExchangeRateEdit extends DecimalEdit {
	private static final String PLUGIN_REGISTERED = "ExchangeRateEdit.precisionControlRegistered";

	/**
	 * 开启汇率精度控制时，为数据模型注册一次（按模型记录）汇率精度控制：汇率值的小数位超过其保证精度时按保证精度四舍五入。
	 */
	public static void autoRegisterExchangeRatePlugin(IDataModel model, IFormView view) {
		// Skips null models, a disabled switch and models already marked, so repeated calls still
		// leave a single listener.
		if (model == null || !ExRateConfigUtil.isEnableExRatePrecisionControl()
				|| Boolean.TRUE.equals(model.getContextVariable(PLUGIN_REGISTERED))) {
			return;
		}
		// The mark is set before the listener is added, so a second call during registration
		// already sees it.
		model.putContextVariable(PLUGIN_REGISTERED, Boolean.TRUE);
		model.addDataModelChangeListener(new ExRatePrecisionListener(model));
	}

	private static class ExRatePrecisionListener implements IDataModelChangeListener {
		private final IDataModel model;

		ExRatePrecisionListener(IDataModel model) {
			this.model = model;
		}

		@Override
		public void propertyChanged(PropertyChangedArgs e) {
			if (!(e.getProperty() instanceof ExchangeRateProp)) {
				return;
			}
			ExchangeRateProp prop = (ExchangeRateProp) e.getProperty();
			boolean isEntry = prop.getParent() instanceof EntryType;
			for (ChangeData change : e.getChangeSet()) {
				// New values that are not BigDecimal, including null, are left alone.
				if (!(change.getNewValue() instanceof BigDecimal)) {
					continue;
				}
				BigDecimal value = (BigDecimal) change.getNewValue();
				int scale = prop.getEnsureScale(this.model, change.getDataEntity());
				// A negative scale means no limit, and values already within the scale are
				// untouched; with scale 4, 6.123456 becomes 6.1235, while 6.12 stays as it is.
				if (scale < 0 || value.scale() <= scale) {
					continue;
				}
				BigDecimal rounded = value.setScale(scale, RoundingMode.HALF_UP);
				if (isEntry) {
					// If this setValue raises another change, the rounded value already fits the
					// scale and is skipped, which ends the loop.
					this.model.setValue(prop.getName(), rounded, change.getRowIndex());
				} else {
					this.model.setValue(prop.getName(), rounded);
				}
			}
		}
	}
}
