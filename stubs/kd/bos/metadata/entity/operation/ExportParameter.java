// Stand-in of the platform's list export parameter.
package kd.bos.metadata.entity.operation;

public class ExportParameter extends OperationParameter {
    private boolean byList;

    public boolean isByList() {
        return byList;
    }

    public void setByList(boolean byList) {
        this.byList = byList;
    }

    /** The value as the settings model holds it. */
    public void setByList(Object byList) {
        setByList(Boolean.TRUE.equals(byList) || Boolean.parseBoolean(String.valueOf(byList)));
    }
}
