// Stand-in of the platform's extension rules: the lock type of an element's property is setting
// "extLockTypes" {"<element id>.<property>": "lock" | "speciallock" | "unlock"}, unlock when absent.
package kd.bos.metadata.extensible;

import java.util.Collections;
import java.util.Map;

import kd.bos.host.Host;
import kd.bos.metadata.AbstractMetadata;

public class ExtensibleDao {
    public static ExtLockTypeEnum getExtLockType(AbstractMetadata meta, String elementType, String modelType, String elementId,
            String propertyName) {
        Map<String, Object> locks = Host.setting("extLockTypes", Collections.<String, Object>emptyMap());
        Object type = locks.get(elementId + "." + propertyName);
        return type == null ? ExtLockTypeEnum.unlock : ExtLockTypeEnum.valueOf(type.toString());
    }

    /** The lock of an element's property in the entity with the id; the same settings key as above. */
    public static ExtLockTypeEnum getExtLockType(String entityId, String elementType, String modelType, String elementId,
            String propertyName) {
        Map<String, Object> locks = Host.setting("extLockTypes", Collections.<String, Object>emptyMap());
        Object type = locks.get(elementId + "." + propertyName);
        return type == null ? ExtLockTypeEnum.unlock : ExtLockTypeEnum.valueOf(type.toString());
    }
}
