// Stand-in of the platform's end-of-selection event of a list control: the control and the selected rows.
package kd.bos.list.events;

import java.util.EventObject;

public class EndSelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object data;

    public EndSelectEvent(Object source, Object data) {
        super(source);
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
