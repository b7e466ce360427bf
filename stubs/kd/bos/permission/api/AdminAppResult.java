// Stand-in of the platform's admin app range of a user: whether a range applies, and its app ids.
package kd.bos.permission.api;

import java.util.HashSet;
import java.util.Set;

public class AdminAppResult {
    private final boolean needAdminAppRange;
    private final Set<String> appIds;

    public AdminAppResult(boolean needAdminAppRange, Set<String> appIds) {
        this.needAdminAppRange = needAdminAppRange;
        this.appIds = appIds == null ? new HashSet<>() : appIds;
    }

    public boolean needAdminAppRange() {
        return needAdminAppRange;
    }

    public Set<String> getAppIds() {
        return appIds;
    }
}
