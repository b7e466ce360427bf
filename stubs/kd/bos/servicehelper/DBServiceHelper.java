// Stand-in of the platform's id service: new string ids, unique within a run.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis());

    public static String genStringId() {
        return Long.toString(NEXT.incrementAndGet(), 36).toUpperCase();
    }
}
