// Stand-in of the platform's extension-point provider: the implementation of an extension point is the first class named
// in setting "extPlugins.<interface simple name>", none when the setting names none.
package kd.bos.product;

import java.util.Collection;

import kd.bos.host.Host;

public class GalaxyExtPointProvider {
    public static GalaxyExtPointProvider create() {
        return new GalaxyExtPointProvider();
    }

    @SuppressWarnings("unchecked")
    public <T> T getExtPointImpl(Class<T> type) {
        Collection<?> names = Host.setting("extPlugins." + type.getSimpleName(), null);
        if (names == null || names.isEmpty()) {
            return null;
        }
        return (T) Host.newInstance(String.valueOf(names.iterator().next()));
    }
}
