// Stand-in of the platform's ORM helpers.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    /** The entity type of a bean class, named after the class. */
    public static IDataEntityType getDataEntityType(Class<?> cls) {
        return new DynamicObjectType(cls.getSimpleName());
    }
}
