// Stand-in of the platform's business-data reader: reads the host's business-data store through its cache, and the
// table rows of ORM-mapped classes from the embedded database.
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.clr.SimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Host;

public class BusinessDataReader {
    public static Map<Object, DynamicObject> loadFromCache(Object[] pkIds, MainEntityType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pkIds) {
            DynamicObject obj = Host.data().loadFromCache(type.getName(), pk);
            if (obj != null) {
                map.put(pk, obj);
            }
        }
        return map;
    }

    /** A mapped class's row of its table, by primary key, as the bean (null when absent); else a store row by id. */
    public static Object read(Object pk, IDataEntityType type, Boolean loadReferenceData) {
        if (!(type instanceof DataEntityType)) {
            return Host.data().load(type.getName(), pk);
        }
        DataEntityType dt = (DataEntityType) type;
        String sql = "select * from " + dt.getAlias() + " where " + ((SimpleProperty) dt.getPrimaryKey()).getAlias() + " = ?";
        return DB.query(DBRoute.meta, sql, new Object[] {pk}, rs -> {
            if (!rs.next()) {
                return null;
            }
            Object bean = dt.createInstance();
            for (SimpleProperty p : dt.getProperties()) {
                if (!p.isDbIgnore()) {
                    p.setValue(bean, rs.getObject(p.getAlias()));
                }
            }
            return bean;
        });
    }
}
