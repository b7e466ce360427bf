// Stand-in of the platform's group field element.
package kd.bos.metadata.entity.businessfield;

public class GroupField extends BasedataField {
    private String groupTableName;

    public String getGroupTableName() {
        return groupTableName;
    }

    public void setGroupTableName(String groupTableName) {
        this.groupTableName = groupTableName;
    }

}
