// Stand-in of the platform's map whose string keys ignore case.
package kd.bos.collect;

import java.util.TreeMap;

public class BosCaseInsensitiveMap<V> extends TreeMap<String, V> {
    private static final long serialVersionUID = 1L;

    public BosCaseInsensitiveMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public BosCaseInsensitiveMap(int capacity) {
        this();
    }
}
