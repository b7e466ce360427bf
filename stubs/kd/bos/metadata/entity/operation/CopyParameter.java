// Stand-in of the platform's copy parameter.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class CopyParameter extends OperationParameter {
    private boolean isCopyRelateEntity;
    private boolean copyEmptyRow;
    private boolean checkDisabled;

    public boolean isIsCopyRelateEntity() {
        return isCopyRelateEntity;
    }

    public void setIsCopyRelateEntity(boolean isCopyRelateEntity) {
        this.isCopyRelateEntity = isCopyRelateEntity;
    }

    /** The value as the settings model holds it. */
    public void setIsCopyRelateEntity(Object isCopyRelateEntity) {
        setIsCopyRelateEntity(Boolean.TRUE.equals(isCopyRelateEntity) || Boolean.parseBoolean(String.valueOf(isCopyRelateEntity)));
    }

    public boolean isCopyEmptyRow() {
        return copyEmptyRow;
    }

    public void setCopyEmptyRow(boolean copyEmptyRow) {
        this.copyEmptyRow = copyEmptyRow;
    }

    @SimplePropertyAttribute(name = "checkDisabled")
    public boolean isCheckDisabled() {
        return checkDisabled;
    }

    public void setCheckDisabled(boolean checkDisabled) {
        this.checkDisabled = checkDisabled;
    }
}
