// Stand-in of the platform's business-data service: loads rows from the host's business-data store.
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return Host.data().load(entityName, pk);
    }

    /** The first row passing the filters; a selected path through a referenced row ("a.b") is readable by that name. */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Host.data().query(entityName, filters);
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        for (String field : selectProperties.split(",")) {
            if (field.trim().contains(".")) {
                row.set(field.trim(), QueryServiceHelper.value(row, field.trim()));
            }
        }
        return row;
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /** The rows passing the filters, sorted by orderBy ("field [asc|desc], ..."). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        // Here selectProperties is ignored and every stored property is returned, while the
        // platform's load fills only the listed properties.
        List<DynamicObject> rows = Host.data().query(entityName, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> c = Comparator.comparing(o -> (Comparable) o.get(words[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            rows.sort(order);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Host.data().load(entityName, pk);
    }

    /**
     * The selectProperties argument is ignored in this stub, so the whole stored row comes back,
     * whereas the platform loads only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Host.data().load(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Host.data().query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : Host.data().query(entityName, filters)) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Host.data().load(entityName, pk);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Host.data().type(entityName));
    }
}
