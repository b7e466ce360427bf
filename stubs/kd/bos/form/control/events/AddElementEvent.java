// Stand-in of the platform's event of an entity element added on a designer: the element's params.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class AddElementEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> entityParams;

    public AddElementEvent(Object source, Map<String, Object> entityParams) {
        super(source);
        this.entityParams = entityParams;
    }

    public Map<String, Object> getEntityParams() {
        return entityParams;
    }
}
