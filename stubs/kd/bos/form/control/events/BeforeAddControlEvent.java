// Stand-in of the platform's event of a field about to be added on a designer: the field type picked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeAddControlEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldType;

    public BeforeAddControlEvent(Object source, String fieldType) {
        super(source);
        this.fieldType = fieldType;
    }

    public String getFieldType() {
        return fieldType;
    }
}
