// Stand-in of the platform's save service: stores objects in the host's business-data store under their entity.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = Host.data().save(objs[i].getDynamicObjectType().getName(), objs[i]);
        }
        return pks;
    }
}
