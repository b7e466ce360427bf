// Stand-in of the platform's tree builders: form metadata from item maps, property and control trees.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.BeanMaps;
import kd.bos.host.Host;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;

@SuppressWarnings("unchecked")
public class FormTreeBuilder {
    /** A form from its flat item maps; the first is the root. */
    public static FormMetadata deserialzeFormMetadata(List<Map<String, Object>> items) {
        FormMetadata meta = new FormMetadata();
        for (Map<String, Object> map : items) {
            Object item = BeanMaps.toBean(map);
            if (item instanceof ControlAp) {
                meta.getItems().add((ControlAp<?>) item);
            }
        }
        if (!meta.getItems().isEmpty()) {
            meta.setId(meta.getItems().get(0).getId());
            meta.setKey(meta.getItems().get(0).getKey());
        }
        meta.createIndex();
        return meta;
    }

    /** The tree of the form's controls under its root. */
    public static TreeNode buildFormFieldControlsTree(FormMetadata meta, ControlsTreeBuildOption option) {
        FormAp root = meta.getRootAp();
        if (root == null) {
            return null;
        }
        return controlNode(root, null);
    }

    private static TreeNode controlNode(ControlAp<?> ap, String parentId) {
        TreeNode node = new TreeNode(parentId, ap.getKey(), ap.getName() == null ? ap.getKey() : ap.getName().toString());
        if (ap instanceof ContainerAp) {
            for (ControlAp<?> child : ((ContainerAp<?>) ap).getItems()) {
                node.addChild(controlNode(child, ap.getKey()));
            }
        }
        return node;
    }

    /**
     * The tree of a form's controls (by their maps): the root, then each control the option lets through (id = key); the
     * children of a control it leaves out move up to the control's parent.
     */
    public static TreeNode buildControlsTree(List<Map<String, Object>> formItems, ControlsTreeBuildOption option) {
        FormAp root = deserialzeFormMetadata(formItems).getRootAp();
        if (root == null) {
            return new TreeNode("", "", "");
        }
        TreeNode node = new TreeNode("", root.getKey(), root.getName() == null ? root.getKey() : root.getName().toString());
        addControls(node, root, option);
        return node;
    }

    private static void addControls(TreeNode node, ContainerAp<?> container, ControlsTreeBuildOption option) {
        for (ControlAp<?> child : container.getItems()) {
            TreeNode target = node;
            if (option == null || option.isValid(child)) {
                target = new TreeNode(node.getId(), child.getKey(), child.getName() == null ? child.getKey() : child.getName().toString());
                node.addChild(target);
            }
            if (child instanceof ContainerAp) {
                addControls(target, (ContainerAp<?>) child, option);
            }
        }
    }

    /**
     * The fields of a form: the entity field tree of its entity, limited as the option says, without the fields whose
     * control is of a class the option leaves out. A current entity that names an entry grid stands for its entry. With no
     * entity, the form's field controls under its root.
     */
    public static TreeNode buildFormFieldTree(List<Map<String, Object>> formItems, List<Map<String, Object>> entityItems,
            FormFieldTreeBuildOption option) {
        FormMetadata form = formItems == null ? new FormMetadata() : deserialzeFormMetadata(formItems);
        if (entityItems == null) {
            FormAp root = form.getRootAp();
            TreeNode node = root == null ? new TreeNode("", "", "")
                : new TreeNode("", root.getKey(), root.getName() == null ? root.getKey() : root.getName().toString());
            for (ControlAp<?> item : form.getItems()) {
                if (item instanceof kd.bos.metadata.form.control.FieldAp && option.isValid(item)) {
                    node.addChild(new TreeNode(node.getId(), item.getKey(), (item.getName() == null ? item.getKey() : item.getName().toString())
                        + "(" + item.getKey() + ")"));
                }
            }
            return node;
        }
        EntityFieldTreeBuildOption entityOption = new EntityFieldTreeBuildOption();
        String current = option.getCurrentEntityId();
        ControlAp<?> currentAp = current == null ? null : form.getItemById(current);
        if (currentAp instanceof kd.bos.metadata.form.control.EntryAp) {
            current = ((kd.bos.metadata.form.control.EntryAp) currentAp).getEntryId();
        }
        entityOption.setCurrentEntity(current);
        entityOption.setIncludeParentEntity(option.isIncludeParentEntity());
        entityOption.setIncludeChildEntity(option.isIncludeChildEntity());
        entityOption.setOnlyBillHead(option.isOnlyBillHead());
        entityOption.setIncludeBDRefProp(false);
        Set<String> leftOut = new HashSet<>();
        for (ControlAp<?> item : form.getItems()) {
            if (item instanceof kd.bos.metadata.form.control.FieldAp && !option.isValid(item)) {
                leftOut.add(((kd.bos.metadata.form.control.FieldAp) item).getFieldId());
            }
        }
        EntityMetadata entity = deserializeEntityMetadata(entityItems);
        for (EntityItem<?> item : entity.getItems()) {
            if (!(item instanceof Entity) && (leftOut.contains(item.getId()) || !option.isValid(item))) {
                leftOut.add(item.getKey());
            }
        }
        TreeNode root = buildEntityFieldsTree(entity, entityOption);
        removeNodes(root, leftOut);
        return root;
    }

