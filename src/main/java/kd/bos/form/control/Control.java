/*
 * Base control holding its key, the owning view and that view's client proxy, plus visibility and
 * lock flags for each form state. Binding and postback are empty hooks for subclasses.
 */
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/**
 * 控件基类：标识、所在界面、界面的客户端代理与数据模型
 */
public class Control {

	protected String key;

	protected IFormView view;

	protected IClientViewProxy clientViewProxy;

	private boolean invisible;

	/** 各状态下可见的位：新增1、修改2、查看4、列表设置8、提交16、审核32 */
	private int visibleIntegerVal = 63;

	/** 各状态下锁定的位，位的含义同可见 */
	private int lockIntegerVal;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IFormView getView() {
		return view;
	}

	/** 关联界面，同时取界面的客户端代理 */
	public void setView(IFormView view) {
		this.view = view;
		// The proxy is fetched once here and cached, so a control needs its view set through
		// setView before it sends client calls; clearing the view clears the proxy.
		this.clientViewProxy = view == null ? null : view.getService(IClientViewProxy.class);
	}

	public boolean isInvisible() {
		return invisible;
	}

	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
	}

	public int getVisibleIntegerVal() {
		return visibleIntegerVal;
	}

	public void setVisibleIntegerVal(int visibleIntegerVal) {
		this.visibleIntegerVal = visibleIntegerVal;
	}

	public int getLockIntegerVal() {
		return lockIntegerVal;
	}

	public void setLockIntegerVal(int lockIntegerVal) {
		this.lockIntegerVal = lockIntegerVal;
	}

	/** 界面的数据模型 */
	public IDataModel getModel() {
		// Null when the control is not attached to a view.
		return view == null ? null : view.getModel();
	}

	/** 绑定数据：基础控件没有要发给客户端的值 */
	public void bindData(BindingContext bctx) {
	}

	/** 客户端回传：基础控件没有服务端的值 */
	public void postBack(Object value) {
	}
}
