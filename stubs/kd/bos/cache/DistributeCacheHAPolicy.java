// Stand-in of the platform's distributed-cache availability policy.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean ha;
    private final boolean sync;

    public DistributeCacheHAPolicy(boolean ha, boolean sync) {
        this.ha = ha;
        this.sync = sync;
    }
}
