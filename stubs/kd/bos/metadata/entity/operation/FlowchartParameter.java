// Stand-in of the platform's flow chart parameter.
package kd.bos.metadata.entity.operation;

public class FlowchartParameter extends OperationParameter {
    private String entityName;
    private String billIdField;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getBillIdField() {
        return billIdField;
    }

    public void setBillIdField(String billIdField) {
        this.billIdField = billIdField;
    }
}
