// Stand-in of the platform's boolean property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        setPropertyType(Boolean.class);
        setDefaultValue(Boolean.FALSE);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value == null ? Boolean.FALSE : value;
        }
        String s = value.toString();
        return "1".equals(s) || Boolean.parseBoolean(s);
    }
}
