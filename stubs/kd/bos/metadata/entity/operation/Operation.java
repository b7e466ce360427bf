// Stand-in of the platform's operation element: key, type and its parameter.
package kd.bos.metadata.entity.operation;

import kd.bos.metadata.AbstractElement;

public class Operation extends AbstractElement {
    private String operationType;
    private OperationParameter parameter;

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public OperationParameter getParameter() {
        return parameter;
    }

    public void setParameter(OperationParameter parameter) {
        this.parameter = parameter;
    }
}
