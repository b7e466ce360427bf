// Stand-in of the platform's resource manager: there are no translation bundles, so the default text is used.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String text, String resId, String project, Object... args) {
        return loadKDString(text, resId, project, args);
    }

    /** Without bundles a key-only lookup can only give back the key. */
    public static String getKDString(String resId, String project, Object... args) {
        return resId;
    }

    public static LocaleString getLocaleString(String text, String resId, String project, Object... args) {
        return new LocaleString(loadKDString(text, resId, project, args));
    }
}
