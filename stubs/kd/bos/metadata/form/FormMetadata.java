// Stand-in of the platform's form metadata: a flat item list, indexed into a tree under the root FormAp.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
    private List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setItems(List<ControlAp<?>> items) {
        this.items = items;
    }

    /** Links each item under the container named by its ParentId. */
    public void createIndex() {
        Map<String, ControlAp<?>> byId = new HashMap<>();
        for (ControlAp<?> item : items) {
            if (item instanceof ContainerAp) {
                ((ContainerAp<?>) item).getItems().clear();
            }
            byId.put(item.getId(), item);
        }
        for (ControlAp<?> item : items) {
            ControlAp<?> parent = item.getParentId() == null ? null : byId.get(item.getParentId());
            if (parent instanceof ContainerAp && parent != item) {
                ((ContainerAp<?>) parent).addItem(item);
            }
        }
    }

    public FormAp<?> getRootAp() {
        createIndex();
        for (ControlAp<?> item : items) {
            if (item instanceof FormAp) {
                return (FormAp<?>) item;
            }
        }
        return null;
    }

    public ControlAp<?> getItem(String id) {
        return getItemById(id);
    }

    public ControlAp<?> getItemById(String id) {
        for (ControlAp<?> item : items) {
            if (id != null && id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }
}
