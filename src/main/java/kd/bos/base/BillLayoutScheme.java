/*
 * Holds the model, the current open parameters and the org and bill-type pair for one bill. The
 * layout is looked up in BillLayoutSchemeStore by that pair. convertLayoutShowParameter builds or
 * rewrites open parameters aimed at that layout, and updateBillLayout hands them to the view. If
 * no layout is assigned, or the current form already is that layout, nothing changes.
 */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.bill.BillLayoutParameter;
import kd.bos.entity.bill.BillLayoutSchemeAssignEntity;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 单据布局方案：按组织和单据类型确定单据应使用的界面布局。
 * 布局取按组织和单据类型分配的布局方案（未分配时不切换），与当前界面不同时给出切换布局的打开参数。
 */
public class BillLayoutScheme {
	private final IBillModel model;
	private final BillShowParameter showParameter;
	private final BillLayoutParameter layoutValue;

	public BillLayoutScheme(IBillModel model, BillShowParameter showParameter, BillLayoutParameter layoutValue) {
		this.model = model;
		this.showParameter = showParameter;
		this.layoutValue = layoutValue;
	}

	/** 按组织分配的布局方案 */
	public BillLayoutSchemeAssignEntity getLayoutScheme() {
		return BillLayoutSchemeStore.find(this.layoutValue.getOrgId(), this.layoutValue.getBillTypeId());
	}

	/** 应使用的布局（界面标识）；未分配布局方案时为 null */
	public String getLayoutNumber() {
		return BillLayoutSchemeStore.layoutOf(this.layoutValue.getOrgId(), this.layoutValue.getBillTypeId());
	}

	public BillLayoutParameter getLayoutValue() {
		return this.layoutValue;
	}

	/**
	 * 布局与 source 的界面不同时，返回以新布局在当前页打开的参数，否则 null。
	 *
	 * @param source 当前单据的打开参数
	 * @param reuse true 时直接修改并返回 source，false 时返回新的参数
	 */
	public BillShowParameter convertLayoutShowParameter(BillShowParameter source, boolean reuse) {
		String number = getLayoutNumber();
		// Returns null in three cases: no source, no layout assigned (blank number), or the source
		// already shows that layout.
		if (source == null || StringUtils.isBlank(number) || number.equals(source.getFormId())) {
			return null;
		}
		// With reuse the caller's object is changed in place; otherwise only the key, both
		// statuses and the custom params are copied into a fresh one.
		BillShowParameter target = reuse ? source : new BillShowParameter();
		if (!reuse) {
			target.setPkId(source.getPkId());
			target.setStatus(source.getStatus());
			target.setBillStatus(source.getBillStatus());
			target.getCustomParams().putAll(source.getCustomParams());
		}
		target.setFormId(number);
		target.setFormConfig(FormMetadataCache.getFormConfig(number));
		// The bill type is always overwritten with the layout pair's type, as text.
		target.setBillTypeId(String.valueOf(this.layoutValue.getBillTypeId()));
		target.getOpenStyle().setShowType(ShowType.InCurrentForm);
		// Passes the main org to the new form only when there is a model that has one.
		if (this.model != null && this.model.getMainOrgId() != null) {
			target.setCustomParam("mainOrgId", this.model.getMainOrgId());
		}
		return target;
	}

	/** 当前界面切换到应使用的布局 */
	public void updateBillLayout(IFormView view) {
		// Uses reuse, so the showParameter held by this object is itself rewritten before it is
		// shown.
		BillShowParameter para = convertLayoutShowParameter(this.showParameter, true);
		if (para != null) {
			view.showForm(para);
		}
	}
}
