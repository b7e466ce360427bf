// Stand-in of the platform's confirm callback: the plug-in class and callback id that the user's answer reaches.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final String className;
    private final transient Object listener;

    public ConfirmCallBackListener(String callBackId, Object listener) {
        this.callBackId = callBackId;
        this.listener = listener;
        this.className = listener == null ? null : listener.getClass().getName();
    }

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }

    public Object getListener() {
        return listener;
    }
}
