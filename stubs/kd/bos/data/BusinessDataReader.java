// Stand-in of the platform's business-data reader: reads the host's business-data store through its cache.
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Host;

public class BusinessDataReader {
    public static Map<Object, DynamicObject> loadFromCache(Object[] pkIds, MainEntityType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pkIds) {
            DynamicObject obj = Host.data().loadFromCache(type.getName(), pk);
            if (obj != null) {
                map.put(pk, obj);
            }
        }
        return map;
    }
}
