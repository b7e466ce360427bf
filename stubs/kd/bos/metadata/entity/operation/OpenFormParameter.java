// Stand-in of the platform's open-form parameter.
package kd.bos.metadata.entity.operation;

public class OpenFormParameter extends OperationParameter {
    private String form;
    private String modelType;
    private String showType;
    private String targetKey;
    private String mobileBillNumber;

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public String getMobileBillNumber() {
        return mobileBillNumber;
    }

    public void setMobileBillNumber(String mobileBillNumber) {
        this.mobileBillNumber = mobileBillNumber;
    }
}
