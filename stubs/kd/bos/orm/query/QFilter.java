// Stand-in of the platform's query filter: property, compare operator and value, with and/or nests, evaluated in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

@com.alibaba.fastjson.annotation.JSONType(serializer = QFilter.Json.class, deserializer = QFilter.Json.class)
public class QFilter {
    private final String property;
    private final String cp;
    /** The compare operator as it was given; cp is its lower-case form the evaluation reads. */
    private final String givenCp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();
    /** Set by of() when the right side names another property of the same row. */
    private String valueProperty;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.givenCp = cp == null ? "=" : cp.trim();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    private static final Pattern EXPRESSION = Pattern.compile("^\\s*([\\w.]+)\\s*(<>|!=|>=|<=|=|>|<)\\s*(.+?)\\s*$");

    /** A filter from a simple expression "property op right", the right side being ?, a literal or another property. */
    public static QFilter of(String expression, Object... params) {
        java.util.regex.Matcher m = EXPRESSION.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("filter expression " + expression);
        }
        String right = m.group(3);
        if ("?".equals(right)) {
            return new QFilter(m.group(1), m.group(2), params[0]);
        }
        if (right.matches("'.*'") || right.matches("-?\\d+(\\.\\d+)?")) {
            return new QFilter(m.group(1), m.group(2), right.replaceAll("^'|'$", ""));
        }
        QFilter f = new QFilter(m.group(1), m.group(2), null);
        f.valueProperty = right;
        return f;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return givenCp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean withAll) {
        List<QFilterNest> list = new ArrayList<>();
        for (Object[] n : nests) {
            list.add(new QFilterNest((String) n[0], (QFilter) n[1]));
        }
        return list;
    }

    /** A filter joined to another with and/or. */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** True when the row (a DynamicObject or a map) passes this filter and its nests, left to right. */
    public boolean test(Object row) {
        boolean result = testSelf(row);
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(row);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean testAll(Object row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(Object row) {
        if (property == null || "1".equals(property) && "=".equals(cp)) {
            return true;
        }
        List<Object> values = new ArrayList<>();
        collect(row, property.split("\\."), 0, values);
        if (values.isEmpty()) {
            values.add(null);
        }
        boolean negative = cp.startsWith("not ") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        Object right = value;
        if (valueProperty != null) {
            List<Object> others = new ArrayList<>();
            collect(row, valueProperty.split("\\."), 0, others);
            right = others.isEmpty() ? null : others.get(0);
        }
        boolean any = false;
        for (Object v : values) {
            any = any || compare(v, right);
        }
        return negative != any;
    }

    private static void collect(Object obj, String[] path, int i, List<Object> out) {
        if (i == path.length) {
            boolean none = obj instanceof Collection && ((Collection<?>) obj).isEmpty();
            out.add(obj instanceof DynamicObject ? ((DynamicObject) obj).getPkValue() : none ? null : obj);
            return;
        }
        if (obj instanceof DynamicObjectCollection || obj instanceof Collection) {
            for (Object o : (Collection<?>) obj) {
                collect(o, path, i, out);
            }
            return;
        }
        Object next = null;
        if (obj instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) obj;
            next = d.containsProperty(path[i]) ? d.get(path[i]) : null;
        } else if (obj instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
                if (String.valueOf(e.getKey()).equalsIgnoreCase(path[i])) {
                    next = e.getValue();
                }
            }
        }
        if (next == null) {
            out.add(null);
            return;
        }
        collect(next, path, i + 1, out);
    }

    /** The positive form of the comparison (negative operators are inverted by the caller). */
    private boolean compare(Object v, Object value) {
        switch (cp) {
            case "is null":
            case "is not null":
                return v == null || "".equals(v.toString().trim());
            case "=":
            case "!=":
            case "<>":
                return same(v, value);
            case "in":
            case "not in":
                for (Object o : items(value)) {
                    if (same(v, o)) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
            case "ftlike":
                return v != null && value != null && Pattern.compile(
                        value.toString().replace("\\", "\\\\").replace(".", "\\.").replace("%", ".*").replace("_", "."),
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(v.toString()).matches();
            case ">":
                return order(v, value) > 0;
            case ">=":
                return order(v, value) >= 0;
            case "<":
                return order(v, value) < 0;
            case "<=":
                return order(v, value) <= 0;
            default:
                throw new IllegalArgumentException("compare type " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Arrays.asList(value);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b || (a == null ? "".equals(b.toString()) : "".equals(a.toString()));
        }
        if (a instanceof LocaleString) {
            return ((LocaleString) a).values().contains(b.toString());
        }
        if (a instanceof Number && b instanceof Number || a instanceof Number && isNumber(b) || b instanceof Number && isNumber(a)) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return a.toString().equals(b.toString());
    }

    private static boolean bool(Object o) {
        String s = o.toString();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static boolean isNumber(Object o) {
        return o != null && o.toString().matches("-?\\d+(\\.\\d+)?");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private int order(Object v, Object value) {
        if (v == null || value == null) {
            return v == value ? 0 : (v == null ? -1 : 1);
        }
        if (isNumber(v) && isNumber(value)) {
            return new BigDecimal(v.toString()).compareTo(new BigDecimal(value.toString()));
        }
        if (v instanceof Comparable && v.getClass().isInstance(value)) {
            return ((Comparable) v).compareTo(value);
        }
        return v.toString().compareTo(value.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (valueProperty != null) {
            sb.append(' ').append(valueProperty);
        }
        if (value != null) {
            Object shown = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
            sb.append(' ').append(shown);
        }
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }

    /** The filter as JSON text: {property, cp, value, nests: [{op, filter}]}; its JSON form is the same. */
    public String toSerializedString() {
        return com.alibaba.fastjson.JSON.toJSONString(toMap());
    }

    public static QFilter fromSerializedString(String text) {
        return fromMap(com.alibaba.fastjson.JSON.parseObject(text));
    }

    private Map<String, Object> toMap() {
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("property", property);
        m.put("cp", cp);
        m.put("value", value);
        List<Object> list = new ArrayList<>();
        for (Object[] n : nests) {
            Map<String, Object> nest = new java.util.LinkedHashMap<>();
            nest.put("op", n[0]);
            nest.put("filter", ((QFilter) n[1]).toMap());
            list.add(nest);
        }
        m.put("nests", list);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static QFilter fromMap(Map<String, Object> m) {
        QFilter f = new QFilter((String) m.get("property"), (String) m.get("cp"), m.get("value"));
        if (m.get("nests") != null) {
            for (Object o : (List<Object>) m.get("nests")) {
                Map<String, Object> nest = (Map<String, Object>) o;
                f.nests.add(new Object[] {nest.get("op"), fromMap((Map<String, Object>) nest.get("filter"))});
            }
        }
        return f;
    }

    /** fastjson reads and writes a filter through its serialized form. */
    public static class Json implements com.alibaba.fastjson.serializer.ObjectSerializer,
            com.alibaba.fastjson.parser.deserializer.ObjectDeserializer {
        public void write(com.alibaba.fastjson.serializer.JSONSerializer serializer, Object object, Object fieldName,
                java.lang.reflect.Type fieldType, int features) {
            serializer.write(((QFilter) object).toMap());
        }

        @SuppressWarnings("unchecked")
        public <T> T deserialze(com.alibaba.fastjson.parser.DefaultJSONParser parser, java.lang.reflect.Type type, Object fieldName) {
            Map<String, Object> m = parser.parseObject();
            return m == null ? null : (T) fromMap(m);
        }

        public int getFastMatchToken() {
            return com.alibaba.fastjson.parser.JSONToken.LBRACE;
        }
    }
}
