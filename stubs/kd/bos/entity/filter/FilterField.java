// Stand-in of the platform's filter field: a field key resolved against an entity type to its full path.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class FilterField {
    private final String fullFieldName;

    private FilterField(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    /** A header field keeps its key; a field of an entry gets the entry key in front. */
    public static FilterField create(MainEntityType type, String fieldId) {
        String first = fieldId.split("\\.")[0];
        if (type.getProperty(first) == null) {
            for (DynamicProperty p : type.getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(first) != null) {
                    return new FilterField(p.getName() + "." + fieldId);
                }
            }
        }
        return new FilterField(fieldId);
    }

    public String getFullFieldName() {
        return fullFieldName;
    }
}
