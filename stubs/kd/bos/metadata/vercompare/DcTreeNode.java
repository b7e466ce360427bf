// Stand-in of the platform's compare tree node: one element with its change status ("add", "remove", "edit", or null
// when unchanged), its properties [{name, caption, baseValue, currValue}] and its child elements.
package kd.bos.metadata.vercompare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DcTreeNode {
    private String id;
    private String parentId;
    private String text;
    private String type;
    private String status;
    private List<Map<String, String>> properties = new ArrayList<>();
    private List<DcTreeNode> children = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<Map<String, String>> getProperties() {
        return properties;
    }

    public void setProperties(List<Map<String, String>> properties) {
        this.properties = properties;
    }

    public List<DcTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<DcTreeNode> children) {
        this.children = children;
    }

    /** Whether this element or one below it changed. */
    public boolean hasDiff() {
        if (status != null) {
            return true;
        }
        for (DcTreeNode c : children) {
            if (c.hasDiff()) {
                return true;
            }
        }
        return false;
    }
}
