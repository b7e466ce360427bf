// Stand-in of the platform's multi-language value of a stored row: a locale string.
package kd.bos.dataentity.entity;

import java.util.Map;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    /** True when every key of the map is a language id, so the map is a multi-language value. */
    public static boolean isLocaleMap(Map<?, ?> map) {
        if (map.isEmpty()) {
            return false;
        }
        for (Object k : map.keySet()) {
            if (!String.valueOf(k).matches("[a-z]{2}_[A-Z]{2}|GLang")) {
                return false;
            }
        }
        return true;
    }

    public static OrmLocaleValue of(Map<String, Object> map) {
        OrmLocaleValue v = new OrmLocaleValue();
        v.putAll(LocaleString.fromMap(map));
        return v;
    }
}
