// Stand-in of the platform's event of a control added on a designer: the client's params of the addition.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class AfterAddControlEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> params;

    public AfterAddControlEvent(Object source, Map<String, Object> params) {
        super(source);
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
