// Stand-in of the platform's cache factory: the distributed cache is a map of the run.
package kd.bos.cache;

import java.util.Map;

import kd.bos.host.Host;

/**
 * Region and policy are ignored; the timeout is only stored under key plus #ttl.
 */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        Map<String, Object> map = Host.serviceMap("distributeCache");
        return new DistributeSessionlessCache() {
            public void put(String key, String value, int timeoutSeconds) {
                map.put(key, value);
                map.put(key + "#ttl", timeoutSeconds);
            }

            public String get(String key) {
                return (String) map.get(key);
            }
        };
    }
}
