// Stand-in of the platform's organization tree build types: a flat list of every match, or children of a node.
package kd.bos.org.model;

public enum OrgTreeBuildType {
    QUERY_ALL_AS_LIST
}
