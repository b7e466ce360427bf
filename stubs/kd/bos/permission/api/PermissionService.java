// Stand-in of the platform's permission service: the current user holds every permission item except those of setting
// "deniedPermissions" ["<entity>/<perm item>"] (as PermissionServiceHelper).
package kd.bos.permission.api;

import java.util.Collection;

import kd.bos.host.Host;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.CheckPermissionReq;

public interface PermissionService {
    PermResult checkPermission(CheckPermissionReq req);

    /** The host's service. */
    static PermissionService host() {
        return req -> new PermResult(holds(req.getEntityNum(), req.getPermItemId()));
    }

    /** Whether the current user holds the permission item on the entity. */
    static boolean holds(String entityNum, String permItemId) {
        Collection<?> denied = Host.setting("deniedPermissions", null);
        return denied == null || !denied.contains(entityNum + "/" + permItemId);
    }
}
