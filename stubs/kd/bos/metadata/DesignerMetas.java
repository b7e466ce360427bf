// Stand-in of the platform's design rows of a page (form, entity and their rows per language), as the metadata XML
// editor takes and gives them.
package kd.bos.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.BeanMaps;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;

public class DesignerMetas {
    private List<AbstractDesignMeta> items = new ArrayList<>();

    public List<AbstractDesignMeta> getItems() {
        return items;
    }

    public void setItems(List<AbstractDesignMeta> items) {
        this.items = items;
    }

    public DesignFormMeta getDesignFormMeta() {
        return first(DesignFormMeta.class);
    }

    public DesignEntityMeta getDesignEntityMeta() {
        return first(DesignEntityMeta.class);
    }

    public List<DesignFormMetaL> getDesignFormMetaL() {
        return all(DesignFormMetaL.class);
    }

    public List<DesignEntityMetaL> getDesignEntityMetaL() {
        return all(DesignEntityMetaL.class);
    }

    private <T> T first(Class<T> type) {
        List<T> list = all(type);
        return list.isEmpty() ? null : list.get(0);
    }

    private <T> List<T> all(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (AbstractDesignMeta item : items) {
            if (type.isInstance(item)) {
                list.add(type.cast(item));
            }
        }
        return list;
    }

    /** The rows as JSON: {Items: [row maps, each with its _Type_]}. */
    public String toJsonString() {
        List<Object> rows = new ArrayList<>();
        for (AbstractDesignMeta item : items) {
            rows.add(BeanMaps.toMap(item));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Items", rows);
        return SerializationUtils.toJsonString(m);
    }
}
