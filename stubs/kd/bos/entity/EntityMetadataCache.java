// Stand-in of the platform's entity type cache: types are built from the stored entity metadata.
package kd.bos.entity;

import kd.bos.host.EntityTypes;

public class EntityMetadataCache {
    /** Entities the platform defines in code rather than in stored metadata. */
    private static final java.util.Set<String> CODE_TYPES = java.util.Set.of("bos_bizextmeta", "bos_metafragtpl");

    public static MainEntityType getDataEntityType(String number) {
        if (CODE_TYPES.contains(number)) {
            return new MainEntityType(number);
        }
        return EntityTypes.byNumber(number);
    }

    /** The type of the entity stored with this id; a query entity's type names the entity it edits. */
    public static MainEntityType getDataEntityTypeById(String id) {
        java.util.Map<String, Object> stored = kd.bos.host.Host.meta().getEntity(id);
        kd.bos.metadata.entity.EntityMetadata meta = stored == null ? null
            : kd.bos.host.BeanMaps.toBean(stored, kd.bos.metadata.entity.EntityMetadata.class);
        if (meta != null && meta.getRootEntity() instanceof kd.bos.metadata.entity.QueryEntity) {
            QueryEntityType type = new QueryEntityType(meta.getRootEntity().getKey());
            type.setEditEntityName(((kd.bos.metadata.entity.QueryEntity) meta.getRootEntity()).getEntityName());
            return type;
        }
        return EntityTypes.byNumber(kd.bos.host.Host.meta().numberOf(id));
    }

    /** The type of the entity with only the named properties (and its id), as a bill type. */
    public static MainEntityType getSubDataEntityType(String number, java.util.Collection<String> props) {
        MainEntityType full = getDataEntityType(number);
        BillEntityType sub = full instanceof BasedataEntityType ? new BasedataEntityType(number) : new BillEntityType(number);
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : full.getProperties()) {
            if ("id".equals(p.getName()) || props.contains(p.getName())) {
                sub.registerProperty(p);
            }
        }
        return sub;
    }
}
