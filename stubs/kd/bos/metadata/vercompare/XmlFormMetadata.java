// Stand-in of the platform's form metadata compare: the form document and, when either version has one, the entity
// document of a page's deploy file content.
package kd.bos.metadata.vercompare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XmlFormMetadata implements IXmlCompare {
    private XcFormMetadata form;
    private boolean layout;

    @SuppressWarnings("unchecked")
    public List<DcTreeNode> compareToNode(String currXml, String baseXml, boolean onlyDiff) {
        Map<String, Object> curr = ElementCompare.design(currXml);
        Map<String, Object> base = ElementCompare.design(baseXml);
        form = new XcFormMetadata((Map<String, Object>) curr.get("formmeta"), (Map<String, Object>) base.get("formmeta"));
        List<DcTreeNode> nodes = new ArrayList<>();
        nodes.add(ElementCompare.document("formmeta", (Map<String, Object>) curr.get("formmeta"), (Map<String, Object>) base.get("formmeta")));
        if (curr.get("entitymeta") != null || base.get("entitymeta") != null) {
            nodes.add(ElementCompare.document("entitymeta", (Map<String, Object>) curr.get("entitymeta"),
                (Map<String, Object>) base.get("entitymeta")));
        }
        return onlyDiff ? ElementCompare.onlyDiff(nodes) : nodes;
    }

    /** The compared form documents (after a compare). */
    public XcFormMetadata getForm() {
        return form;
    }

    public boolean isLayout() {
        return layout;
    }

    /** Marks the form as a layout (its id is not its entity's). */
    public void setLayout(boolean layout) {
        this.layout = layout;
    }
}
