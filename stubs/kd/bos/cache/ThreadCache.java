// Stand-in of the platform's per-thread cache of the current request.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader) {
        return (T) VALUES.get().computeIfAbsent(key, k -> loader.get());
    }

    /** Forgets everything: the host calls it when a new request of the user starts. */
    public static void clear() {
        VALUES.get().clear();
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }
}
