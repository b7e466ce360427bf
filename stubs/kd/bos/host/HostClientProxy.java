// The stand-in host's client view proxy: records each call on the page's client calls.
package kd.bos.host;

import java.util.List;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;

public class HostClientProxy implements IClientViewProxy {
    private final HostView view;

    public HostClientProxy(HostView view) {
        this.view = view;
    }

    public void invokeControlMethod(String key, String methodName, Object... args) {
        view.recordClientCall("invokeControlMethod", key, methodName, java.util.Arrays.asList(args));
    }

    public void setFieldProperty(String key, String property, Object value) {
        view.recordClientCall("setFieldProperty", key, property, value);
    }

    public void addAction(String action, Object param) {
        view.recordClientCall("addAction", action, param);
    }

    public void appendRow(String key, List<Object> rowValues) {
        view.recordClientCall("appendRow", key, rowValues);
    }

    public AbstractGrid.GridState getEntryState(String key) {
        return ((AbstractGrid) view.getControl(key)).getEntryState();
    }

    public void getClientLocalStorage(String key) {
        view.recordClientCall("getClientLocalStorage", key);
    }
}
