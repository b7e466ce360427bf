// Stand-in of the platform's trace hints.
package kd.bos.dataentity.trace;

public class EntityTraceHint {
    public static EntityTraceHint getHintDisLinkAPM() {
        return new EntityTraceHint();
    }
}
