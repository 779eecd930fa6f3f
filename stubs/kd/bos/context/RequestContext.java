// Stand-in for the host platform's RequestContext: the current user, org and login IP that the
// caller sets, held per thread (inherited by threads started from it).
package kd.bos.context;

public class RequestContext {
	private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
	private long currUserId;
	private long orgId;
	private String loginIP;
	private kd.bos.lang.Lang lang = kd.bos.lang.Lang.zh_CN;

	public static RequestContext get() {
		RequestContext rc = CURRENT.get();
		if (rc == null) {
			rc = new RequestContext();
			CURRENT.set(rc);
		}
		return rc;
	}

	public static void set(RequestContext rc) {
		CURRENT.set(rc);
	}

	public static RequestContext copyAndSet(RequestContext rc) {
		RequestContext copy = new RequestContext();
		if (rc != null) {
			copy.currUserId = rc.currUserId;
			copy.orgId = rc.orgId;
			copy.loginIP = rc.loginIP;
			copy.lang = rc.lang;
		}
		CURRENT.set(copy);
		return copy;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public String getUserId() {
		return String.valueOf(currUserId);
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getLoginIP() {
		return loginIP;
	}

	public void setLoginIP(String loginIP) {
		this.loginIP = loginIP;
	}

	public kd.bos.lang.Lang getLang() {
		return lang;
	}

	public void setLang(kd.bos.lang.Lang lang) {
		this.lang = lang;
	}
}
