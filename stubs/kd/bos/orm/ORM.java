// Stand-in of the platform's ORM: works on the host's business-data store.
package kd.bos.orm;

import kd.bos.host.Host;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public boolean exists(String entityName, Object pk) {
        return Host.data().exists(entityName, pk);
    }
}
