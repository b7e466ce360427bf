// Stand-in of the platform's business-data writer.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Host;

public class BusinessDataWriter {
    public static void clearDataEntityCache(IDataEntityType type) {
        Host.data().clearCache(type.getName());
    }
}
