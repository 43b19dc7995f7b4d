/*
 * Control that owns an ordered list of child controls and passes its view and data binding on to
 * them.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.BindingContext;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/**
 * 容器控件：持有子控件
 */
public class Container extends Control {

	protected List<Control> items = new ArrayList<>();

	public List<Control> getItems() {
		return items;
	}

	/** 加入子控件；容器已在界面上时子控件也关联该界面 */
	public void addItem(Control control) {
		items.add(control);
		// Children added before the container has a view get it later through setView, which walks
		// every item.
		if (view != null) {
			control.setView(view);
		}
	}

	/** 子控件随容器关联到同一界面 */
	@Override
	public void setView(IFormView view) {
		super.setView(view);
		for (Control item : items) {
			item.setView(view);
		}
	}

	/** 依次绑定子控件 */
	@Override
	public void bindData(BindingContext bctx) {
		// Delegates to the children in list order; the container itself sends nothing.
		for (Control item : items) {
			item.bindData(bctx);
		}
	}
}
