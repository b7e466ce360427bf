// Stand-in of the platform's rate-limit configuration: the large-text post limit, from the host's settings.
package kd.bos.config;

import kd.bos.host.Host;

public class RateLimiterConfiguration {
    private static final RateLimiterConfiguration INSTANCE = new RateLimiterConfiguration();

    public static RateLimiterConfiguration get() {
        return INSTANCE;
    }

    /** Bytes a posted large text may hold: setting "largeTextPostLimitSize", default 20 MB. */
    public int getLargeTextPostLimitSize() {
        return Integer.parseInt(String.valueOf(Host.setting("largeTextPostLimitSize", 20971520)));
    }
}
