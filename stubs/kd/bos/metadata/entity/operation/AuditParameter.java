// Stand-in of the platform's audit parameter.
package kd.bos.metadata.entity.operation;

public class AuditParameter extends OperationParameter {
    private String statusFieldId;
    private String value;
    private String commentFieldId;
    private boolean checkDataVersion;

    public String getStatusFieldId() {
        return statusFieldId;
    }

    public void setStatusFieldId(String statusFieldId) {
        this.statusFieldId = statusFieldId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCommentFieldId() {
        return commentFieldId;
    }

    public void setCommentFieldId(String commentFieldId) {
        this.commentFieldId = commentFieldId;
    }

    public boolean isCheckDataVersion() {
        return checkDataVersion;
    }

    public void setCheckDataVersion(boolean checkDataVersion) {
        this.checkDataVersion = checkDataVersion;
    }

    /** The values as the settings model holds them. */
    public void setStatusFieldId(Object statusFieldId) {
        setStatusFieldId(statusFieldId == null ? null : statusFieldId.toString());
    }

    public void setValue(Object value) {
        setValue(value == null ? null : value.toString());
    }

    public void setCommentFieldId(Object commentFieldId) {
        setCommentFieldId(commentFieldId == null ? null : commentFieldId.toString());
    }
}
