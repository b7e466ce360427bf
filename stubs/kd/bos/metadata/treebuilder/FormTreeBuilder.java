// Stand-in of the platform's tree builders: form metadata from item maps, property and control trees.
package kd.bos.metadata.treebuilder;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.BeanMaps;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;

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
        FormAp<?> root = meta.getRootAp();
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
}
