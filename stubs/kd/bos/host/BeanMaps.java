// The stand-in host's one reflective converter between metadata beans and their design maps, keyed by _Type_.
package kd.bos.host;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.LocaleString;

public class BeanMaps {
    public static final String TYPE = "_Type_";
    private static final List<String> PACKAGES = new ArrayList<>(List.of("kd.bos.metadata", "kd.bos.metadata.form",
        "kd.bos.metadata.form.container", "kd.bos.metadata.form.control", "kd.bos.metadata.form.mcontrol",
        "kd.bos.metadata.form.cardentry", "kd.bos.metadata.form.rule", "kd.bos.metadata.entity",
        "kd.bos.metadata.entity.commonfield", "kd.bos.metadata.entity.businessfield", "kd.bos.metadata.entity.operation",
        "kd.bos.metadata.entity.validation", "kd.bos.metadata.entity.rule", "kd.bos.metadata.list",
        "kd.bos.metadata.report", "kd.bos.metadata.filter", "kd.bos.entity.filter",
        "kd.bos.metadata.form.mcontrol.mobtable", "kd.bos.metadata.form.mcontrol.mobtable.tablecolumn", "kd.bos.entity"));
    private static final Map<String, Class<?>> CLASSES = new HashMap<>();
    private static final Map<Class<?>, Object> DEFAULTS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, List<Method>>> SETTERS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, Method>> GETTERS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final ThreadLocal<DesignContext> CONTEXT = new ThreadLocal<>();

