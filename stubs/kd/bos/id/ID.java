// Stand-in of the platform's id generator: ids from the host's business-data store.
package kd.bos.id;

import kd.bos.host.Host;

public class ID {
    public static long genLongId() {
        return Host.data().newId();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return kd.bos.servicehelper.DBServiceHelper.genStringId();
    }
}
