// Stand-in of the platform's multi-language string: locale id -> text; reads fall back to zh_CN, then any value.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends LocaleValue<String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lcid, String value) {
        put(lcid, value);
    }

    public LocaleString(String lcid, LocaleString value) {
        if (value != null) {
            putAll(value);
        }
    }

    public String getLocaleValue() {
        String v = get(Lang.get().name());
        if (v == null) {
            v = get("zh_CN");
        }
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }

    public void setLocaleValue_en(String value) {
        put("en_US", value);
    }

    public static LocaleString fromMap(Map<String, Object> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                if (e.getValue() != null && !"GLang".equals(e.getKey())) {
                    s.put(e.getKey(), e.getValue().toString());
                }
            }
        }
        return s;
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
