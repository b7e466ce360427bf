// Stand-in of the platform's entity type cache: types are built from the stored entity metadata.
package kd.bos.entity;

import kd.bos.host.EntityTypes;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return EntityTypes.byNumber(number);
    }
}
