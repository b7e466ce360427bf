// Stand-in of the platform's session keys: whether a tenant is an account session is setting "accountSession".
package kd.bos.session;

import kd.bos.host.Host;

public class SessionKeys {
    public static boolean isAccountSession(String tenantId) {
        return tenantId != null && Boolean.TRUE.equals(Host.setting("accountSession", false));
    }
}
