// Stand-in of the platform's list column of a field.
package kd.bos.list;

public class ListColumn implements IListColumn {
    private String listFieldKey;

    public ListColumn() {
    }

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }
}
