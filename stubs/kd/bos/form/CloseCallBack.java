// Stand-in of the platform's close callback: the plug-in class (or listener) and action id that a child's close reaches.
package kd.bos.form;

public class CloseCallBack {
    private String className;
    private String actionId;
    private String controlKey;
    private transient Object listener;

    public CloseCallBack() {
    }

    public CloseCallBack(Object listener, String actionId) {
        this.listener = listener;
        this.className = listener == null ? null : listener.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }

    /** The object that asked for the callback, when it was given as an object. */
    public Object getListener() {
        return listener;
    }
}
