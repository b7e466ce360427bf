// Stand-in of the platform's ORM: works on the host's business-data store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public boolean exists(String entityName, Object pk) {
        return Host.data().exists(entityName, pk);
    }

    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(Host.data().type(entityName), null);
        rows.addAll(Host.data().query(entityName, filters));
        return rows;
    }
}
