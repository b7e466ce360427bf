// Stand-in of the platform's client view proxy: calls the page sends to its client.
package kd.bos.form;

import java.util.List;

import kd.bos.form.control.AbstractGrid;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    void setFieldProperty(String key, String property, Object value);

    void addAction(String action, Object param);

    void appendRow(String key, List<Object> rowValues);

    AbstractGrid.GridState getEntryState(String key);

    /** Asks the client for a value of its local storage; the client answers with a client callback of that name. */
    default void getClientLocalStorage(String key) {
    }
}
