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

    /** A text of one language given as any value (its string form). */
    public LocaleString(String lcid, Object value) {
        put(lcid, value == null ? null : value.toString());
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

    public static LocaleString fromMap(Map<String, ?> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            for (Map.Entry<String, ?> e : map.entrySet()) {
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

    /** The text stored for exactly this language; with no language, the text of the current one. */
    public String getRawValue(String lcid) {
        return lcid == null ? getLocaleValue() : get(lcid);
    }

    /** The text of the default language (zh_CN), else the current one. */
    public String getDefaultItem() {
        String v = get("zh_CN");
        return v != null ? v : getLocaleValue();
    }

    private String resName;
    private String resourceId;

    /** The resource bundle the text comes from. */
    public String getResName() {
        return resName;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
}
