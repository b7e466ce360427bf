// Stand-in of the platform's ORM helper: the ORM type of a mapped class, built once from its annotations.
package kd.bos.dataentity.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class OrmUtils {
    private static final Map<Class<?>, DataEntityType> TYPES = new ConcurrentHashMap<>();

    public static IDataEntityType getDataEntityType(Class<?> cls) {
        return TYPES.computeIfAbsent(cls, DataEntityType::new);
    }
}
