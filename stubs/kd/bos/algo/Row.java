// Stand-in of the platform's data-set row: values by position and by field name.
package kd.bos.algo;

import java.util.List;

/**
 * Values by position or field name; an unknown name gives null.
 */
public class Row {
    private final List<String> fields;
    private final List<Object> values;

    public Row(List<String> fields, List<Object> values) {
        this.fields = fields;
        this.values = values;
    }

    public Object get(int index) {
        return values.get(index);
    }

    public Object get(String field) {
        int i = fields.indexOf(field);
        return i < 0 ? null : values.get(i);
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }
}
