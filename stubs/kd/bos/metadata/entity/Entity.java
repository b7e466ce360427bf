// Stand-in of the platform's entity element (header or entry).
package kd.bos.metadata.entity;

public class Entity<T> extends EntityItem<T> {
    private String tableName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
