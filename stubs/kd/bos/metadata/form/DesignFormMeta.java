// Stand-in of the platform's stored design row of a form.
package kd.bos.metadata.form;

import kd.bos.metadata.DesignMeta;

public class DesignFormMeta extends DesignMeta {
    private String entityId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
