// Stand-in of the platform's plug-in descriptor: class name, whether it was added dynamically; the script-plug-in
// registration switch comes from the settings.
package kd.bos.entity.plugin;

import kd.bos.host.Host;

public class Plugin {
    /** Whether script plug-ins may be registered ("registerKingScript"). */
    public static boolean enableRegisterKingScript() {
        return Boolean.parseBoolean(String.valueOf(Host.setting("registerKingScript", false)));
    }

    private String className;
    private boolean dynamicPlugin;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isDynamicPlugin() {
        return dynamicPlugin;
    }

    public void setDynamicPlugin(boolean dynamicPlugin) {
        this.dynamicPlugin = dynamicPlugin;
    }
}
