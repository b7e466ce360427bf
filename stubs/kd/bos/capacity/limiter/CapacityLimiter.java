// Stand-in of the platform's capacity limiter: a size over the scene's limit is rejected.
package kd.bos.capacity.limiter;

import kd.bos.exception.KDBizException;

public class CapacityLimiter {
    public static void limit(CapacityScene scene, int size, String message) {
        if (size > scene.getLimit()) {
            throw new KDBizException(scene.getNumber() + ": " + size + " > " + scene.getLimit()
                + (message == null || message.isEmpty() ? "" : " " + message));
        }
    }
}
