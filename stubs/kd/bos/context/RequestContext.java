// Stands for the session context of the host runtime: the current user, organisation and language of a request.
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * 请求上下文（当前用户、组织、语言），按线程保存；子线程继承父线程的上下文。
 */
public class RequestContext {

	private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
		@Override
		protected RequestContext initialValue() {
			return new RequestContext();
		}
	};

	private long currUserId;
	private String userName;
	private long orgId;
	private Lang lang = Lang.zh_CN;

	public static RequestContext get() {
		return CURRENT.get();
	}

	/** 设置当前线程的上下文。 */
	public static void set(RequestContext context) {
		if (context == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(context);
		}
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

	/** 当前用户 id 的文本形式。 */
	public String getUserId() {
		return Long.toString(currUserId);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang == null ? Lang.zh_CN : lang;
	}
}
