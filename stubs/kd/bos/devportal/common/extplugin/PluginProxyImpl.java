// Stand-in of the platform's extension-plug-in loader: the classes named in setting "extPlugins.<interface name>".
package kd.bos.devportal.common.extplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.bos.host.Host;

public class PluginProxyImpl {
    @SuppressWarnings("unchecked")
    public <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type) {
        List<T> plugins = new ArrayList<>();
        Collection<?> names = Host.setting("extPlugins." + type.getSimpleName(), null);
        if (names != null) {
            for (Object name : names) {
                plugins.add((T) Host.newInstance(String.valueOf(name)));
            }
        }
        // the default plug-in serves only when no extension plug-in replaces it
        if (defaultPlugin != null && plugins.isEmpty()) {
            plugins.add((T) defaultPlugin);
        }
        return new PluginProxy<>(plugins);
    }
}
