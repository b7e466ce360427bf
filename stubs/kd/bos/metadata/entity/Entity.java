// Stand-in of the platform's entity element (header or entry): its table and, once indexed, the items under it.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class Entity<T, TItem> extends EntityItem<T> {
    private String tableName;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
