// Stand-in of the platform's parameter of the filter columns of an entity type.
package kd.bos.entity;

public class GetFilterFieldsParameter {
    private final MainEntityType entityType;
    private boolean needMulBasedataField;
    private boolean needFieldCompareType;
    private boolean compatibleProductMode;
    private boolean needBasedataIdField;
    private boolean needBasedataCompareType;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setNeedMulBasedataField(boolean needMulBasedataField) {
        this.needMulBasedataField = needMulBasedataField;
    }

    public boolean isNeedFieldCompareType() {
        return needFieldCompareType;
    }

    public void setNeedFieldCompareType(boolean needFieldCompareType) {
        this.needFieldCompareType = needFieldCompareType;
    }

    public void setbCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }

    public void setNeedBasedataIdField(boolean needBasedataIdField) {
        this.needBasedataIdField = needBasedataIdField;
    }

    public void setNeedBasedataCompareType(boolean needBasedataCompareType) {
        this.needBasedataCompareType = needBasedataCompareType;
    }
}
