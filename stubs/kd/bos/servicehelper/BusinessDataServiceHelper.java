// Stand-in of the platform's business-data service: loads rows from the host's business-data store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return Host.data().load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Host.data().query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
