// Stand-in of the platform's developer-portal helper: the environment region (setting "envRegion") and git mode.
package kd.bos.servicehelper.util;

import kd.bos.host.Host;

public class DevportalCommonUtil {
    public static String genEnvRegion() {
        return Host.setting("envRegion", "dev");
    }

    /** Setting "gitManageType". */
    public static boolean isGitManageType() {
        return Boolean.TRUE.equals(Host.setting("gitManageType", false));
    }

    /** A developer-portal option: setting "devportalOptions" {name: value}, false when not set. */
    public static Object option(String name) {
        java.util.Map<String, Object> options = Host.setting("devportalOptions", new java.util.HashMap<String, Object>());
        return options.getOrDefault(name, Boolean.FALSE);
    }
}
