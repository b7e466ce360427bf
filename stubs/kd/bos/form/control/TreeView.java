// Stand-in of the platform's tree view: nodes, focus and checked ids are client state kept by the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener l) {
        if (!nodeClickListeners.contains(l)) {
            nodeClickListeners.add(l);
        }
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener l) {
        if (!checkListeners.contains(l)) {
            checkListeners.add(l);
        }
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener l) {
        if (!queryListeners.contains(l)) {
            queryListeners.add(l);
        }
    }

    @SuppressWarnings("unchecked")
    private List<TreeNode> roots() {
        return (List<TreeNode>) state().computeIfAbsent("nodes", k -> new ArrayList<TreeNode>());
    }

    /** Every node shown, roots first, for the host's lookups. */
    public List<TreeNode> getRootNodes() {
        return roots();
    }

    public void addNode(TreeNode node) {
        if (node == null) {
            return;
        }
        TreeNode parent = node.getParentid() == null ? null : findNode(node.getParentid());
        if (parent != null && parent != node && !java.util.Objects.equals(parent.getId(), node.getId())) {
            parent.addChild(node);
        } else if (parent != null && parent != node && roots().contains(parent)) {
            // the node is its own parent (a root): it replaces the root of that id
            roots().set(roots().indexOf(parent), node);
        } else {
            roots().add(node);
        }
    }

    public void addNodes(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            addNode(n);
        }
    }

    public void deleteAllNodes() {
        roots().clear();
        state().remove("focus");
        state().remove("checked");
    }

    public void deleteNode(String nodeId) {
        roots().removeIf(n -> nodeId.equals(n.getId()));
        for (TreeNode n : roots()) {
            n.deleteChildNode(nodeId);
        }
    }

    public void updateNode(TreeNode node) {
        TreeNode old = findNode(node.getId());
        if (old == null) {
            addNode(node);
        } else {
            old.setText(node.getText());
            old.setChildren(node.getChildren());
            old.setData(node.getData());
        }
    }

    public TreeNode findNode(String nodeId) {
        for (TreeNode root : roots()) {
            TreeNode n = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    public void focusNode(TreeNode node) {
        state().put("focus", node == null ? null : node.getId());
    }

    public void expand(String nodeId) {
        state().put("expanded", nodeId);
    }

    public void setMulti(boolean multi) {
        state().put("multi", multi);
    }

    @SuppressWarnings("unchecked")
    private List<String> checked() {
        return (List<String>) state().computeIfAbsent("checked", k -> new ArrayList<String>());
    }

    public void checkNode(TreeNode node) {
        if (!checked().contains(node.getId())) {
            checked().add(node.getId());
        }
    }

    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            checkNode(n);
        }
    }

    /** Checks the nodes alone, not their children. */
    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        checkNodes(nodes);
    }

    public void uncheckNode(String nodeId) {
        checked().remove(nodeId);
    }

    public void uncheckNodes(List<String> nodeIds) {
        checked().removeAll(nodeIds);
    }

    public TreeViewState getTreeState() {
        return new TreeViewState();
    }

    /** The client's view of the tree: focused and checked nodes. */
    public class TreeViewState {
        public String getFocusNodeId() {
            return (String) state().get("focus");
        }

        public Map<String, Object> getFocusNode() {
            String id = getFocusNodeId();
            TreeNode n = id == null ? null : findNode(id);
            return n == null ? null : nodeMap(n);
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked());
        }

        /** The checked ids (a checkable tree's selection). */
        public List<String> getSelectedNodeId() {
            return new ArrayList<>(checked());
        }

        /** The checked nodes as maps: id, text, parentid, isParent, and the children of a parent. */
        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : checked()) {
                TreeNode n = findNode(id);
                if (n != null) {
                    Map<String, Object> m = nodeMap(n);
                    if (!n.isLeaf()) {
                        m.put("children", SerializationUtils.fromJsonString(SerializationUtils.toJsonString(n.getChildren()), List.class));
                    }
                    list.add(m);
                }
            }
            return list;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : checked()) {
                TreeNode n = findNode(id);
                if (n != null) {
                    list.add(nodeMap(n));
                }
            }
            return list;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> nodeMap(TreeNode n) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", n.getId());
        m.put("text", n.getText());
        m.put("parentid", n.getParentid());
        m.put("isParent", !n.isLeaf());
        if (n.getData() != null) {
            m.put("data", SerializationUtils.fromJsonString(SerializationUtils.toJsonString(n.getData()), Object.class));
        }
        return m;
    }

    private String parentOf(String nodeId) {
        TreeNode n = findNode(nodeId);
        return n == null ? null : n.getParentid();
    }

    /** The host's node click: focuses the node and tells the listeners. */
    public void treeNodeClick(String nodeId) {
        state().put("focus", nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentOf(nodeId), nodeId));
        }
    }

    /** The page clicks a node on the client: the node is focused. */
    public void treeNodeClick(String parentId, String nodeId) {
        state().put("focus", nodeId);
    }

    public void treeNodeDoubleClick(String nodeId) {
        state().put("focus", nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            l.treeNodeDoubleClick(new TreeNodeEvent(this, parentOf(nodeId), nodeId));
        }
    }

    public void treeNodeCheck(String nodeId, boolean check) {
        if (check) {
            if (!checked().contains(nodeId)) {
                checked().add(nodeId);
            }
        } else {
            checked().remove(nodeId);
        }
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(new TreeNodeCheckEvent(this, parentOf(nodeId), nodeId, check));
        }
    }

    public void queryTreeNodeChildren(String nodeId) {
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(new TreeNodeEvent(this, parentOf(nodeId), nodeId));
        }
    }
}
