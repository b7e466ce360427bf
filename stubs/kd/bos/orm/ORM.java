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

    /** The rows of the entity passing the filters, with the selected fields ("a,b" or "a, b") in that order. */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        java.util.List<String> fields = new java.util.ArrayList<>();
        for (String f : selectFields.split(",")) {
            fields.add(f.trim());
        }
        java.util.List<kd.bos.algo.Row> rows = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject o : Host.data().query(entityName, filters)) {
            java.util.List<Object> values = new java.util.ArrayList<>();
            for (String f : fields) {
                Object v = o.get(f);
                values.add(v instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue() : v);
            }
            rows.add(new kd.bos.algo.Row(fields, values));
        }
        return new kd.bos.algo.DataSet(rows);
    }
}
