// Stand-in of the platform's long integer property.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Long) {
            return value;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
