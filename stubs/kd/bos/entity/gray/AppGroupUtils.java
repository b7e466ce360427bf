// Stand-in of the platform's gray-release groups: whether the account is in a gray group is setting "grayGroup".
package kd.bos.entity.gray;

import kd.bos.host.Host;

public class AppGroupUtils {
    public static boolean isGrayGroup() {
        return Boolean.TRUE.equals(Host.setting("grayGroup", false));
    }
}
