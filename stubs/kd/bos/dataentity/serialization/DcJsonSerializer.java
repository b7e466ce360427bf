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

    /** The bean a design map describes, of the class its _Type_ names. */
    public Object deserializeFromMap(Map<String, Object> map, Object base) {
        return BeanMaps.toBean(map);
    }
}
