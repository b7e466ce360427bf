// Stand-in of the platform's permission check request: user, entity and permission item.
package kd.bos.permission.model.perm.req;

public class CheckPermissionReq {
    private Long userId;
    private String entityNum;
    private String permItemId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }
}
