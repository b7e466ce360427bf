// Stand-in of the platform's element compare of two metadata documents (the deploy file content of a page: the JSON of
// its design maps): elements are matched by Id and placed under their ParentId; properties are compared as text,
// nested maps by dotted name and multi-language values by language (the caption).
package kd.bos.metadata.vercompare;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;

public class ElementCompare {
    private static final String TYPE = "_Type_";

    /** A document's design maps {formmeta, entitymeta} (a bare map is the form's); every element must have a type. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> design(String text) {
        Map<String, Object> design = SerializationUtils.fromJsonString(text, Map.class);
        if (design != null && !design.containsKey("formmeta") && !design.containsKey("entitymeta")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("formmeta", design);
            design = m;
        }
        for (Object doc : design.values()) {
            for (Map<String, Object> item : items((Map<String, Object>) doc)) {
                if (item.get(TYPE) == null || item.get(TYPE).toString().trim().isEmpty()) {
                    throw new IllegalArgumentException("element " + item.get("Id") + " type is blank");
                }
            }
        }
        return design;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Map<String, Object> doc) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (doc != null && doc.get("Items") instanceof List) {
            for (Object o : (List<Object>) doc.get("Items")) {
                if (o instanceof Map) {
                    list.add((Map<String, Object>) o);
                }
            }
        }
        return list;
    }

    /** The node of a document (form or entity metadata) with its elements below it; it hangs under the tree's root,
     *  whose id is empty. */
    public static DcTreeNode document(String key, Map<String, Object> curr, Map<String, Object> base) {
        Map<String, Object> either = curr != null ? curr : base;
        DcTreeNode doc = element(key, "", String.valueOf(either.get(TYPE)), curr, base);
        Map<String, Map<String, Object>> currItems = byId(curr);
        Map<String, Map<String, Object>> baseItems = byId(base);
        Set<String> ids = new LinkedHashSet<>(currItems.keySet());
        ids.addAll(baseItems.keySet());
        Map<String, DcTreeNode> nodes = new LinkedHashMap<>();
        for (String id : ids) {
            nodes.put(id, element(key + ":" + id, null, null, currItems.get(id), baseItems.get(id)));
        }
        for (String id : ids) {
            Map<String, Object> item = currItems.containsKey(id) ? currItems.get(id) : baseItems.get(id);
            Object parentId = item.get("ParentId");
            DcTreeNode parent = parentId == null || Objects.equals(parentId, id) ? null : nodes.get(parentId.toString());
            DcTreeNode node = nodes.get(id);
            node.setParentId(parent == null ? doc.getId() : parent.getId());
            (parent == null ? doc : parent).getChildren().add(node);
        }
        return doc;
    }

    private static Map<String, Map<String, Object>> byId(Map<String, Object> doc) {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        for (Map<String, Object> item : items(doc)) {
            map.put(String.valueOf(item.get("Id")), item);
        }
        return map;
    }

    /** One element: added (only current), removed (only base), edited (other values) or unchanged; an edited one
     *  lists the properties that changed, the others all their properties. */
    public static DcTreeNode element(String id, String parentId, String text, Map<String, Object> curr, Map<String, Object> base) {
        Map<String, Object> either = curr != null ? curr : base;
        DcTreeNode node = new DcTreeNode();
        node.setId(id);
        node.setParentId(parentId);
        node.setType(either.get(TYPE) == null ? null : either.get(TYPE).toString());
        node.setText(text != null ? text : label(either));
        Map<String, String[]> currProps = new LinkedHashMap<>();
        Map<String, String[]> baseProps = new LinkedHashMap<>();
        flatten("", curr, currProps);
        flatten("", base, baseProps);
        Set<String> keys = new LinkedHashSet<>(currProps.keySet());
        keys.addAll(baseProps.keySet());
        List<Map<String, String>> all = new ArrayList<>();
        List<Map<String, String>> changed = new ArrayList<>();
        for (String k : keys) {
            String[] c = currProps.get(k);
            String[] b = baseProps.get(k);
            String[] nameCaption = c != null ? c : b;
            Map<String, String> p = new LinkedHashMap<>();
            p.put("name", nameCaption[0]);
            p.put("caption", nameCaption[1]);
            p.put("baseValue", b == null ? null : b[2]);
            p.put("currValue", c == null ? null : c[2]);
            all.add(p);
            if (!Objects.equals(p.get("baseValue"), p.get("currValue"))) {
                changed.add(p);
            }
        }
        if (curr == null) {
            node.setStatus("remove");
        } else if (base == null) {
            node.setStatus("add");
        } else if (!changed.isEmpty()) {
            node.setStatus("edit");
        }
        node.setProperties("edit".equals(node.getStatus()) ? changed : all);
        return node;
    }

    /** An element's label: its name in the current language with its key, else its key, type or id. */
    @SuppressWarnings("unchecked")
    private static String label(Map<String, Object> item) {
        Object name = item.get("Name");
        if (name instanceof Map) {
            Map<String, Object> names = (Map<String, Object>) name;
            name = names.get(Lang.get().name()) != null ? names.get(Lang.get().name()) : names.get("zh_CN");
        }
        Object key = item.get("Key");
        if (name != null && key != null) {
            return name + "(" + key + ")";
        }
        return String.valueOf(name != null ? name : key != null ? key : item.get(TYPE) != null ? item.get(TYPE) : item.get("Id"));
    }

    /** The element's properties as {name|caption: [name, caption, text]}, leaving out its child elements (Items). */
    @SuppressWarnings("unchecked")
    private static void flatten(String prefix, Map<String, Object> map, Map<String, String[]> out) {
        if (map == null) {
            return;
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String name = prefix + e.getKey();
            Object v = e.getValue();
            if (prefix.isEmpty() && "Items".equals(e.getKey()) || v == null) {
                continue;
            }
            if (v instanceof Map && OrmLocaleValue.isLocaleMap((Map<?, ?>) v)) {
                for (Map.Entry<String, Object> l : ((Map<String, Object>) v).entrySet()) {
                    out.put(name + "|" + l.getKey(), new String[] {name, l.getKey(), String.valueOf(l.getValue())});
                }
            } else if (v instanceof Map) {
                flatten(name + ".", (Map<String, Object>) v, out);
            } else {
                out.put(name + "|", new String[] {name, "", v instanceof List ? SerializationUtils.toJsonString(v) : String.valueOf(v)});
            }
        }
    }

    /** The nodes that changed or hold changes, each with only such children. */
    public static List<DcTreeNode> onlyDiff(List<DcTreeNode> nodes) {
        List<DcTreeNode> list = new ArrayList<>();
        for (DcTreeNode n : nodes) {
            if (n.hasDiff()) {
                n.setChildren(onlyDiff(n.getChildren()));
                list.add(n);
            }
        }
        return list;
    }
}
