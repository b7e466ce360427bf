// Stand-in of the platform's system-management service: disabled apps and clouds from the host's settings.
package kd.bos.servicehelper.smc;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.host.Host;

public class ManageServiceHelper {
    /** Setting "disabledAppIds". */
    public static Set<String> getDisabledAppIds() {
        return ids("disabledAppIds");
    }

    /** Setting "disabledCloudIds". */
    public static Set<String> getDisabledCloudIds() {
        return ids("disabledCloudIds");
    }

    private static Set<String> ids(String key) {
        Set<String> ids = new LinkedHashSet<>();
        Collection<?> list = Host.setting(key, null);
        if (list != null) {
            for (Object o : list) {
                ids.add(String.valueOf(o));
            }
        }
        return ids;
    }
}
