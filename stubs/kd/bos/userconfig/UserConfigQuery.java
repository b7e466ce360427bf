// Stand-in of the platform's user configuration reader: rows of T_BAS_USERCONFIG in the embedded database.
package kd.bos.userconfig;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.userconfig.UserConfig;

public class UserConfigQuery {
    /** The user's configuration under the key, or null. */
    public UserConfig getUserConfig(String key, long userId) {
        return DB.query(DBRoute.basedata, "SELECT FID, FSETTING FROM T_BAS_USERCONFIG WHERE FKEY = ? AND FUSERID = ?",
            new Object[] {key, userId}, rs -> {
                if (!rs.next()) {
                    return null;
                }
                UserConfig config = new UserConfig();
                config.setId(rs.getLong(1));
                config.setUserId(userId);
                config.setKey(key);
                config.setSetting(rs.getString(2));
                return config;
            });
    }
}
