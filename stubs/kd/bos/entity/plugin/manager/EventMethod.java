// Stand-in of the platform's plug-in event method: its id and method name.
package kd.bos.entity.plugin.manager;

public class EventMethod {
    private final String id;
    private final String methodName;

    public EventMethod(String id, String methodName) {
        this.id = id;
        this.methodName = methodName;
    }

    public String getId() {
        return id;
    }

    public String getMethodName() {
        return methodName;
    }
}
