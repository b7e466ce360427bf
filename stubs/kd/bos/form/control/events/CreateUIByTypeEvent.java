// Stand-in of the platform's event of a palette element dropped on a designer: the element type and the container.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class CreateUIByTypeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> elementType;
    private final Map<String, Object> container;

    public CreateUIByTypeEvent(Object source, Map<String, Object> elementType, Map<String, Object> container) {
        super(source);
        this.elementType = elementType;
        this.container = container;
    }

    public Map<String, Object> getElementType() {
        return elementType;
    }

    public Map<String, Object> getContainer() {
        return container;
    }
}
