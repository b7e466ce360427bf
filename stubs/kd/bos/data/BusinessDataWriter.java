// Stand-in of the platform's business-data writer.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Host;

public class BusinessDataWriter {
    public static void clearDataEntityCache(IDataEntityType type) {
        Host.data().clearCache(type.getName());
    }

    /** Saves the rows into the host's business-data store. */
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            Host.data().save(type.getName(), (kd.bos.dataentity.entity.DynamicObject) o);
        }
        return dataEntities;
    }

    /** Updates stored rows: the store keeps the rows as given. */
    public static void update(IDataEntityType type, Object[] dataEntities) {
        save(type, dataEntities);
    }
}
