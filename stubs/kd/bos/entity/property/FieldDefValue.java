// Stand-in of the platform's design-time default value of a field.
package kd.bos.entity.property;

public class FieldDefValue {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public FieldDefValue() {
    }

    public FieldDefValue(String value) {
        this.value = value;
    }
}
