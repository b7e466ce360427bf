// Stand-in of the platform's concurrency-limit scene types.
package kd.bos.limiter.constant;

public enum SceneType {
    REPORT
}
