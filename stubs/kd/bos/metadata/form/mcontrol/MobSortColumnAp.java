// Stand-in of the platform's sort column of a mobile list: the field it sorts by.
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.form.ControlAp;

public class MobSortColumnAp extends ControlAp<Object> {
    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** Binds the sort column to an entity tree node dragged onto the list: its field path. */
    public void setProperties(java.util.Map<String, Object> item) {
        Object id = item.get("Id");
        setFieldName(id == null ? null : id.toString());
    }
}
