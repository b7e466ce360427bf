// Stand-in of the platform's user configuration writer: rows of T_BAS_USERCONFIG in the embedded database.
package kd.bos.userconfig;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class UserConfigWriter {
    /** Deletes the configurations of every user under the key. */
    public void deleteUserConfig(String key) {
        DB.execute(DBRoute.basedata, "DELETE FROM T_BAS_USERCONFIG WHERE FKEY = ?", new Object[] {key});
    }
}
