// Stand-in of the platform's plug-in registration of a form or operation.
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public class Plugin {
    private String className;
    private String fpk;
    private boolean enabled;
    private int rowKey;
    private LocaleString sourceName;
    private String sourceNumber;
    private String type;
    private boolean inherit;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getFpk() {
        return fpk;
    }

    public void setFpk(String fpk) {
        this.fpk = fpk;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    public LocaleString getSourceName() {
        return sourceName;
    }

    public void setSourceName(LocaleString sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(String sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isInherit() {
        return inherit;
    }

    public void setInherit(boolean inherit) {
        this.inherit = inherit;
    }

}
