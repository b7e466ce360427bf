// Stand-in of the platform's bean serializer: beans to design maps and back, through the host's BeanMaps; with entity
// types of ORM classes, JSON whose objects carry "_Type_" = the name of one of those types.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.host.BeanMaps;

public class DcJsonSerializer {
    private final DcBinder binder;
    private final List<IDataEntityType> types;

    public DcJsonSerializer(DcBinder binder) {
        this.binder = binder;
        this.types = new ArrayList<>();
    }

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.binder = null;
        this.types = types;
    }

    public DcBinder getBinder() {
        return binder;
    }

    /** The design map of the bean: each property with a getter and a setter, under its capitalised name. */
    public Map<String, Object> serializeToMap(Object bean, Object base) {
        return BeanMaps.toMap(bean);
    }

    /** The design map of the bean as JSON text. */
    public String serializeToString(Object bean, Object base) {
        return SerializationUtils.toJsonString(BeanMaps.toMap(bean));
    }

    /** A bean of the map's _Type_, else of the binder's first type. */
    public Object deserializeFromMap(Map<String, Object> map, Object base) {
        return BeanMaps.toBean(map, binder == null ? null : binder.getDefaultClass());
    }

    /** With a binder: the bean of the design map in the text; with entity types: the typed objects of the JSON. */
    @SuppressWarnings("unchecked")
    public Object deserializeFromString(String json, Object base) {
        if (binder == null) {
            return json == null ? null : read(JSON.parse(json));
        }
        return deserializeFromMap((Map<String, Object>) SerializationUtils.fromJsonString(json, Map.class), base);
    }

    private Object read(Object json) {
        if (json instanceof JSONObject) {
            JSONObject obj = (JSONObject) json;
            JSONObject values = new JSONObject();
            for (Map.Entry<String, Object> e : obj.entrySet()) {
                if (!"_Type_".equals(e.getKey())) {
                    values.put(e.getKey(), read(e.getValue()));
                }
            }
            DataEntityType type = typeOf(obj.getString("_Type_"));
            return type == null ? values : values.toJavaObject(type.getBeanClass());
        }
        if (json instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) json) {
                list.add(read(o));
            }
            return list;
        }
        return json;
    }

    private DataEntityType typeOf(String name) {
        for (IDataEntityType t : types) {
            if (t instanceof DataEntityType && t.getName().equals(name)) {
                return (DataEntityType) t;
            }
        }
        return null;
    }
}
