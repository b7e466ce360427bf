// Stand-in of the platform's event of an entity item dropped on a designer: the item and the container.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class CreateUIElemntByEntityItemEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> item;
    private final Map<String, Object> container;

    public CreateUIElemntByEntityItemEvent(Object source, Map<String, Object> item, Map<String, Object> container) {
        super(source);
        this.item = item;
        this.container = container;
    }

    public Map<String, Object> getItem() {
        return item;
    }

    public Map<String, Object> getContainer() {
        return container;
    }
}
