// Stand-in of the platform's configuration helper: settings are System properties; observers hear each change.
package kd.bos.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class ConfigurationUtil {
    private static final Map<String, List<BiConsumer<String, String>>> OBSERVERS = new HashMap<>();
    private static final List<String> CHANGED = new ArrayList<>();

    public static void observeChange(String key, BiConsumer<String, String> observer) {
        OBSERVERS.computeIfAbsent(key, k -> new ArrayList<>()).add(observer);
    }

    /** Changes a setting (null clears it) and tells its observers the old and new value. */
    public static synchronized void change(String key, String value) {
        String old = System.getProperty(key);
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        if (!CHANGED.contains(key)) {
            CHANGED.add(key);
        }
        for (BiConsumer<String, String> o : OBSERVERS.getOrDefault(key, new ArrayList<>())) {
            o.accept(old, value);
        }
    }

    /** Clears every setting changed through change(), so a new run starts from none. */
    public static synchronized void reset() {
        for (String key : new ArrayList<>(CHANGED)) {
            change(key, null);
        }
        CHANGED.clear();
    }
}
