// Stand-in of the platform's text property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof kd.bos.dataentity.entity.LocaleString) {
            return ((kd.bos.dataentity.entity.LocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }
}
