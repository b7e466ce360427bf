// Stand-in of the platform's query entity type: the entity whose bills a query list edits.
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    private String editEntityName;

    public QueryEntityType() {
    }

    public QueryEntityType(String name) {
        super(name);
    }

    public String getEditEntityName() {
        return editEntityName;
    }

    public void setEditEntityName(String editEntityName) {
        this.editEntityName = editEntityName;
    }
}
