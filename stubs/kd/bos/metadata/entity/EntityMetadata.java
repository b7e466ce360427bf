// Stand-in of the platform's entity metadata: a flat item list whose first main entity is the root; the root
// follows the metadata's id, key and name, and indexing links each entity to the items under it.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata extends AbstractMetadata {
    private List<EntityItem<?>> items = new ArrayList<>();
    private MainEntity rootEntity;

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public void setItems(List<EntityItem<?>> items) {
        this.items = items;
    }

    /** A new id also moves the root entity and the items under it to it. */
    @Override
    public void setId(String id) {
        MainEntity root = getRootEntity();
        if (root != null && root.getId() != null && !root.getId().equals(id)) {
            for (EntityItem<?> item : items) {
                if (root.getId().equals(item.getParentId())) {
                    item.setParentId(id);
                }
            }
            root.setId(id);
        }
        super.setId(id);
    }

    @Override
    public void setKey(String key) {
        super.setKey(key);
        if (getRootEntity() != null) {
            getRootEntity().setKey(key);
        }
    }

    @Override
    public void setName(LocaleString name) {
        super.setName(name);
        if (getRootEntity() != null) {
            getRootEntity().setName(name);
        }
    }

    @Override
    protected String getDesignMetaKey() {
        return "entitymeta";
    }

    /** The first main entity as last found: metadata whose items no longer hold it keeps the root it had. */
    public MainEntity getRootEntity() {
        for (EntityItem<?> item : items) {
            if (item instanceof MainEntity) {
                rootEntity = (MainEntity) item;
                break;
            }
        }
        return rootEntity;
    }

    public EntityItem<?> getItemById(String id) {
        for (EntityItem<?> item : items) {
            if (id != null && id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    public Field<?> getFieldById(String id) {
        EntityItem<?> item = getItemById(id);
        return item instanceof Field ? (Field<?>) item : null;
    }

    public Field<?> getFieldByKey(String key) {
        for (EntityItem<?> item : items) {
            if (item instanceof Field && key != null && key.equals(item.getKey())) {
                return (Field<?>) item;
            }
        }
        return null;
    }

    public EntryEntity getEntryById(String id) {
        EntityItem<?> item = getItemById(id);
        return item instanceof EntryEntity ? (EntryEntity) item : null;
    }

    /** The main entity and every entry, each with the items under it. */
    public List<Entity<?, ?>> getEntitys() {
        createIndex();
        List<Entity<?, ?>> list = new ArrayList<>();
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                list.add((Entity<?, ?>) item);
            }
        }
        return list;
    }

    /** The database route of the root entity. */
    public String getDBRouteKey() {
        MainEntity root = getRootEntity();
        return root == null ? null : root.getdbRoute();
    }

    /** Links each entity to the items whose ParentId names it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void createIndex() {
        getRootEntity();
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                ((Entity) item).getItems().clear();
            }
        }
        for (EntityItem<?> item : items) {
            EntityItem<?> parent = item.getParentId() == null ? null : getItemById(item.getParentId());
            if (parent instanceof Entity && parent != item) {
                ((Entity) parent).getItems().add(item);
            }
        }
    }

    public void createIndex(boolean reset) {
        createIndex();
    }

    public boolean isEnableGlobalExtLimits() {
        return Boolean.TRUE.equals(getEnableGlobalExtLimits());
    }

    /** The designer's entity tree: {Id, Name, Items} of the root entity, each item under the item its ParentId names. */
    @SuppressWarnings("unchecked")
    public java.util.Map<String, Object> buildDesgnerTree() {
        Object items = kd.bos.host.BeanMaps.toMap(this).get("Items");
        return kd.bos.metadata.dao.EntityMetadataUtil.getBillFieldTree(items instanceof List
            ? (List<java.util.Map<String, Object>>) items : new ArrayList<java.util.Map<String, Object>>());
    }
}
