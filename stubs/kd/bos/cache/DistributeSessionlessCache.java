// Stand-in of the platform's distributed sessionless cache.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    void put(String key, String value, int timeoutSeconds);

    String get(String key);
}
