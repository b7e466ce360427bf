// Stand-in of the platform's configuration change listener; the host's configuration calls it with the new value.
package kd.bos.util;

import java.util.function.BiConsumer;

public interface ConfigurationChangeListener extends BiConsumer<String, String> {
    void onChange(Object key, Object newValue);

    @Override
    default void accept(String oldValue, String newValue) {
        onChange(null, newValue);
    }
}
