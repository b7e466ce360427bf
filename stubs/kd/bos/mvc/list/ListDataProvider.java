// Stand-in of the platform's list data provider: a page of the entity's stored rows that pass the list's filters.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private DynamicObjectType listType;
    private List<QFilter> qFilters;

    /** The list's row type: the fields it shows. */
    public void setListType(DynamicObjectType listType) {
        this.listType = listType;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public DynamicObjectCollection getData(int start, int count) {
        DynamicObjectCollection rows = new DynamicObjectCollection(listType, null);
        List<DynamicObject> stored = Host.data().query(listType.getName(), qFilters);
        for (int i = start; i < stored.size() && i < start + count; i++) {
            DynamicObject row = new DynamicObject(listType);
            for (DynamicProperty p : listType.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    row.set(p.getName(), stored.get(i).containsProperty(p.getName()) ? stored.get(i).get(p.getName()) : null);
                }
            }
            rows.add(row);
        }
        return rows;
    }
}
