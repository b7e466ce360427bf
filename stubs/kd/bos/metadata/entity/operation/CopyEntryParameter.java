// Stand-in of the platform's copy-row parameter.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class CopyEntryParameter extends EntryOpParameter {
    private boolean isCopyRelateEntity;
    private boolean checkDisabled;
    private String copyEntryPos = "last";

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

    @SimplePropertyAttribute(name = "checkDisabled")
    public boolean isCheckDisabled() {
        return checkDisabled;
    }

    public void setCheckDisabled(boolean checkDisabled) {
        this.checkDisabled = checkDisabled;
    }

    public String getCopyEntryPos() {
        return copyEntryPos;
    }

    public void setCopyEntryPos(String copyEntryPos) {
        this.copyEntryPos = copyEntryPos;
    }
}