    private static void removeNodes(TreeNode node, Set<String> ids) {
        if (node.getChildren() != null) {
            node.getChildren().removeIf(c -> c.isLeaf() && ids.contains(c.getId()));
            for (TreeNode c : node.getChildren()) {
                removeNodes(c, ids);
            }
        }
    }

    /** The entity's properties as a tree: header fields under the root, entry fields under their entry. */
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", type.getName(), type.getDisplayName().toString());
        root.setIsOpened(true);
        addProperties(root, type, "", option);
        return root;
    }

    private static void addProperties(TreeNode parent, DynamicObjectType type, String prefix, PropTreeBuildOption option) {
        for (DynamicProperty p : type.getProperties()) {
            boolean pk = p.getName().equalsIgnoreCase("id") || p.getName().equalsIgnoreCase("seq");
            if (pk && (option == null || !option.isIncludePKField())) {
                continue;
            }
            TreeNode node = new TreeNode(parent.getId(), prefix + p.getName(), p.getDisplayName().toString());
            parent.addChild(node);
            if (p instanceof DynamicCollectionProperty) {
                addProperties(node, ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), p.getName() + ".", option);
            }
        }
    }

    /** An entity from its flat item maps: entities and fields by _Type_, unknown types as plain fields or entries. */
    public static EntityMetadata deserializeEntityMetadata(List<Map<String, Object>> items) {
        EntityMetadata meta = new EntityMetadata();
        if (items == null) {
            return meta;
        }
        for (Map<String, Object> map : items) {
            Object item = BeanMaps.toBean(map);
            if (item == null) {
                String type = (String) map.get(BeanMaps.TYPE);
                item = type != null && type.endsWith("Entity") ? BeanMaps.toBean(map, EntryEntity.class) : BeanMaps.toBean(map, Field.class);
            }
            if (item instanceof EntityItem) {
                meta.getItems().add((EntityItem<?>) item);
            }
        }
        if (meta.getRootEntity() != null) {
            meta.setId(meta.getRootEntity().getId());
            meta.setKey(meta.getRootEntity().getKey());
        }
        return meta;
    }

    public static TreeNode buildEntityFieldsTree(List<Map<String, Object>> items, EntityFieldTreeBuildOption option) {
        return buildEntityFieldsTree(deserializeEntityMetadata(items), option);
    }

    /**
     * The entity's fields under their entities: the root entity, then its entries. Entity nodes have the entity key as
     * id; field nodes have the field key as id and "name(key)" as text, and basedata fields the properties of the
     * referenced entity below them ("field.prop"). The option limits the entities and the fields.
     */
    public static TreeNode buildEntityFieldsTree(EntityMetadata meta, EntityFieldTreeBuildOption option) {
        MainEntity rootEntity = meta.getRootEntity();
        if (rootEntity == null) {
            return new TreeNode("", "", "");
        }
        Set<String> shown = new HashSet<>();
        EntityItem<?> current = option.getCurrentEntity() == null ? null : meta.getItemById(option.getCurrentEntity());
        if (option.isOnlyBillHead()) {
            shown.add(rootEntity.getId());
        } else if (current instanceof Entity) {
            shown.add(current.getId());
            for (EntityItem<?> p = parentEntity(meta, current); p != null && option.isIncludeParentEntity(); p = parentEntity(meta, p)) {
                shown.add(p.getId());
            }
            if (option.isIncludeChildEntity()) {
                addChildEntities(meta, current.getId(), shown);
            }
        } else {
            for (EntityItem<?> item : meta.getItems()) {
                if (item instanceof Entity) {
                    shown.add(item.getId());
                }
            }
        }
        if (!option.isIncludeMainEntity() && current != rootEntity) {
            shown.remove(rootEntity.getId());
        }
        TreeNode root = entityNode(meta, rootEntity, "", shown, option);
        root.setIsOpened(true);
        return root;
    }

    private static EntityItem<?> parentEntity(EntityMetadata meta, EntityItem<?> item) {
        EntityItem<?> parent = item.getParentId() == null ? null : meta.getItemById(item.getParentId());
        return parent instanceof Entity && parent != item ? parent : null;
    }

    private static void addChildEntities(EntityMetadata meta, String entityId, Set<String> shown) {
        for (EntityItem<?> item : meta.getItems()) {
            if (item instanceof Entity && entityId.equals(item.getParentId()) && shown.add(item.getId())) {
                addChildEntities(meta, item.getId(), shown);
            }
        }
    }

    private static TreeNode entityNode(EntityMetadata meta, EntityItem<?> entity, String parentId, Set<String> shown,
            EntityFieldTreeBuildOption option) {
        String key = entity.getKey() == null ? entity.getId() : entity.getKey();
        TreeNode node = new TreeNode(parentId, key, entity.getName() == null ? key : entity.getName().toString());
        for (EntityItem<?> item : meta.getItems()) {
            if (item == entity || !entity.getId().equals(item.getParentId())) {
                continue;
            }
            if (item instanceof Entity) {
                TreeNode child = entityNode(meta, item, key, shown, option);
                if (!child.isLeaf()) {
                    node.addChild(child);
                }
            } else if (shown.contains(entity.getId()) && item.getKey() != null && option.isValid(item)) {
                TreeNode field = fieldNode(item, key, item.getKey());
                if (item instanceof BasedataField && option.isIncludeBDRefProp()) {
                    addRefProps(field, (BasedataField) item, option);
                }
                node.addChild(field);
            }
        }
        return node;
    }

    private static TreeNode fieldNode(EntityItem<?> field, String parentId, String id) {
        String name = field.getName() == null ? field.getKey() : field.getName().toString();
        return new TreeNode(parentId, id, name + "(" + id + ")");
    }

    private static void addRefProps(TreeNode fieldNode, BasedataField field, EntityFieldTreeBuildOption option) {
        String baseId = field.getBaseEntityId();
        Map<String, Object> base = baseId == null ? null : Host.meta().getEntity(baseId);
        if (base == null && baseId != null && Host.meta().idByNumber(baseId) != null) {
            base = Host.meta().getEntity(Host.meta().idByNumber(baseId));
        }
        if (base == null) {
            return;
        }
        Object items = base.get("Items");
        EntityMetadata baseMeta = deserializeEntityMetadata(items instanceof List ? (List<Map<String, Object>>) items : null);
        MainEntity baseRoot = baseMeta.getRootEntity();
        for (EntityItem<?> item : baseMeta.getItems()) {
            boolean matched = option.getMatchedClassTypes().contains(DynamicProperty.class) || option.isValid(item);
            if (baseRoot != null && baseRoot.getId().equals(item.getParentId()) && !(item instanceof Entity)
                    && item.getKey() != null && matched) {
                fieldNode.addChild(fieldNode(item, fieldNode.getId(), fieldNode.getId() + "." + item.getKey()));
            }
        }
    }

    /** The filter columns of an entity: a column per header field and per entry field ("entry.field"). */
    public static List<Map<String, Object>> buildFilterColumns(MainEntityType type, FilterFieldBuildOption option) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(columns, type, "", option);
        return columns;
    }

    private static void addColumns(List<Map<String, Object>> columns, DynamicObjectType type, String prefix,
            FilterFieldBuildOption option) {
        for (DynamicProperty p : type.getProperties()) {
            boolean pk = p.getName().equalsIgnoreCase("id") || p.getName().equalsIgnoreCase("seq");
            if (pk && (option == null || !option.isIncludePKField())) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                addColumns(columns, ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), p.getName() + ".", option);
                continue;
            }
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", prefix + p.getName());
            column.put("caption", p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString());
            columns.add(column);
        }
    }
}
