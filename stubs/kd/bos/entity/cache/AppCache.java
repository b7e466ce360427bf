// Stand-in of the platform's app cache: values per app kept for the run (the output's services.appCache).
package kd.bos.entity.cache;

import java.util.Map;

import kd.bos.host.Host;

public class AppCache {
    private final Map<String, Object> values;

    private AppCache(Map<String, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public static AppCache get(String appId) {
        return new AppCache((Map<String, Object>) Host.serviceMap("appCache").computeIfAbsent(appId, k -> new java.util.LinkedHashMap<String, Object>()));
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        return (T) values.get(key);
    }
}
