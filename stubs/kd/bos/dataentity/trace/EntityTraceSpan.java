// Stand-in of the platform's trace span: keeps its tags while open.
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityTraceSpan implements AutoCloseable {
    private final Map<String, Object> tags = new LinkedHashMap<>();

    /** Spans of the stand-in are not realtime. */
    public boolean isRealtime() {
        return false;
    }

    public void addLocaleTag(String key, Object value) {
        tags.put(key, value);
    }

    public Map<String, Object> getTags() {
        return tags;
    }

    @Override
    public void close() {
    }
}
