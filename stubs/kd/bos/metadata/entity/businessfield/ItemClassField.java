// Stand-in of the platform's multi-category base-data field element.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class ItemClassField extends Field<Object> {
    private String typeFieldId;

    public String getTypeFieldId() {
        return typeFieldId;
    }

    public void setTypeFieldId(String typeFieldId) {
        this.typeFieldId = typeFieldId;
    }

}
