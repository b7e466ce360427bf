// Stand-in of the platform's script-editor helper: the service app of the script editor comes from the settings.
package kd.bos.devportal.common.kingscript;

import kd.bos.host.Host;

public class TSShowFormUtil {
    /** The app the script editor runs under for a business app ("tsServiceAppId"; the app itself when unset). */
    public static String getTSEditerServiceAppid(String bizAppId, String defaultAppId) {
        return Host.setting("tsServiceAppId", bizAppId);
    }
}
