// Stand-in of the platform's plug-in descriptor: the script-plug-in registration switch comes from the settings.
package kd.bos.entity.plugin;

import kd.bos.host.Host;

public class Plugin {
    /** Whether script plug-ins may be registered ("registerKingScript"). */
    public static boolean enableRegisterKingScript() {
        return Boolean.parseBoolean(String.valueOf(Host.setting("registerKingScript", false)));
    }
}
