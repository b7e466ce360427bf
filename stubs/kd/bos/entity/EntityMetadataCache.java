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

    /** The type of the entity stored with this id. */
    public static MainEntityType getDataEntityTypeById(String id) {
        return EntityTypes.byNumber(kd.bos.host.Host.meta().numberOf(id));
    }
}
