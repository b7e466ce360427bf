// Stand-in of the platform's pair of compared app documents: the current and the base version.
package kd.bos.metadata.vercompare.app;

import java.util.Map;

public class XcAppMetadata {
    private final Map<String, Object> curr;
    private final Map<String, Object> base;

    public XcAppMetadata(Map<String, Object> curr, Map<String, Object> base) {
        this.curr = curr;
        this.base = base;
    }

    public AppMetaSerializer getBaseSerializer() {
        return base == null ? null : new AppMetaSerializer(base);
    }

    public AppMetaSerializer getCurrSerializer() {
        return curr == null ? null : new AppMetaSerializer(curr);
    }
}
