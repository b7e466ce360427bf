// Stand-in of the platform's id service: ids from the host's business-data store.
package kd.bos.id;

import kd.bos.host.Host;

public class IDService {
    public static IDService get() {
        return new IDService();
    }

    public long genLongId() {
        return Host.data().newId();
    }
}
