// Stand-in of the platform's entity joined into a query entity.
package kd.bos.entity.list;

public class JoinEntity {
    private String entityName;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
