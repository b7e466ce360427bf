// Stand-in of the platform's plug-in proxy of a view: the view's plug-ins.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {
    private final List<Object> plugins;

    public FormViewPluginProxy(List<Object> plugins) {
        this.plugins = plugins;
    }

    public List<IFormPlugin> getPlugIns() {
        List<IFormPlugin> list = new ArrayList<>();
        for (Object p : plugins) {
            if (p instanceof IFormPlugin) {
                list.add((IFormPlugin) p);
            }
        }
        return list;
    }
}
