// Stand-in of the platform's JSON helper, on fastjson: JSON text read back as plain maps and lists, whose integral numbers
// are Integer when they fit, else Long.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> cls) {
        if (json == null) {
            return null;
        }
        if (Map.class.equals(cls) || Object.class.equals(cls) || List.class.equals(cls)) {
            return (T) plain(JSON.parse(json, Feature.OrderedField));
        }
        return JSON.parseObject(json, cls);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> List fromJsonStringToList(String json, Class<?> cls) {
        if (json == null) {
            return null;
        }
        if (Map.class.equals(cls) || Object.class.equals(cls)) {
            return (List) plain(JSON.parse(json, Feature.OrderedField));
        }
        return (List<T>) JSON.parseArray(json, cls);
    }

    /** Plain maps and lists of parsed JSON, numbers as parsed. */
    private static Object plain(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) {
                l.add(plain(o));
            }
            return l;
        }
        return v;
    }

    /** Plain maps and lists, with integral numbers as Long. */
    public static Object longs(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), longs(e.getValue()));
            }
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) {
                l.add(longs(o));
            }
            return l;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        return v;
    }

    /** Java serialization read back from Base64. */
    public static Object deSerializeFromBase64(String text) {
        if (text == null) {
            return null;
        }
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
                new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("cannot read the serialized value", e);
        }
    }
}
