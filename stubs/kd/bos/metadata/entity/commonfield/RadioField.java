// Stand-in of the platform's radio field element: the radio group (control id) it belongs to.
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field<Object> {
    private String group;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
