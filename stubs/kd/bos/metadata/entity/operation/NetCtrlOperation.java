// Stand-in of the platform's network control entry of an entity.
package kd.bos.metadata.entity.operation;

import kd.bos.metadata.AbstractElement;

public class NetCtrlOperation extends AbstractElement {
    private String groupId;
    private String operationKey;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

}
