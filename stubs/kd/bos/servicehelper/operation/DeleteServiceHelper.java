// Stand-in of the platform's delete service: removes rows of the entity from the host's business-data store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Host;

public class DeleteServiceHelper {
    public static int delete(IDataEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += Host.data().delete(type.getName(), pk) ? 1 : 0;
        }
        return count;
    }
}
