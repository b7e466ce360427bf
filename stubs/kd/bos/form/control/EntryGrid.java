// Stand-in of the platform's entry grid, showing the rows of the entry with the same key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.BindingContext;

public class EntryGrid extends AbstractGrid {
    /** The values a row sends to the client: its row index, then each property's value. */
    public List<Object> getRowBindValue(BindingContext ctx) {
        List<Object> values = new ArrayList<>();
        values.add(ctx.getRowIndex());
        DynamicObject row = (DynamicObject) ctx.getDataEntity();
        for (DynamicProperty p : row.getDynamicObjectType().getProperties()) {
            values.add(row.get(p.getName()));
        }
        return values;
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        state().put("column#" + fieldKey + "#" + property, value);
    }
}
