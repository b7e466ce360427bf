// Stand-in of the platform's container element: its children are linked by ParentId when the form is indexed.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class ContainerAp<T> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void addItem(ControlAp<?> item) {
        items.add(item);
    }
}
