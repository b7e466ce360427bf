// Stand-in of the platform's per-user settings: JSON text per user and key, kept in the store "user_setting".
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public class UserConfigServiceHelper {
    public static String getSetting(long userId, String key) {
        DynamicObject row = Host.data().load("user_setting", userId + ":" + key);
        return row == null ? null : row.getString("setting");
    }

    public static void setSetting(long userId, String key, String value) {
        DynamicObject row = new DynamicObject(Host.data().type("user_setting"));
        row.set("id", userId + ":" + key);
        row.set("user", userId);
        row.set("key", key);
        row.set("setting", value);
        Host.data().save("user_setting", row);
    }
}
