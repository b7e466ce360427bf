// Stand-in of the platform's user service, over the bos_user rows of the business-data store.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public class UserServiceHelper {
    /** The department of the user's main (not part-time) job, 0 when none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = Host.data().load("bos_user", userId);
        if (user != null) {
            for (DynamicObject job : user.getDynamicObjectCollection("entryentity")) {
                Object dpt = job.get("dpt");
                if (!job.getBoolean("ispartjob") && dpt != null) {
                    return Long.parseLong(String.valueOf(dpt instanceof DynamicObject ? ((DynamicObject) dpt).getPkValue() : dpt));
                }
            }
        }
        return 0L;
    }

    /** The user's row as a map {id, number, name}, null when there is none. */
    public static java.util.Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = Host.data().load("bos_user", userId);
        if (user == null) {
            return null;
        }
        java.util.Map<String, Object> info = new java.util.LinkedHashMap<>();
        info.put("id", user.getPkValue());
        info.put("number", user.containsProperty("number") ? user.get("number") : null);
        info.put("name", user.containsProperty("name") ? String.valueOf(user.get("name")) : null);
        return info;
    }

    /** The user's designer theme: setting "userThemes" {user id: theme}, the default theme when not set. */
    @SuppressWarnings("unchecked")
    public static java.util.Map<String, Object> getUserTheme(long userId) {
        java.util.Map<String, Object> themes = Host.setting("userThemes", new java.util.HashMap<String, Object>());
        java.util.Map<String, Object> theme = new java.util.LinkedHashMap<>();
        theme.put("themeNum", themes.getOrDefault(String.valueOf(userId), "default"));
        return theme;
    }

    public static void setUserTheme(long userId, String themeNum) {
        java.util.Map<String, Object> themes = Host.setting("userThemes", null);
        if (themes == null) {
            themes = new java.util.HashMap<>();
            Host.settings().put("userThemes", themes);
        }
        themes.put(String.valueOf(userId), themeNum);
    }

    public static void setUserTheme(long userId, long themeId) {
        setUserTheme(userId, String.valueOf(themeId));
    }

    /** The CSS of a theme: setting "themeCss" {theme number: css}, empty when not set. */
    public static String getThemeCSS(String themeNum) {
        java.util.Map<String, Object> css = Host.setting("themeCss", new java.util.HashMap<String, Object>());
        Object v = css.get(themeNum);
        return v == null ? "" : v.toString();
    }
}
