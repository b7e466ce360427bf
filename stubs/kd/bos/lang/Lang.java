// Stand-in of the platform's current-language holder; the host runs in zh_CN unless a run sets another.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    private static Lang current = zh_CN;

    public static Lang get() {
        return current;
    }

    public static void set(Lang lang) {
        current = lang;
    }

    public static Lang from(String name) {
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(name)) {
                return l;
            }
        }
        return null;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    public String getLocale() {
        return name();
    }
}
