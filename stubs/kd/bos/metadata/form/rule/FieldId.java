// Stand-in of the platform's field reference of a rule: the field id.
package kd.bos.metadata.form.rule;

public class FieldId {
    private String id;
    private String isv;

    public FieldId() {
    }

    public FieldId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }
}
