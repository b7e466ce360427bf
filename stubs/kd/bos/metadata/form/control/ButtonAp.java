// Stand-in of the platform's button element, with its drop-down items.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp<T> extends ControlAp<T> {
    private String operationKey;
    private List<DropdownItem> dropdownItems = new ArrayList<>();

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }

    public void setDropdownItems(List<DropdownItem> dropdownItems) {
        this.dropdownItems = dropdownItems;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
