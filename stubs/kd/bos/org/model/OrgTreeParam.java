// Stand-in of the platform's organization tree request: node, view, range, filters and how to build the nodes.
package kd.bos.org.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class OrgTreeParam {
    private long id;
    private long orgViewId;
    private OrgTreeBuildType treeBuildType;
    private String nameProperty;
    private String orderBy;
    private List<Long> orgRangeList;
    private List<QFilter> customFilterList = new ArrayList<>();
    private boolean buildRootNodeInRange;
    private boolean returnTreeNodeOrMap;
    private boolean checkAbleInRange;
    private boolean includeDisable;
    private boolean includeFreeze;
    private boolean showFullName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public OrgTreeBuildType getTreeBuildType() {
        return treeBuildType;
    }

    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
        this.treeBuildType = treeBuildType;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** Ids in range; null means every organization. */
    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<Long> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    public List<QFilter> getCustomFilterList() {
        return customFilterList;
    }

    public boolean isBuildRootNodeInRange() {
        return buildRootNodeInRange;
    }

    public void setBuildRootNodeInRange(boolean buildRootNodeInRange) {
        this.buildRootNodeInRange = buildRootNodeInRange;
    }

    public boolean isReturnTreeNodeOrMap() {
        return returnTreeNodeOrMap;
    }

    public void setReturnTreeNodeOrMap(boolean returnTreeNodeOrMap) {
        this.returnTreeNodeOrMap = returnTreeNodeOrMap;
    }

    public boolean isCheckAbleInRange() {
        return checkAbleInRange;
    }

    public void setCheckAbleInRange(boolean checkAbleInRange) {
        this.checkAbleInRange = checkAbleInRange;
    }

    public boolean isIncludeDisable() {
        return includeDisable;
    }

    public void setIncludeDisable(boolean includeDisable) {
        this.includeDisable = includeDisable;
    }

    public boolean isIncludeFreeze() {
        return includeFreeze;
    }

    public void setIncludeFreeze(boolean includeFreeze) {
        this.includeFreeze = includeFreeze;
    }

    public boolean isShowFullName() {
        return showFullName;
    }

    public void setShowFullName(boolean showFullName) {
        this.showFullName = showFullName;
    }
}
