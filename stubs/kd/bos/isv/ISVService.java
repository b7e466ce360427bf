// Stand-in of the platform's ISV service: the current developer's id is setting "currentIsv"; its rules and
// signature come from the host's settings too.
package kd.bos.isv;

import java.util.Collection;

import kd.bos.host.Host;

public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(Host.setting("currentIsv", (String) null));
    }

    /** Setting "isvStandardRule": the developers that have a standard naming rule. */
    public static boolean hasStandardRule(String isv) {
        return listed("isvStandardRule", isv);
    }

    /** Setting "isvOwnerRule": the developers under the platform owner's private prefix rule. */
    public static boolean hasKingdeeRule(String isv) {
        return listed("isvOwnerRule", isv);
    }

    /** The developer's signature of a form number: setting "isvSign" followed by the number. */
    public static String getIsvSign(String number) {
        String sign = Host.setting("isvSign", null);
        return sign == null || number == null ? null : sign + ":" + number;
    }

    private static boolean listed(String key, String isv) {
        Collection<?> list = Host.setting(key, null);
        return isv != null && list != null && list.contains(isv);
    }
}
