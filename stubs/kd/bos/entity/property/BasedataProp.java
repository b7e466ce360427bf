// Stand-in of the platform's base-data property: a reference to a row of another entity, loaded by id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;
    private boolean mustInput;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        setName(name);
        setPropertyType(kd.bos.dataentity.entity.DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
