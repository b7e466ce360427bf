// Stand-in of the platform's bill entity type: a main entity type that may have a main organization property.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MainOrgProp;

public class BillEntityType extends MainEntityType {
    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public MainOrgProp getMainOrgProperty() {
        for (DynamicProperty p : getProperties()) {
            if (p instanceof MainOrgProp) {
                return (MainOrgProp) p;
            }
        }
        return null;
    }
}
