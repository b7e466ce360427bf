// Stand-in of the platform's query helper: rows of the business store with just the selected fields.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Host.data().query(entityName, filters);
        return rows.isEmpty() ? null : select(entityName, rows.get(0), selectFields);
    }

    /** A query row: one plain value per selected field ("a.b" reads b of the referenced row a). */
    private static DynamicObject select(String entityName, DynamicObject row, String selectFields) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String f : selectFields.split(",")) {
            type.registerSimpleProperty(f.trim(), Object.class, null);
        }
        DynamicObject out = new DynamicObject(type);
        for (String f : selectFields.split(",")) {
            Object v = row;
            for (String part : f.trim().split("\\.")) {
                v = v instanceof DynamicObject ? ((DynamicObject) v).get(part) : null;
            }
            out.set(f.trim(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return out;
    }

    /** The rows of the entity that pass the filters, each with one plain value per selected field. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String f : selectFields.split(",")) {
            type.registerSimpleProperty(f.trim(), Object.class, null);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (DynamicObject row : Host.data().query(entityName, filters)) {
            rows.add(select(entityName, row, selectFields));
        }
        return rows;
    }
}
