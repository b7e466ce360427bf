// Stand-in of the platform's item-class type field: the base entities a multi-type base-data field may refer to.
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;

public class ItemClassTypeField extends Field<Object> {
    private List<ItemClass> itemTypes = new ArrayList<>();

    public List<ItemClass> getItemTypes() {
        return itemTypes;
    }

    public void setItemTypes(List<ItemClass> itemTypes) {
        this.itemTypes = itemTypes;
    }
}
