// Stand-in of the platform's delete parameter.
package kd.bos.metadata.entity.operation;

public class DelParameter extends OperationParameter {
    private String operationKey;
    private String listDelScope;
    private boolean enableTrashData;
    private boolean enableTrashView;
    private boolean enableRestoreData;
    private boolean draftValidReference;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /** The value as the settings model holds it. */
    public void setOperationKey(Object operationKey) {
        setOperationKey(operationKey == null ? null : operationKey.toString());
    }

    public String getListDelScope() {
        return listDelScope;
    }

    public void setListDelScope(String listDelScope) {
        this.listDelScope = listDelScope;
    }

    /** The value as the settings model holds it. */
    public void setListDelScope(Object listDelScope) {
        setListDelScope(listDelScope == null ? null : listDelScope.toString());
    }

    public boolean isEnableTrashData() {
        return enableTrashData;
    }

    public void setEnableTrashData(boolean enableTrashData) {
        this.enableTrashData = enableTrashData;
    }

    public boolean isEnableTrashView() {
        return enableTrashView;
    }

    public void setEnableTrashView(boolean enableTrashView) {
        this.enableTrashView = enableTrashView;
    }

    public boolean isEnableRestoreData() {
        return enableRestoreData;
    }

    public void setEnableRestoreData(boolean enableRestoreData) {
        this.enableRestoreData = enableRestoreData;
    }

    public boolean isDraftValidReference() {
        return draftValidReference;
    }

    public void setDraftValidReference(boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }
}
