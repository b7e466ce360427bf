// Stand-in of the platform's picker settings sent with each page of the mobile person picker.
package kd.bos.entity.pojo;

import java.util.Collection;

public class UserF7PageConfig {
    private Boolean isMulti;
    private Boolean mustInput;
    private Collection selected;

    public Boolean getIsMulti() {
        return isMulti;
    }

    public void setIsMulti(Boolean isMulti) {
        this.isMulti = isMulti;
    }

    public Boolean getMustInput() {
        return mustInput;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Collection getSelected() {
        return selected;
    }

    public void setSelected(Collection selected) {
        this.selected = selected;
    }
}
