// Stand-in of the platform's tree node bean: id, parent id, text and children, with a depth-limited search.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private String longText;
    private String color;
    private String type;
    private Object data;
    private boolean isOpened;
    private boolean disabled;
    private boolean checkable = true;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            addChild(n);
        }
    }

    public boolean isLeaf() {
        return children == null || children.isEmpty();
    }

    /** Searches this node and its descendants, down to the given depth, for the node with the id. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** Adds to list this node and its descendants, down to the given depth, whose text contains the text. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> list, String text, int depth) {
        if (this.text != null && text != null && this.text.contains(text)) {
            list.add(this);
        }
        if (depth > 0 && children != null) {
            for (TreeNode child : children) {
                child.getTreeNodeListByText(list, text, depth - 1);
            }
        }
        return list;
    }

    /** The nodes from this node's children down to the descendant with the id, or an empty list. */
    public List<TreeNode> getChildPath(String nodeId) {
        List<TreeNode> path = new ArrayList<>();
        if (children != null) {
            for (TreeNode child : children) {
                if (child.getId() != null && child.getId().equals(nodeId)) {
                    path.add(child);
                    return path;
                }
                List<TreeNode> below = child.getChildPath(nodeId);
                if (!below.isEmpty()) {
                    path.add(child);
                    path.addAll(below);
                    return path;
                }
            }
        }
        return path;
    }

    public void deleteChildNode(String nodeId) {
        if (children != null) {
            children.removeIf(c -> nodeId.equals(c.getId()));
            for (TreeNode c : children) {
                c.deleteChildNode(nodeId);
            }
        }
    }

    /** A node (with its children) from a map: the id, text and children lists are read under the given keys. */
    @SuppressWarnings("unchecked")
    public static TreeNode Parse(String parentId, java.util.Map<String, Object> map, String idKey, String textKey, String childrenKey) {
        Object text = map.get(textKey);
        if (text instanceof java.util.Map) {
            text = kd.bos.dataentity.entity.LocaleString.fromMap((java.util.Map<String, Object>) text).getLocaleValue();
        }
        TreeNode node = new TreeNode(parentId, (String) map.get(idKey), text == null ? null : text.toString());
        Object children = map.get(childrenKey);
        if (children instanceof List) {
            for (Object c : (List<Object>) children) {
                node.addChild(Parse(node.getId(), (java.util.Map<String, Object>) c, idKey, textKey, childrenKey));
            }
        }
        return node;
    }

    private String longNumber;

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}
