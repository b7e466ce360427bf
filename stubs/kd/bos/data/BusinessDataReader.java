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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.DbTypeConverter;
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

    /** A mapped class's row of its table, by primary key, as the bean (null when absent); a design row class with no table
     *  of its own is read from the stored design maps; else a store row by id. */
    public static Object read(Object pk, IDataEntityType type, Boolean loadReferenceData) {
        if (!(type instanceof DataEntityType)) {
            return Host.data().load(type.getName(), pk);
        }
        DataEntityType dt = (DataEntityType) type;
        if (dt.getAlias() == null && kd.bos.metadata.AbstractDesignMeta.class.isAssignableFrom(dt.getBeanClass())) {
            // a design row with no table of its own: the stored design map of the form (else the entity) with the id
            Map<String, Object> design = Host.meta().getForm(String.valueOf(pk));
            design = design != null ? design : Host.meta().getEntity(String.valueOf(pk));
            return design == null ? null : kd.bos.host.BeanMaps.toBean(design, dt.getBeanClass());
        }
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

    /** The entity's rows that pass the filters, holding the selected fields ("a,b" or "a.b" paths), by their id typed as the key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        IDataEntityProperty pk = type.getPrimaryKey();
        int dbType = pk instanceof ISimpleProperty ? ((ISimpleProperty) pk).getDbType() : java.sql.Types.VARCHAR;
        String[] fields = selectFields.split(",");
        DynamicObjectType selected = new DynamicObjectType(entityName);
        selected.registerSimpleProperty("id", Object.class, null);
        for (String f : fields) {
            selected.registerSimpleProperty(f.trim(), Object.class, null);
        }
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject obj : Host.data().query(entityName, filters)) {
            DynamicObject row = new DynamicObject(selected);
            Object id = DbTypeConverter.safeConvert(dbType, obj.getPkValue());
            row.set("id", id);
            for (String f : fields) {
                row.set(f.trim(), path(obj, f.trim()));
            }
            rows.put(id, row);
        }
        return rows;
    }

    private static Object path(DynamicObject obj, String path) {
        Object v = obj;
        for (String part : path.split("\\.")) {
            if (!(v instanceof DynamicObject) || !((DynamicObject) v).containsProperty(part)) {
                return null;
            }
            v = ((DynamicObject) v).get(part);
        }
        return v;
    }

    /** The stored row of the entity with this primary key. */
    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return Host.data().load(type.getName(), pk);
    }
}
