// Stand-in of the platform's user service, over the bos_user rows of the business-data store.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public class UserServiceHelper {
    /** The department of the user's main (not part-time) job, 0 when none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = Host.data().load("bos_user", userId);
        if (user != null) {
            for (DynamicObject job : user.getDynamicObjectCollection("entryentity")) {
                Object dpt = job.get("dpt");
                if (!job.getBoolean("ispartjob") && dpt != null) {
                    return Long.parseLong(String.valueOf(dpt instanceof DynamicObject ? ((DynamicObject) dpt).getPkValue() : dpt));
                }
            }
        }
        return 0L;
    }
}
