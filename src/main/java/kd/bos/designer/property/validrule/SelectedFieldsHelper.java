/*
 * Keeps a checkable field tree and a selected-fields list in step for the validator pages. The
 * selected field ids are kept, in selection order, in the page cache, because the pages build a
 * new helper on every request. initSelectedFields restores a stored selection: found ids are
 * checked, their ancestors expanded and the list filled. Tree checks append new leaf fields and
 * drop unchecked ones; removals from the list uncheck the removed fields.
 */
package kd.bos.designer.property.validrule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;

public class SelectedFieldsHelper {

    private static final String CACHE_SELECTED_FIELDS = "selectedfieldids";
    private static final int DEPTH = 16;

    private final IFormView view;
    private final TreeView tree;
    private final F7SelectedList list;
    private final TreeNode root;

    public SelectedFieldsHelper(IFormView view, TreeView tree, F7SelectedList list, TreeNode root) {
        this.view = view;
        this.tree = tree;
        this.list = list;
        this.root = root;
    }

    public void initSelectedFields(List<String> ids) {
        List<String> selected = new ArrayList<>(10);
        List<TreeNode> nodes = new ArrayList<>(10);
        for (String id : ids) {
            TreeNode node = findNode(id);
            if (node != null && !selected.contains(id)) {
                selected.add(id);
                nodes.add(node);
            }
        }
        tree.checkNodes(nodes);
        for (TreeNode node : nodes) {
            String parentId = node.getParentid();
            while (StringUtils.isNotBlank(parentId)) {
                TreeNode parent = findNode(parentId);
                if (parent == null) {
                    break;
                }
                tree.expand(parentId);
                parentId = parent.getParentid();
                if (parentId != null && parentId.equals(parent.getId())) {
                    break;
                }
            }
        }
        update(selected);
    }

    /**
     * Takes the checked leaf fields from the tree: ids checked anew are appended and ids no
     * longer checked are dropped, so the list keeps the order of selection.
     */
    public void onTreeNodeCheck(boolean checked) {
        List<String> checkedLeaves = new ArrayList<>(10);
        for (String id : tree.getTreeState().getCheckedNodeIds()) {
            TreeNode node = findNode(id);
            if (node != null && node.isLeaf()) {
                checkedLeaves.add(id);
            }
        }
        List<String> selected = getSelectedFields();
        selected.removeIf(id -> !checkedLeaves.contains(id));
        for (String id : checkedLeaves) {
            if (!selected.contains(id)) {
                selected.add(id);
            }
        }
        update(selected);
    }

    /**
     * A single removal names the field id; any other removal clears the whole selection.
     */
    public void onSelectedListRemoveClick(F7SelectedListRemoveEvent e) {
        List<String> selected = getSelectedFields();
        if (e.getParam() instanceof String) {
            String id = (String) e.getParam();
            tree.uncheckNode(id);
            selected.remove(id);
        } else {
            tree.uncheckNodes(selected);
            selected.clear();
        }
        update(selected);
    }

    public List<String> getSelectedFields() {
        String json = view.getPageCache().get(CACHE_SELECTED_FIELDS);
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>(10);
        }
        return new ArrayList<>(SerializationUtils.fromJsonStringToList(json, String.class));
    }

    private TreeNode findNode(String id) {
        return root == null || id == null ? null : root.getTreeNode(id, DEPTH);
    }

    private void update(List<String> selected) {
        List<ValueTextItem> items = new ArrayList<>(selected.size());
        for (String id : selected) {
            TreeNode node = findNode(id);
            items.add(new ValueTextItem(id, node == null ? id : node.getText()));
        }
        list.removeAllItemsByClient();
        list.addItems(items);
        view.getPageCache().put(CACHE_SELECTED_FIELDS, SerializationUtils.toJsonString(selected));
    }
}
