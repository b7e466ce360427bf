// Stand-in of the platform's permission service: answers from the host's settings.
package kd.bos.servicehelper.permission;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.host.Host;
import kd.bos.permission.api.AdminAppResult;

public class PermissionServiceHelper {
    /** Setting "adminApps": {userId: [app ids]}; a user listed there is limited to those apps. */
    public static AdminAppResult getAdminApps(Long userId) {
        Map<?, ?> all = Host.setting("adminApps", null);
        Object apps = all == null ? null : all.get(String.valueOf(userId));
        if (!(apps instanceof Collection)) {
            return new AdminAppResult(false, null);
        }
        Set<String> ids = new LinkedHashSet<>();
        for (Object o : (Collection<?>) apps) {
            ids.add(String.valueOf(o));
        }
        return new AdminAppResult(true, ids);
    }

    /** Setting "deniedPermissions": ["<entity>/<perm item>"]; 1 for a permission not listed there, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNumber, String permItem) {
        Collection<?> denied = Host.setting("deniedPermissions", null);
        return denied != null && denied.contains(entityNumber + "/" + permItem) ? 0 : 1;
    }

    public static AdminAppResult getAdminApps(Long userId, boolean includeSubApps) {
        return getAdminApps(userId);
    }
}
