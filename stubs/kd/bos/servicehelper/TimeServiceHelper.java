// Stand-in of the platform's time service: the clock, or the fixed time a run sets ("now", ms or yyyy-MM-dd HH:mm:ss).
package kd.bos.servicehelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.host.Host;

public class TimeServiceHelper {
    public static Date now() {
        Object now = Host.setting("now", null);
        if (now == null) {
            return new Date();
        }
        if (now instanceof Number) {
            return new Date(((Number) now).longValue());
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(now.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException("setting now: " + now, e);
        }
    }
}
