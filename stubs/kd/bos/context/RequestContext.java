// Stand-in of the platform's request context: the current user of the run, from the host's settings.
package kd.bos.context;

import kd.bos.host.Host;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    /** The current user's id: setting "currUserId". */
    public long getCurrUserId() {
        return Long.parseLong(String.valueOf(Host.setting("currUserId", 0L)));
    }

    public String getUserId() {
        return Long.toString(getCurrUserId());
    }

    /** The tenant of the session: setting "tenantId". */
    public String getTenantId() {
        return Host.setting("tenantId", "tenant");
    }

    /** The account (data centre) of the session: setting "accountId". */
    public String getAccountId() {
        return Host.setting("accountId", "account");
    }

    /** Makes a copy of the context current on this thread; the stand-in has one context per run. */
    public static RequestContext copyAndSet(RequestContext ctx) {
        return CURRENT;
    }

    /** The language of the request: the host's current language. */
    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.get();
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    /** The tenant's code: setting "tenantId". */
    public String getTenantCode() {
        return getTenantId();
    }

    /** The current organization: setting "orgId". */
    public long getOrgId() {
        return Long.parseLong(String.valueOf(Host.setting("orgId", 0L)));
    }

    /** The client type of the request. */
    public String getClient() {
        return Host.setting("client", "WEB");
    }

    /** The client's address: this machine. */
    public String getLoginIP() {
        return Host.setting("loginIP", "localhost");
    }

    /** The client's full context path: setting "domainContextUrl". */
    public String getClientFullContextPath() {
        return Host.setting("domainContextUrl", "http://localhost:8080/");
    }
}
