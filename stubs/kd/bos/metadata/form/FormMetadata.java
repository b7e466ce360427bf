// Stand-in of the platform's form metadata: a flat item list, indexed into a tree under the root FormAp; the root
// item follows the form's id, key and name, and the bound entity metadata gives fields and entries to the controls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Host;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.MetaBuildContext;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadata extends AbstractMetadata {
    private List<ControlAp<?>> items = new ArrayList<>();
    private String entityId;
    private String srcBizObjId;
    private MetaBuildContext buildContext;
    private EntityMetadata entityMetadata;
    private FormAp rootAp;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setItems(List<ControlAp<?>> items) {
        this.items = items;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getSrcBizObjId() {
        return srcBizObjId;
    }

    public void setSrcBizObjId(String srcBizObjId) {
        this.srcBizObjId = srcBizObjId;
    }

    public MetaBuildContext getBuildContext() {
        return buildContext;
    }

    public void setBuildContext(MetaBuildContext buildContext) {
        this.buildContext = buildContext;
    }

    /** A new id also moves the root item and its children to it. */
    @Override
    public void setId(String id) {
        ControlAp<?> root = items.isEmpty() ? null : items.get(0);
        if (root != null && root.getId() == null) {
            root.setId(id);
        } else if (root != null && !root.getId().equals(id)) {
            for (ControlAp<?> item : items) {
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
        if (!items.isEmpty()) {
            items.get(0).setKey(key);
        }
    }

    @Override
    public void setName(LocaleString name) {
        super.setName(name);
        if (!items.isEmpty()) {
            items.get(0).setName(name);
        }
    }

    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    /** The number of the form's business application, from the application store; null without one. */
    public String getBizappNumber() {
        if (getBizappId() == null) {
            return null;
        }
        kd.bos.dataentity.entity.DynamicObject app = Host.data().load("bos_devportal_bizapp", getBizappId());
        return app == null ? null : app.getString("number");
    }

    /** Links each item under the container named by its ParentId, and each control to its field or entry. */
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
            if (entityMetadata != null && item instanceof FieldAp) {
                EntityItem<?> field = entityMetadata.getItemById(((FieldAp) item).getFieldId());
                ((FieldAp) item).bindField(field instanceof Field ? (Field<?>) field : null);
            }
            if (entityMetadata != null && item instanceof EntryAp) {
                EntityItem<?> entry = entityMetadata.getItemById(((EntryAp) item).getEntryId());
                ((EntryAp) item).bindEntry(entry instanceof EntryEntity ? (EntryEntity) entry : null);
            }
        }
    }

    public void createIndex(boolean reset) {
        createIndex();
    }

    /** The root control as last indexed: a form whose items no longer hold it keeps the root it had. */
    public FormAp getRootAp() {
        createIndex();
        for (ControlAp<?> item : items) {
            if (item instanceof FormAp) {
                rootAp = (FormAp) item;
                break;
            }
        }
        return rootAp;
    }

    /** Names the form's root control (the caller adds it to the items). */
    public void setRootAp(FormAp rootAp) {
        this.rootAp = rootAp;
    }

    /** The designer's controls: the root control and, below it, its children, each {Id, Key, _Type_, Items}. */
    public Map<String, Object> builderDesgnerControls() {
        ControlAp<?> root = getRootAp();
        return root == null ? new java.util.LinkedHashMap<>() : designerControl(root);
    }

    private static Map<String, Object> designerControl(ControlAp<?> ap) {
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("Id", ap.getId());
        m.put("Key", ap.getKey());
        m.put("_Type_", ap.getClass().getSimpleName());
        if (ap instanceof ContainerAp) {
            List<Map<String, Object>> children = new ArrayList<>();
            for (ControlAp<?> child : ((ContainerAp<?>) ap).getItems()) {
                children.add(designerControl(child));
            }
            m.put("Items", children);
        }
        return m;
    }

    /** The item with this id, else the one with this key. */
    public ControlAp<?> getItem(String idOrKey) {
        ControlAp<?> found = getItemById(idOrKey);
        if (found == null) {
            for (ControlAp<?> item : items) {
                if (idOrKey != null && idOrKey.equalsIgnoreCase(item.getKey())) {
                    return item;
                }
            }
        }
        return found;
    }

    /** The item with this key, or null. */
    public ControlAp<?> getItemByKey(String key) {
        for (ControlAp<?> item : items) {
            if (key != null && key.equalsIgnoreCase(item.getKey())) {
                return item;
            }
        }
        return null;
    }

    /** Starts a batch of changes to the items (the index is rebuilt by createIndex). */
    public void beginInit() {
    }

    public void endInit() {
    }

    public ControlAp<?> getItemById(String id) {
        for (ControlAp<?> item : items) {
            if (id != null && id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    /** The design content: the form's design map and, when one is bound, its entity's. */
    @Override
    public Map<String, Object> buildDesignMeta(String lang) {
        Map<String, Object> design = super.buildDesignMeta(lang);
        if (entityMetadata != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> localeItems = (Map<String, Object>) design.get("localeItems");
            List<Map<String, Object>> entityItems = new ArrayList<>();
            design.put("entitymeta", kd.bos.host.BeanMaps.toDesignMap(entityMetadata, lang, entityItems));
            localeItems.put("entity", entityItems);
        }
        return design;
    }
}
