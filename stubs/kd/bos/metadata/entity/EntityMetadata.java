// Stand-in of the platform's entity metadata: a flat item list whose first main entity is the root.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {
    private List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public void setItems(List<EntityItem<?>> items) {
        this.items = items;
    }

    public MainEntity getRootEntity() {
        for (EntityItem<?> item : items) {
            if (item instanceof MainEntity) {
                return (MainEntity) item;
            }
        }
        return null;
    }

    public EntityItem<?> getItemById(String id) {
        for (EntityItem<?> item : items) {
            if (id != null && id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }
}
