// Stand-in of the platform's valid/invalid parameter.
package kd.bos.metadata.entity.operation;

public class ValidParameter extends OperationParameter {
    private String statusFieldId;
    private String value;
    private boolean keepLink;

    public String getStatusFieldId() {
        return statusFieldId;
    }

    public void setStatusFieldId(String statusFieldId) {
        this.statusFieldId = statusFieldId;
    }

    /** The value as the settings model holds it. */
    public void setStatusFieldId(Object statusFieldId) {
        setStatusFieldId(statusFieldId == null ? null : statusFieldId.toString());
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The value as the settings model holds it. */
    public void setValue(Object value) {
        setValue(value == null ? null : value.toString());
    }

    public boolean isKeepLink() {
        return keepLink;
    }

    public void setKeepLink(boolean keepLink) {
        this.keepLink = keepLink;
    }
}
