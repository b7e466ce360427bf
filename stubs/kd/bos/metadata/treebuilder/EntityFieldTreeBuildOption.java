// Stand-in of the platform's entity field tree options: which entities and fields the tree shows.
package kd.bos.metadata.treebuilder;

public class EntityFieldTreeBuildOption extends TreeBuildOption {
    private boolean includeBDRefProp = true;
    private String currentEntity;
    private boolean includeParentEntity = true;
    private boolean includeChildEntity = true;
    private boolean onlyBillHead;
    private boolean includeMainEntity = true;

    public boolean isIncludeBDRefProp() {
        return includeBDRefProp;
    }

    public void setIncludeBDRefProp(boolean includeBDRefProp) {
        this.includeBDRefProp = includeBDRefProp;
    }

    public String getCurrentEntity() {
        return currentEntity;
    }

    public void setCurrentEntity(String currentEntity) {
        this.currentEntity = currentEntity;
    }

    public boolean isIncludeParentEntity() {
        return includeParentEntity;
    }

    public void setIncludeParentEntity(boolean includeParentEntity) {
        this.includeParentEntity = includeParentEntity;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public boolean isOnlyBillHead() {
        return onlyBillHead;
    }

    public void setOnlyBillHead(boolean onlyBillHead) {
        this.onlyBillHead = onlyBillHead;
    }

    private boolean includePKField;
    private boolean outTextWithKey;

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isOutTextWithKey() {
        return outTextWithKey;
    }

    public void setOutTextWithKey(boolean outTextWithKey) {
        this.outTextWithKey = outTextWithKey;
    }

    public boolean isIncludeMainEntity() {
        return includeMainEntity;
    }

    public void setIncludeMainEntity(boolean includeMainEntity) {
        this.includeMainEntity = includeMainEntity;
    }
}
