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

    /** Recorded; a grid's header box set by setGridColAllValue {c: column, v: checked} is also kept as the grid's state
     *  "colAllValue" {column: checked}. */
    @SuppressWarnings("unchecked")
    public void invokeControlMethod(String key, String methodName, Object... args) {
        view.recordClientCall("invokeControlMethod", key, methodName, java.util.Arrays.asList(args));
        if ("setGridColAllValue".equals(methodName) && args.length == 1 && args[0] instanceof java.util.Map) {
            java.util.Map<String, Object> header = (java.util.Map<String, Object>) args[0];
            ((java.util.Map<String, Object>) view.getControlState(key).computeIfAbsent("colAllValue",
                k -> new java.util.TreeMap<String, Object>())).put(String.valueOf(header.get("c")), header.get("v"));
        }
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
