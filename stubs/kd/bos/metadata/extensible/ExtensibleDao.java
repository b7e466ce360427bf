// Stand-in of the platform's extension rules: the lock type of an element's property is setting
// "extLockTypes" {"<element id>.<property>": "lock" | "speciallock" | "unlock" | "defaults"}, unlock when absent.
// The base of an extension (its base operation properties, base sub-item ids) is the stored metadata named by its
// ParentId.
package kd.bos.metadata.extensible;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IPageCache;
import kd.bos.host.Host;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;

public class ExtensibleDao {
    public static ExtLockTypeEnum getExtLockType(AbstractMetadata meta, String elementType, String modelType, String elementId,
            String propertyName) {
        Object type = setting(elementId, propertyName);
        return type == null ? ExtLockTypeEnum.unlock : ExtLockTypeEnum.valueOf(type.toString());
    }

    /** The lock of an element's property in the entity with the id; the same settings key as above. */
    public static ExtLockTypeEnum getExtLockType(String entityId, String elementType, String modelType, String elementId,
            String propertyName) {
        Map<String, Object> locks = Host.setting("extLockTypes", Collections.<String, Object>emptyMap());
        Object type = locks.get(elementId + "." + propertyName);
        return type == null ? ExtLockTypeEnum.unlock : ExtLockTypeEnum.valueOf(type.toString());
    }

    /** The lock of an operation's property: the one set for the operation, else for its type. */
    public static ExtLockTypeEnum getOperationExtLockType(AbstractMetadata meta, String elementType, String modelType, String opId,
            String opType, String propertyName) {
        return getExtLockType(meta, elementType, modelType, setting(opId, propertyName) == null ? opType : opId, propertyName);
    }

    private static Object setting(String elementId, String propertyName) {
        Map<String, Object> locks = Host.setting("extLockTypes", Collections.<String, Object>emptyMap());
        return locks.get(elementId + "." + propertyName);
    }

    /** Ids that the base entity's operation opId holds in the property: its PermissionItemId, or its RefreshFields. */
    @SuppressWarnings("unchecked")
    public static Set<String> getBaseOperationPropIds(IPageCache pageCache, String entityId, String opId, String property) {
        Set<String> ids = new LinkedHashSet<>();
        Map<String, Object> entity = Host.meta().getEntity(entityId);
        Map<String, Object> base = entity == null ? null : Host.meta().getEntity((String) entity.get("ParentId"));
        for (Map<String, Object> item : items(base)) {
            for (Map<String, Object> op : (List<Map<String, Object>>) item.getOrDefault("Operations", List.of())) {
                if (opId != null && opId.equals(op.get("Id"))) {
                    Object value = op.get(property);
                    if (value instanceof List) {
                        for (Object o : (List<Object>) value) {
                            ids.add(o instanceof Map ? String.valueOf(((Map<String, Object>) o).get("Id")) : String.valueOf(o));
                        }
                    } else if (value != null && !value.toString().isEmpty()) {
                        ids.add(value.toString());
                    }
                }
            }
        }
        return ids;
    }

    /** Ids of the sub-items that the base of a metadata holds in the property of item itemId. */
    @SuppressWarnings("unchecked")
    public static Set<String> getBasePropIds(IPageCache pageCache, MetaCategory entityCategory, MetaCategory formCategory,
            String metadataId, String itemId, String property, boolean includeSelf, Object option) {
        Set<String> ids = new LinkedHashSet<>();
        Map<String, Object> meta = design(metadataId);
        Map<String, Object> base = meta == null ? null : design((String) meta.get("ParentId"));
        for (Map<String, Object> item : items(base)) {
            if (itemId != null && itemId.equals(item.get("Id")) && item.get(property) instanceof List) {
                for (Map<String, Object> sub : (List<Map<String, Object>>) item.get(property)) {
                    ids.add(String.valueOf(sub.get("Id")));
                }
            }
        }
        return ids;
    }

    private static Map<String, Object> design(String id) {
        Map<String, Object> map = Host.meta().getEntity(id);
        return map != null ? map : Host.meta().getForm(id);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Map<String, Object> design) {
        Object items = design == null ? null : design.get("Items");
        return items instanceof List ? (List<Map<String, Object>>) items : List.of();
    }

    /** The lock of an other-config item of an entity: setting "extLockTypes" {"<config>.<item>": lock type}. */
    public static ExtLockTypeEnum getExtOtherConfigLockType(kd.bos.metadata.entity.EntityMetadata meta, String config,
            String modelType, String item) {
        Object type = setting(config, item);
        return type == null ? ExtLockTypeEnum.unlock : ExtLockTypeEnum.valueOf(type.toString());
    }
}
