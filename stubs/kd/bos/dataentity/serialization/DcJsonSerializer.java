// Stand-in of the platform's bean serializer: beans to design maps and back, through the host's BeanMaps.
package kd.bos.dataentity.serialization;

import java.util.Map;

import kd.bos.host.BeanMaps;

public class DcJsonSerializer {
    private final DcBinder binder;

    public DcJsonSerializer(DcBinder binder) {
        this.binder = binder;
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

    @SuppressWarnings("unchecked")
    public Object deserializeFromString(String json, Object base) {
        return deserializeFromMap((Map<String, Object>) SerializationUtils.fromJsonString(json, Map.class), base);
    }
}
