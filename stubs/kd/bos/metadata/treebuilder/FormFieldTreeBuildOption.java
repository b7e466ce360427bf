// Stand-in of the platform's form field tree options: which entities the tree shows, and the field controls left out.
package kd.bos.metadata.treebuilder;

public class FormFieldTreeBuildOption extends TreeBuildOption {
    private String currentEntityId;
    private boolean includeParentEntity = true;
    private boolean includeChildEntity = true;
    private boolean includeEmbedSubEntry = true;
    private boolean onlyBillHead;

    public String getCurrentEntityId() {
        return currentEntityId;
    }

    public void setCurrentEntityId(String currentEntityId) {
        this.currentEntityId = currentEntityId;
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

    public boolean isIncludeEmbedSubEntry() {
        return includeEmbedSubEntry;
    }

    public void setIncludeEmbedSubEntry(boolean includeEmbedSubEntry) {
        this.includeEmbedSubEntry = includeEmbedSubEntry;
    }

    public boolean isOnlyBillHead() {
        return onlyBillHead;
    }

    public void setOnlyBillHead(boolean onlyBillHead) {
        this.onlyBillHead = onlyBillHead;
    }
}
