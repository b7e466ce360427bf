// Stand-in of the platform's per-locale value map.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleValue<T> extends HashMap<String, T> {
    private static final long serialVersionUID = 1L;

    public T getItem(String lcid) {
        return get(lcid);
    }

    public void setItem(String lcid, T value) {
        put(lcid, value);
    }
}
