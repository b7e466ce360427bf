// Stand-in of the platform's date-time property.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        setPropertyType(Date.class);
    }

    @Override
    public Object convert(Object value) {
        return value instanceof Number ? new Date(((Number) value).longValue()) : value;
    }
}