    /** The bean class of a _Type_ name, or null when no metadata package has it. */
    public static Class<?> classOf(String type) {
        if (type == null) {
            return null;
        }
        if (CLASSES.containsKey(type)) {
            return CLASSES.get(type);
        }
        Class<?> found = null;
        for (String p : PACKAGES) {
            try {
                found = Class.forName(p + "." + type);
                break;
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        CLASSES.put(type, found);
        return found;
    }

    public static Object toBean(Map<String, Object> map) {
        return toBean(map, null);
    }

    /** A bean of the map's _Type_ (else of the given class), with each key set through its setter, ignoring case. */
    @SuppressWarnings("unchecked")
    public static <T> T toBean(Map<String, Object> map, Class<T> declared) {
        if (map == null) {
            return null;
        }
        Class<?> cls = classOf((String) map.get(TYPE));
        if (cls == null || declared != null && !declared.isAssignableFrom(cls)) {
            cls = declared;
        }
        if (cls == null || Modifier.isAbstract(cls.getModifiers()) || cls.isInterface()) {
            return null;
        }
        Object bean = Host.newInstance(cls.getName());
        Map<String, List<Method>> setters = setters(cls);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (TYPE.equals(e.getKey())) {
                continue;
            }
            List<Method> candidates = setters.get(e.getKey());
            if (candidates == null) {
                continue;
            }
            for (Method m : candidates) {
                try {
                    Object v = convert(e.getValue(), m.getParameterTypes()[0], m.getGenericParameterTypes()[0]);
                    if (v == null && m.getParameterTypes()[0].isPrimitive()) {
                        break;
                    }
                    m.invoke(bean, v);
                    break;
                } catch (IllegalArgumentException | ReflectiveOperationException | ClassCastException ex) {
                    // try the next overload
                }
            }
        }
        return (T) bean;
    }

    /** The setters of a class by property name (ignoring case), also under their stored key; found once per class. */
    private static Map<String, List<Method>> setters(Class<?> cls) {
        return SETTERS.computeIfAbsent(cls, BeanMaps::findSetters);
    }

    private static Map<String, List<Method>> findSetters(Class<?> cls) {
        Map<String, List<Method>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Method m : cls.getMethods()) {
            if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterCount() == 1
                    && !Modifier.isStatic(m.getModifiers())) {
                map.computeIfAbsent(m.getName().substring(3), k -> new ArrayList<>()).add(m);
            }
        }
        for (Method m : cls.getMethods()) {
            String name = m.getName().startsWith("get") ? m.getName().substring(3) : m.getName().startsWith("is") ? m.getName().substring(2) : "";
            if (!alias(m, name).equals(name) && map.containsKey(name)) {
                map.put(alias(m, name), map.get(name));
            }
        }
        return map;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object value, Class<?> target, Type generic) {
        if (value == null) {
            return null;
        }
        if (target == String.class) {
            return value instanceof Map ? LocaleString.fromMap((Map) value).getLocaleValue() : value.toString();
        }
        if (target == boolean.class || target == Boolean.class) {
            return value instanceof Boolean ? value : "1".equals(value.toString()) || Boolean.parseBoolean(value.toString());
        }
        if (target == int.class || target == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }
        if (target == long.class || target == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }
        if (target == short.class || target == Short.class) {
            return value instanceof Number ? ((Number) value).shortValue() : Short.valueOf(value.toString().trim());
        }
        if (target == double.class || target == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
        }
        if (target == BigDecimal.class) {
            return new BigDecimal(value.toString());
        }
        if (target == LocaleString.class) {
            return value instanceof Map ? LocaleString.fromMap((Map) value) : new LocaleString(value.toString());
        }
        if (target.isEnum()) {
            for (Object c : target.getEnumConstants()) {
                if (((Enum) c).name().equalsIgnoreCase(value.toString())
                        || value instanceof Number && ((Enum) c).ordinal() == ((Number) value).intValue()) {
                    return c;
                }
            }
            return null;
        }
        if (List.class.isAssignableFrom(target) || target == Collection.class) {
            Class<?> element = Object.class;
            if (generic instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    element = (Class<?>) arg;
                } else if (arg instanceof ParameterizedType) {
                    element = (Class<?>) ((ParameterizedType) arg).getRawType();
                }
            }
            List list = new ArrayList();
            for (Object o : (Collection) value) {
                list.add(convert(o, element, element));
            }
            return list;
        }
        if (value instanceof Map) {
            Map m = (Map) value;
            if (Map.class.isAssignableFrom(target)) {
                return value;
            }
            if (m.get(TYPE) != null || isBean(target)) {
                Object bean = toBean(m, target == Object.class ? null : (Class) target);
                return bean != null ? bean : (target.isInstance(value) ? value : null);
            }
        }
        return target.isInstance(value) ? value : null;
    }

    private static boolean isBean(Class<?> cls) {
        return cls.getName().startsWith("kd.") && !cls.isInterface() && !Modifier.isAbstract(cls.getModifiers());
    }

    /** The design map of a bean: _Type_ and every property that has a getter and a setter, defaults left out. */
    public static Map<String, Object> toMap(Object bean) {
        if (bean == null) {
            return null;
        }
        Object defaults = DEFAULTS.computeIfAbsent(bean.getClass(), BeanMaps::newDefault);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE, bean.getClass().getSimpleName());
        Map<String, Method> getters = GETTERS.computeIfAbsent(bean.getClass(), BeanMaps::findGetters);
        for (String prop : getters.keySet()) {
            try {
                Object raw = getters.get(prop).invoke(bean);
                DesignContext ctx = CONTEXT.get();
                if (ctx != null && raw instanceof LocaleString) {
                    ctx.record(bean, prop, (LocaleString) raw);
                }
                Object v = toValue(raw);
                Object d = defaults == null ? null : toValue(getters.get(prop).invoke(defaults));
                if (v == null || Boolean.FALSE.equals(v) && d == null || v instanceof Collection && ((Collection<?>) v).isEmpty()
                        || v.equals(d)) {
                    continue;
                }
                map.put(alias(getters.get(prop), prop), v);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    /** The getters of the properties a class stores (a getter with a matching setter), in output order. */
    private static Map<String, Method> findGetters(Class<?> cls) {
        Map<String, List<Method>> setters = setters(cls);
        Map<String, Method> getters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Method m : cls.getMethods()) {
            String name = m.getName();
            String prop = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : null;
            if (prop == null || prop.isEmpty() || m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())
                    || m.getDeclaringClass() == Object.class || !setters.containsKey(prop)) {
                continue;
            }
            boolean matches = false;
            for (Method s : setters.get(prop)) {
                matches = matches || s.getParameterTypes()[0].isAssignableFrom(m.getReturnType())
                        || m.getReturnType().isAssignableFrom(s.getParameterTypes()[0]);
            }
            if (matches && !getters.containsKey(prop)) {
                getters.put(prop, m);
            }
        }
        List<String> names = new ArrayList<>(getters.keySet());
        names.sort((a, b) -> Integer.compare(rank(a), rank(b)) != 0 ? Integer.compare(rank(a), rank(b)) : a.compareTo(b));
        Map<String, Method> ordered = new LinkedHashMap<>();
        for (String prop : names) {
            ordered.put(prop, getters.get(prop));
        }
        return ordered;
    }

    /** The key a property is stored under: the name its getter's SimplePropertyAttribute gives, else its bean name. */
    private static String alias(Method getter, String prop) {
        kd.bos.dataentity.entity.SimplePropertyAttribute a = getter.getAnnotation(kd.bos.dataentity.entity.SimplePropertyAttribute.class);
        return a == null || a.name().isEmpty() ? prop : a.name();
    }

    private static int rank(String prop) {
        switch (prop) {
            case "Id":
                return 0;
            case "Key":
                return 1;
            case "Name":
                return 2;
            case "ParentId":
                return 3;
            default:
                return 4;
        }
    }

    /** A value as it goes into a design map. */
    @SuppressWarnings("rawtypes")
    public static Object toValue(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Date) {
            return v;
        }
        if (v instanceof LocaleString) {
            DesignContext ctx = CONTEXT.get();
            String text = ctx == null ? null : ((LocaleString) v).get(ctx.lang);
            return text != null ? text : ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            return ((Enum) v).name();
        }
        if (v instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Object o : ((Map) v).entrySet()) {
                Map.Entry e = (Map.Entry) o;
                copy.put(String.valueOf(e.getKey()), toValue(e.getValue()));
            }
            return copy;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection) v) {
                list.add(toValue(o));
            }
            return list;
        }
        if (v.getClass().isArray()) {
            return v;
        }
        return toMap(v);
    }

    private static Object newDefault(Class<?> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The design map of a metadata, its texts in the given language; every text that has more than one language
     * goes into localeItems as {id: the element's id, property, values: {locale: text}}.
     */
    public static Map<String, Object> toDesignMap(Object bean, String lang, List<Map<String, Object>> localeItems) {
        DesignContext outer = CONTEXT.get();
        CONTEXT.set(new DesignContext(lang, localeItems));
        try {
            return toMap(bean);
        } finally {
            CONTEXT.set(outer);
        }
    }

    /** The locale items of a design content: its localeItems ({form: [...], entity: [...]}) as one list (a list as it is). */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> localeItemList(Object localeItems) {
        if (localeItems instanceof Map) {
            List<Map<String, Object>> all = new ArrayList<>();
            for (Object part : ((Map<String, Object>) localeItems).values()) {
                if (part instanceof List) {
                    all.addAll((List<Map<String, Object>>) part);
                }
            }
            return all;
        }
        return (List<Map<String, Object>>) localeItems;
    }

    /** Puts the texts of localeItems back onto the elements (by id) of a metadata and its bound parts. */
    @SuppressWarnings("unchecked")
    public static void applyLocaleItems(List<Object> roots, List<Map<String, Object>> localeItems) {
        if (localeItems == null || localeItems.isEmpty()) {
            return;
        }
        Map<String, List<Object>> byId = new HashMap<>();
        List<Object> pending = new ArrayList<>(roots);
        java.util.Set<Object> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        while (!pending.isEmpty()) {
            Object bean = pending.remove(pending.size() - 1);
            if (bean == null || !seen.add(bean)) {
                continue;
            }
            for (Method m : bean.getClass().getMethods()) {
                if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers()) || !m.getName().startsWith("get")
                        || m.getDeclaringClass() == Object.class) {
                    continue;
                }
                try {
                    if (m.getName().equals("getId")) {
                        byId.computeIfAbsent(String.valueOf(m.invoke(bean)), k -> new ArrayList<>()).add(bean);
                    } else if (m.getReturnType().getName().startsWith("kd.") && !m.getReturnType().isEnum()
                            && m.getReturnType() != LocaleString.class) {
                        pending.add(m.invoke(bean));
                    } else if (List.class.isAssignableFrom(m.getReturnType())) {
                        Object list = m.invoke(bean);
                        if (list != null) {
                            for (Object o : (List<Object>) list) {
                                if (o != null && o.getClass().getName().startsWith("kd.")) {
                                    pending.add(o);
                                }
                            }
                        }
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // a getter that needs more than the bean holds
                }
            }
        }
        for (Map<String, Object> item : localeItems) {
            for (Object bean : byId.getOrDefault(String.valueOf(item.get("id")), new ArrayList<>())) {
                try {
                    Method getter = bean.getClass().getMethod("get" + item.get("property"));
                    Object values = item.get("values");
                    if (getter.getReturnType() == LocaleString.class && values instanceof Map) {
                        LocaleString text = (LocaleString) getter.invoke(bean);
                        if (text == null) {
                            text = new LocaleString();
                            bean.getClass().getMethod("set" + item.get("property"), LocaleString.class).invoke(bean, text);
                        }
                        for (Map.Entry<String, Object> e : ((Map<String, Object>) values).entrySet()) {
                            text.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
                        }
                    }
                } catch (ReflectiveOperationException e) {
                    // not a text property of this element
                }
            }
        }
    }

    /** The language a design map is built in, and where its texts of several languages are gathered. */
    private static class DesignContext {
        private final String lang;
        private final List<Map<String, Object>> localeItems;

        DesignContext(String lang, List<Map<String, Object>> localeItems) {
            this.lang = lang;
            this.localeItems = localeItems;
        }

        void record(Object bean, String prop, LocaleString text) {
            if (localeItems == null || text.size() < 2) {
                return;
            }
            Object id = null;
            try {
                id = bean.getClass().getMethod("getId").invoke(bean);
            } catch (ReflectiveOperationException e) {
                return;
            }
            for (Map<String, Object> known : localeItems) {
                if (java.util.Objects.equals(known.get("id"), id) && prop.equals(known.get("property"))) {
                    return;
                }
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", id);
            item.put("property", prop);
            item.put("values", new LinkedHashMap<>(text));
            localeItems.add(item);
        }
    }
}
