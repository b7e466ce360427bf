// Stand-in of the platform's status-convert parameter.
package kd.bos.metadata.entity.operation;

public class StatusConvertParameter extends OperationParameter {
    private String statusFieldId;
    private String value;
    private boolean fullBillOperate;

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

    public boolean isFullBillOperate() {
        return fullBillOperate;
    }

    public void setFullBillOperate(boolean fullBillOperate) {
        this.fullBillOperate = fullBillOperate;
    }
}
