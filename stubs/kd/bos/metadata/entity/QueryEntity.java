// Stand-in of the platform's query entity element.
package kd.bos.metadata.entity;

public class QueryEntity extends MainEntity {
    private String entityName;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private java.util.List<kd.bos.entity.list.JoinEntity> joinEntitys = new java.util.ArrayList<>();

    /** The entities joined into the query. */
    public java.util.List<kd.bos.entity.list.JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    public void setJoinEntitys(java.util.List<kd.bos.entity.list.JoinEntity> joinEntitys) {
        this.joinEntitys = joinEntitys;
    }
}
