// Stand-in of the platform's filter column element of a list's filter panel.
package kd.bos.metadata.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.ContainerAp;

public class FilterColumnAp extends ContainerAp<Object> {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    private String fieldName;

    /** The field path the column filters. */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The field path a filter column made from the entity tree node would filter: the node's Id. */
    public static String getFieldName(java.util.Map<String, Object> node) {
        Object id = node.get("Id");
        return id == null ? null : id.toString();
    }

    /** Binds the filter column to an entity tree node dragged onto the list: its field path. */
    public void setProperties(java.util.Map<String, Object> item) {
        Object id = item.get("Id");
        setFieldName(id == null ? null : id.toString());
    }
}
