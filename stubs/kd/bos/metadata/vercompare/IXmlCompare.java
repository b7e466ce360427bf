// Stand-in of the platform's metadata version compare: the tree of elements of two versions of a metadata document.
package kd.bos.metadata.vercompare;

import java.util.List;

public interface IXmlCompare {
    /** Compares the current version with the base version: elements only in the current one are added, those only in
     *  the base removed, those in both with other property values edited; onlyDiff leaves the unchanged ones out. */
    List<DcTreeNode> compareToNode(String currXml, String baseXml, boolean onlyDiff);
}
