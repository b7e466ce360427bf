// Stand-in of the platform's permission item of an entity or operation.
package kd.bos.metadata.perm;

public class PermissionItem {
    private String itemId;
    private String index;
    private String isv;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

}
