// Stand-in of the platform's push-and-save parameter.
package kd.bos.metadata.entity.operation;

public class PushAndSaveParameter extends OperationParameter {
    private String targetBill;
    private String ruleId;

    public String getTargetBill() {
        return targetBill;
    }

    public void setTargetBill(String targetBill) {
        this.targetBill = targetBill;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }
}
