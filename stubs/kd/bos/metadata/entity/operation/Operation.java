// Stand-in of the platform's operation element: key, type and its parameter.
package kd.bos.metadata.entity.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.rule.FieldId;
import java.util.List;
import java.util.ArrayList;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.perm.PermissionItem;

public class Operation extends AbstractElement {
    private String operationType;
    private OperationParameter parameter;
    private boolean logEnable;
    private PermissionItem permissionItem;
    private List<Plugin> plugins = new ArrayList<>();
    private boolean opMessageEnable;
    private List<FieldId> refreshFields = new ArrayList<>();
    private String isv;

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

    public boolean isLogEnable() {
        return logEnable;
    }

    public void setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
    }

    public PermissionItem getPermissionItem() {
        return permissionItem;
    }

    public void setPermissionItem(PermissionItem permissionItem) {
        this.permissionItem = permissionItem;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    public boolean isOpMessageEnable() {
        return opMessageEnable;
    }

    public void setOpMessageEnable(boolean opMessageEnable) {
        this.opMessageEnable = opMessageEnable;
    }

    public List<FieldId> getRefreshFields() {
        return refreshFields;
    }

    public void setRefreshFields(List<FieldId> refreshFields) {
        this.refreshFields = refreshFields;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }
}
