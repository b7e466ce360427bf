// Stand-in of the platform's app metadata compare: the app's deploy file content (the JSON of its app row) as one
// element whose properties are compared.
package kd.bos.metadata.vercompare.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.vercompare.DcTreeNode;
import kd.bos.metadata.vercompare.ElementCompare;
import kd.bos.metadata.vercompare.IXmlCompare;

public class XmlAppMetadata implements IXmlCompare {
    private XcAppMetadata xcAppMetadata;

    @SuppressWarnings("unchecked")
    public List<DcTreeNode> compareToNode(String currXml, String baseXml, boolean onlyDiff) {
        Map<String, Object> curr = SerializationUtils.fromJsonString(currXml, Map.class);
        Map<String, Object> base = SerializationUtils.fromJsonString(baseXml, Map.class);
        xcAppMetadata = new XcAppMetadata(curr, base);
        Map<String, Object> either = curr != null ? curr : base;
        List<DcTreeNode> nodes = new ArrayList<>();
        nodes.add(ElementCompare.element("app:" + either.get("number"), "", null, curr, base));
        return onlyDiff ? ElementCompare.onlyDiff(nodes) : nodes;
    }

    public XcAppMetadata getXcAppMetadata() {
        return xcAppMetadata;
    }
}
