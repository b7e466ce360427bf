// Stand-in of the platform's entity metadata helper: preserved properties and the model type of a form root.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.host.BeanMaps;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EntityMetadataUtil {
    /** Properties written even when they hold their default. */
    public static List<String> getPreservedPropertys() {
        return Arrays.asList("Id", "Key", "ParentId");
    }

    /** The model type whose forms have a root of this type. */
    public static String getModelTypeByForm(String formApType) {
        if (formApType == null) {
            return "DynamicFormModel";
        }
        switch (formApType) {
            case "BillFormAp":
                return "BillFormModel";
            case "BasedataFormAp":
                return "BaseFormModel";
            case "MobileBillFormAp":
                return "MobileBillFormModel";
            case "MobileFormAp":
                return "MobileFormModel";
            case "MobileListFormAp":
                return "MobileListModel";
            case "QueryListFormAp":
                return "QueryListModel";
            case "ListFormAp":
                return "BillListCardViewModel";
            default:
                return "DynamicFormModel";
        }
    }

    /** The entity metadata whose items are the given design maps. */
    public static EntityMetadata getEntityMetadata(List<Map<String, Object>> items) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(BeanMaps.TYPE, "EntityMetadata");
        map.put("Items", items);
        return BeanMaps.toBean(map, EntityMetadata.class);
    }

    /** The element bean of one design map. */
    public static EntityItem<?> getEntityItem(Map<String, Object> item) {
        return BeanMaps.toBean(item, EntityItem.class);
    }

    /**
     * The field tree of a bill from its entity items: {Id, Name, Items} of the root entity, with each item under the
     * item named by its ParentId; a leaf has no Items.
     */
    public static Map<String, Object> getBillFieldTree(List<Map<String, Object>> items) {
        Map<String, Map<String, Object>> nodes = new LinkedHashMap<>();
        for (Map<String, Object> item : items) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("Id", item.get("Id"));
            node.put("Name", item.get("Name") == null ? item.get("Key") : item.get("Name"));
            nodes.put(String.valueOf(item.get("Id")), node);
        }
        Map<String, Object> root = null;
        for (Map<String, Object> item : items) {
            Map<String, Object> node = nodes.get(String.valueOf(item.get("Id")));
            Map<String, Object> parent = item.get("ParentId") == null ? null : nodes.get(String.valueOf(item.get("ParentId")));
            if (parent != null && parent != node) {
                @SuppressWarnings("unchecked")
                List<Object> children = (List<Object>) parent.computeIfAbsent("Items", k -> new ArrayList<Object>());
                children.add(node);
            } else if (root == null) {
                root = node;
            }
        }
        return root == null ? new LinkedHashMap<>() : root;
    }

    /** The field columns of the entity's header: {fieldName, caption}. */
    public List<Map<String, Object>> getFilterColumns(EntityMetadata meta, GetFilterColumnsParameter parameter) {
        List<Map<String, Object>> columns = new ArrayList<>();
        kd.bos.metadata.entity.MainEntity root = meta.getRootEntity();
        for (EntityItem<?> item : meta.getItems()) {
            if (item instanceof kd.bos.metadata.entity.commonfield.Field && root != null && root.getId().equals(item.getParentId())) {
                Map<String, Object> column = new LinkedHashMap<>();
                column.put("fieldName", item.getKey());
                column.put("caption", item.getName() == null ? item.getKey() : item.getName().toString());
                columns.add(column);
            }
        }
        return columns;
    }

    /** The entity's fields as filter fields, which conditions may compare with. */
    public List<kd.bos.entity.filter.FilterField> getFilterFields(EntityMetadata meta) {
        kd.bos.entity.MainEntityType type = kd.bos.host.EntityTypes.of(meta);
        List<kd.bos.entity.filter.FilterField> fields = new ArrayList<>();
        for (EntityItem<?> item : meta.getItems()) {
            if (item instanceof kd.bos.metadata.entity.commonfield.Field && item.getKey() != null) {
                fields.add(kd.bos.entity.filter.FilterField.create(type, item.getKey()));
            }
        }
        return fields;
    }

    /** A list designer's field tree of the entity items: {Id, Name, Items} of the root entity holding each header
     *  field's entity tree nodes (a reference field's with the referenced entity's header fields). */
    public static Map<String, Object> getlistFieldTree(List<Map<String, Object>> items) {
        EntityMetadata meta = getEntityMetadata(items);
        Map<String, Object> root = new LinkedHashMap<>();
        kd.bos.metadata.entity.MainEntity entity = meta.getRootEntity();
        root.put("Id", entity == null ? null : entity.getKey());
        root.put("Name", entity == null || entity.getName() == null ? null : entity.getName().toString());
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (EntityItem<?> item : meta.getItems()) {
            if (!(item instanceof kd.bos.metadata.entity.commonfield.Field)) {
                continue;
            }
            kd.bos.metadata.entity.commonfield.Field<?> field = (kd.bos.metadata.entity.commonfield.Field<?>) item;
            field.setEntityMetadata(meta);
            if (field instanceof kd.bos.metadata.entity.businessfield.IBasedataField) {
                nodes.addAll(((kd.bos.metadata.entity.businessfield.IBasedataField) field).createEntityTreeNodes(true, 2));
            } else if (field instanceof kd.bos.metadata.entity.businessfield.IRefBillField) {
                nodes.addAll(((kd.bos.metadata.entity.businessfield.IRefBillField) field).createEntityTreeNodes(true, 2));
            } else {
                nodes.addAll(field.createEntityTreeNodes(true, 2, false));
            }
        }
        root.put("Items", nodes);
        return root;
    }

    /** The list field tree of an entity to a depth: {Id (the entity's key), Name, Items} with the header fields' entity
     *  tree nodes, then, with includeEntry, a node {Type "Entity", Id, Name, Items} per entry holding its fields' nodes
     *  (and its sub-entries') while the depth lasts. */
    public static Map<String, Object> getlistFieldTree(EntityMetadata meta, int level, boolean isAllNode, boolean includeEntry) {
        return entityNode(meta, meta.getRootEntity(), level, isAllNode, includeEntry);
    }

    private static Map<String, Object> entityNode(EntityMetadata meta, EntityItem<?> entity, int level, boolean isAllNode,
            boolean includeEntry) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("Id", entity == null ? null : entity.getKey());
        node.put("Name", entity == null || entity.getName() == null ? null : entity.getName().toString());
        List<Map<String, Object>> nodes = new ArrayList<>();
        List<Map<String, Object>> entries = new ArrayList<>();
        for (EntityItem<?> item : meta.getItems()) {
            if (entity == null || !entity.getId().equals(item.getParentId())) {
                continue;
            }
            if (item instanceof kd.bos.metadata.entity.commonfield.Field) {
                kd.bos.metadata.entity.commonfield.Field<?> field = (kd.bos.metadata.entity.commonfield.Field<?>) item;
                field.setEntityMetadata(meta);
                if (field instanceof kd.bos.metadata.entity.businessfield.IBasedataField) {
                    nodes.addAll(((kd.bos.metadata.entity.businessfield.IBasedataField) field).createEntityTreeNodes(isAllNode, level - 1));
                } else if (field instanceof kd.bos.metadata.entity.businessfield.IRefBillField) {
                    nodes.addAll(((kd.bos.metadata.entity.businessfield.IRefBillField) field).createEntityTreeNodes(isAllNode, level - 1));
                } else {
                    nodes.addAll(field.createEntityTreeNodes(isAllNode, level - 1, true));
                }
            } else if (includeEntry && level > 1 && item instanceof kd.bos.metadata.entity.EntryEntity) {
                Map<String, Object> entry = entityNode(meta, item, level - 1, isAllNode, includeEntry);
                entry.put("Type", "Entity");
                entries.add(entry);
            }
        }
        nodes.addAll(entries);
        node.put("Items", nodes);
        return node;
    }

    /** A mobile list designer's field tree: as the list designer's. */
    public static Map<String, Object> getMoblistFieldTree(List<Map<String, Object>> items) {
        return getlistFieldTree(items);
    }
}
