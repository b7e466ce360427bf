// Stand-in of the platform's page cache: a per-page string map.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    default String getBigObject(String key) {
        return get(key);
    }

    default void putBigObject(String key, String value) {
        put(key, value);
    }
}
