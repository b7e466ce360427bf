// Stand-in of the platform's main entity element: operations, route, primary key, permissions and template flag.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.operation.NetCtrlOperation;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.metadata.perm.PermissionItem;

public class MainEntity extends Entity<Object, Object> {
    private List<Operation> operations = new ArrayList<>();
    private boolean template;
    private String dbRoute;
    private int pkType = 1;
    private String pkFieldName;
    private String mainOrg;
    private PermissionDimension permissionDimension;
    private List<PermissionItem> permissionItems = new ArrayList<>();
    private List<NetCtrlOperation> networkControl = new ArrayList<>();
    private Map<String, Object> customProperties = new LinkedHashMap<>();
    private String pkId;

    public List<Operation> getOperations() {
        return operations;
    }

    public void setOperations(List<Operation> operations) {
        this.operations = operations;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public String getdbRoute() {
        return dbRoute;
    }

    public void setdbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public int getPkType() {
        return pkType;
    }

    public void setPkType(int pkType) {
        this.pkType = pkType;
    }

    public String getPkFieldName() {
        return pkFieldName;
    }

    public void setPkFieldName(String pkFieldName) {
        this.pkFieldName = pkFieldName;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public PermissionDimension getPermissionDimension() {
        return permissionDimension;
    }

    public void setPermissionDimension(PermissionDimension permissionDimension) {
        this.permissionDimension = permissionDimension;
    }

    public List<PermissionItem> getPermissionItems() {
        return permissionItems;
    }

    public void setPermissionItems(List<PermissionItem> permissionItems) {
        this.permissionItems = permissionItems;
    }

    public List<NetCtrlOperation> getNetworkControl() {
        return networkControl;
    }

    public void setNetworkControl(List<NetCtrlOperation> networkControl) {
        this.networkControl = networkControl;
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(Map<String, Object> customProperties) {
        this.customProperties = customProperties;
    }

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }
}
