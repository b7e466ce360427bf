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

    /** Whether script plug-ins may be registered for the model type: setting "registerKingScript" true, or a list of model types. */
    public static boolean enableRegisterKingScript(String modelType) {
        Object v = Host.setting("registerKingScript", false);
        return v instanceof java.util.Collection ? ((java.util.Collection<?>) v).contains(modelType) : Boolean.parseBoolean(String.valueOf(v));
    }

    /** Whether script plug-ins may run (setting "runKingScript"). */
    public static boolean enableRunKingScript() {
        return Boolean.parseBoolean(String.valueOf(Host.setting("runKingScript", false)));
    }
}
