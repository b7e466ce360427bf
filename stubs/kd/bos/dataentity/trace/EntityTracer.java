// Stand-in of the platform's tracer: opens spans.
package kd.bos.dataentity.trace;

public class EntityTracer {
    public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
        return new EntityTraceSpan();
    }

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan();
    }
}
