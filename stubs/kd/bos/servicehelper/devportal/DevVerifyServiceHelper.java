// Stand-in of the platform's developer verification: app permission (setting "devDeniedApps" [app ids]) and page locks
// held by other users (setting "devLocks" {page number: user name}).
package kd.bos.servicehelper.devportal;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Host;

public class DevVerifyServiceHelper {
    public static boolean verifyPermission(Long userId, String bizAppId) {
        Collection<?> denied = Host.setting("devDeniedApps", Collections.emptyList());
        return !denied.contains(bizAppId);
    }

    /** {result: whether another user locks the page, username: who}. */
    public static Map<String, Object> verifyLock(Long userId, String number) {
        Map<String, Object> locks = Host.setting("devLocks", Collections.<String, Object>emptyMap());
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("result", number != null && locks.containsKey(number));
        info.put("username", number == null ? null : locks.get(number));
        return info;
    }
}
