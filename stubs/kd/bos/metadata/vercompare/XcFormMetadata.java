// Stand-in of the platform's pair of compared form documents: the current and the base version.
package kd.bos.metadata.vercompare;

import java.util.Map;

public class XcFormMetadata {
    private final Map<String, Object> curr;
    private final Map<String, Object> base;

    public XcFormMetadata(Map<String, Object> curr, Map<String, Object> base) {
        this.curr = curr;
        this.base = base;
    }

    public FormMetaSerializer getBaseSerializer() {
        return base == null ? null : new FormMetaSerializer(base);
    }

    public FormMetaSerializer getCurrSerializer() {
        return curr == null ? null : new FormMetaSerializer(curr);
    }
}
