// Stand-in of the platform's filter container element.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class FilterContainerAp extends ContainerAp<Object> {

    private String entityId;

    /** The entity the filters apply to. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
