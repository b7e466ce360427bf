// Stand-in of the platform's list box: its items and active item are client state kept by the view.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {
    private final List<ListboxClickListener> listeners = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    @SuppressWarnings("unchecked")
    public void addItems(List<ListboxItem> items) {
        List<Map<String, Object>> shown = (List<Map<String, Object>>) state().computeIfAbsent("items", k -> new ArrayList<>());
        for (ListboxItem item : items) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", item.getId());
            m.put("text", item.getText());
            shown.add(m);
        }
    }

    public void activeItem(String itemId) {
        state().put("active", itemId);
    }

    /** A click on an item: it becomes active and the listeners hear of it. */
    public void listboxClick(String itemId) {
        activeItem(itemId);
        for (ListboxClickListener l : new ArrayList<>(listeners)) {
            l.listboxClick(new ListboxEvent(this, itemId));
        }
    }
}
