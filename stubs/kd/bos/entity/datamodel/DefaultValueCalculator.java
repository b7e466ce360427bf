// Stand-in of the platform's default-value calculator: a date default ("today" or a date text) as a Date.
package kd.bos.entity.datamodel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.entity.property.FieldDefValue;

public class DefaultValueCalculator {
    public Object getValue2(Object model, Object row, Object context, FieldDefValue defValue) {
        String v = defValue == null ? null : defValue.getValue();
        if (v == null || v.trim().isEmpty()) {
            return null;
        }
        if ("today".equalsIgnoreCase(v.trim()) || "now".equalsIgnoreCase(v.trim())) {
            return new Date();
        }
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern).parse(v.trim());
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }
}
