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
}
