// Stand-in of the platform's combo property: the value is the chosen item's string value.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends TextProp {
    private final Map<String, String> items = new LinkedHashMap<>();
    private int maxLength = 100;

    /** The longest value the field holds (a multi-select combo holds its chosen values joined). */
    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void addItem(String value, String caption) {
        items.put(value, caption);
    }

    /** The caption of the item with this value, or null. */
    public String getItemByName(String value) {
        return items.get(value);
    }

    /** The items as value-and-caption pairs, in their order. */
    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> list = new ArrayList<>();
        for (Map.Entry<String, String> e : items.entrySet()) {
            list.add(new ValueMapItem(null, e.getKey(), new LocaleString(e.getValue() == null ? e.getKey() : e.getValue())));
        }
        return list;
    }

    /** Replaces the items, in the order given. */
    public void setComboItems(List<ValueMapItem> comboItems) {
        items.clear();
        for (ValueMapItem item : comboItems) {
            addItem(item.getValue(), item.getName() == null ? null : item.getName().toString());
        }
    }
}
