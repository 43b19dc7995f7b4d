// Stand-in for the distributed cache's high-availability policy (nothing to configure in memory).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
