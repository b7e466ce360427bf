// Stand-in of the platform's TabPageAp container element.
package kd.bos.metadata.form.container;

import kd.bos.metadata.entity.commonfield.DropdownItem;
import java.util.List;
import java.util.ArrayList;
import kd.bos.metadata.form.ContainerAp;

public class TabPageAp extends ContainerAp<Object> {
    private List<DropdownItem> tabPageOperationItems = new ArrayList<>();

    public List<DropdownItem> getTabPageOperationItems() {
        return tabPageOperationItems;
    }

    public void setTabPageOperationItems(List<DropdownItem> tabPageOperationItems) {
        this.tabPageOperationItems = tabPageOperationItems;
    }
}
