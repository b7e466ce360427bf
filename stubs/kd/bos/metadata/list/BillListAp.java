// Stand-in of the platform's bill list element.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class BillListAp extends ContainerAp<Object> {
    private String entityId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    private String queryType;

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }
}
