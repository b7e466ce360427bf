// Stand-in of the platform's query service: flat rows of the selected fields (with aliases) from the business-data
// store; selecting fields of an entry gives one row per entry row (none: one row), and filters apply to each row.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

/**
 * Each call reads every row of the entity from Host.data() and then expands entry rows, tests the
 * filters with QFilter.testAll, sorts and renames to aliases, all in memory; queryOne runs this
 * full query too and keeps only the first row.
 */
public class QueryServiceHelper {
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> fields = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            String[] parts = f.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                fields.add(new String[] {parts[0], parts[parts.length - 1]});
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : Host.data().query(entityName)) {
            String entry = null;
            for (String[] f : fields) {
                String first = f[0].split("\\.")[0];
                if (f[0].contains(".") && obj.get(first) instanceof DynamicObjectCollection) {
                    entry = first;
                }
            }
            if (entry == null) {
                rows.add(obj);
                continue;
            }
            DynamicObjectCollection entryRows = obj.getDynamicObjectCollection(entry);
            if (entryRows.isEmpty()) {
                rows.add(withEntryRow(obj, entry, null));
            }
            for (DynamicObject r : entryRows) {
                rows.add(withEntryRow(obj, entry, r));
            }
        }
        rows.removeIf(row -> !QFilter.testAll(row, filters));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy));
        }
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String[] f : fields) {
            if (type.getProperty(f[1]) == null) {
                type.registerProperty(new FieldProp(f[1], Object.class, null));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (DynamicObject row : rows) {
            DynamicObject r = new DynamicObject(type);
            for (String[] f : fields) {
                r.set(f[1], value(row, f[0]));
            }
            result.add(r);
        }
        return result;
    }

    /** The header joined with one row of its entry (none: the entry left empty). */
    private static DynamicObject withEntryRow(DynamicObject obj, String entry, DynamicObject entryRow) {
        DynamicObject joined = new DynamicObject(obj.getDynamicObjectType());
        for (java.util.Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            joined.set(e.getKey(), e.getValue());
        }
        DynamicObjectCollection one = new DynamicObjectCollection(obj.getDynamicObjectCollection(entry).getDynamicObjectType(), joined);
        if (entryRow != null) {
            one.add(entryRow);
        }
        joined.set(entry, one);
        return joined;
    }

    /** The value at a dotted path; a referenced row gives its id. */
    static Object value(DynamicObject row, String path) {
        Object cur = row;
        for (String seg : path.split("\\.")) {
            if (cur instanceof DynamicObjectCollection) {
                cur = ((DynamicObjectCollection) cur).isEmpty() ? null : ((DynamicObjectCollection) cur).get(0);
            }
            if (!(cur instanceof DynamicObject) || !((DynamicObject) cur).containsProperty(seg)) {
                return null;
            }
            cur = ((DynamicObject) cur).get(seg);
        }
        if (cur instanceof DynamicObjectCollection) {
            cur = ((DynamicObjectCollection) cur).isEmpty() ? null : ((DynamicObjectCollection) cur).get(0);
        }
        return cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur;
    }

    /** "f1, f2 desc": each field ascending unless desc, empty values first. */
    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> c = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] t = part.trim().split("\\s+");
            if (t[0].isEmpty()) {
                continue;
            }
            Comparator<DynamicObject> one = (a, b) -> compare(value(a, t[0]), value(b, t[0]));
            c = c.thenComparing(t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? one.reversed() : one);
        }
        return c;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        // Values that are not both numbers, dates among them, compare by their text here, so dates
        // do not sort by time as they do in the platform's query.
        return a.toString().compareTo(b.toString());
    }

    /** The rows of the entity that pass the filters as a data set of the selected fields, in store order. */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        List<String> fields = new java.util.ArrayList<>();
        for (String f : selectFields.split(",")) {
            fields.add(f.trim());
        }
        List<kd.bos.algo.Row> rows = new java.util.ArrayList<>();
        // orderBys and algoKey are never used, so the data set keeps store order, whereas the
        // platform sorts by orderBys.
        for (DynamicObject row : query(entityName, selectFields, filters)) {
            List<Object> values = new java.util.ArrayList<>();
            for (String f : fields) {
                values.add(row.get(f));
            }
            rows.add(new kd.bos.algo.Row(fields, values));
        }
        return new kd.bos.algo.DataSet(rows);
    }
}
