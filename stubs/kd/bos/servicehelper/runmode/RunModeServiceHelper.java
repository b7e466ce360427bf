// Stand-in of the platform's run-mode service: the apps hidden in this run mode are setting "runModeAppBlacklist".
package kd.bos.servicehelper.runmode;

import java.util.Collections;
import java.util.List;

import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class RunModeServiceHelper {
    /** A "not in" filter on the field for the hidden apps, or null when none is hidden. */
    public static QFilter[] getAppIdBlacklistFilters(String scene, String fieldName) {
        List<String> apps = Host.setting("runModeAppBlacklist", Collections.<String>emptyList());
        return apps.isEmpty() ? null : new QFilter[] {new QFilter(fieldName, "not in", apps)};
    }
}
