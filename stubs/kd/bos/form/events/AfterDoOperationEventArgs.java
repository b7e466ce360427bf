// Stand-in of the platform's event after a form operation ran.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * The result stays null unless the three-argument constructor supplies it.
 */
public class AfterDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String operateKey;
    private kd.bos.entity.operate.result.OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, String operateKey) {
        super(source);
        this.operateKey = operateKey;
    }

    public AfterDoOperationEventArgs(Object source, String operateKey, kd.bos.entity.operate.result.OperationResult operationResult) {
        this(source, operateKey);
        this.operationResult = operationResult;
    }

    public kd.bos.entity.operate.result.OperationResult getOperationResult() {
        return operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
