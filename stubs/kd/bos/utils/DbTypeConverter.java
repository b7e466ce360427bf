// Stand-in of the platform's value converter to a column's SQL type; a value it cannot convert is given back as it is.
package kd.bos.utils;

import java.sql.Types;

public class DbTypeConverter {
    public static Object safeConvert(int dbType, Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        try {
            switch (dbType) {
                case Types.BIGINT:
                    return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
                case Types.INTEGER:
                    return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
                case Types.VARCHAR:
                case Types.CHAR:
                case Types.NVARCHAR:
                case Types.NCHAR:
                    return text;
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
