// Stand-in of the platform's container element: its children are linked by ParentId when the form is indexed.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class ContainerAp<T> extends ControlAp<T> implements ControlItems {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private String direction;
    private boolean wrap = true;
    private String alignItems;
    private String justifyContent;

    public List<ControlAp<?>> itemList() {
        return items;
    }

    public void addItem(ControlAp<?> item) {
        items.add(item);
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public boolean isWrap() {
        return wrap;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public String getAlignItems() {
        return alignItems;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public String getJustifyContent() {
        return justifyContent;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }
}
