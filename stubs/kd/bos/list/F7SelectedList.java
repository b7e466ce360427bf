// Stand-in of the platform's selected-items list: the shown items are client state kept by the view.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener l) {
        removeListeners.add(l);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener l) {
        removeAllListeners.add(l);
    }

    /** Shows these items after the ones shown before. */
    @SuppressWarnings("unchecked")
    public void addItems(List<ValueTextItem> items) {
        List<Map<String, Object>> shown = new ArrayList<>();
        if (state().get("items") instanceof List) {
            shown.addAll((List<Map<String, Object>>) state().get("items"));
        }
        for (ValueTextItem item : items) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("value", item.getValue());
            m.put("text", item.getText());
            shown.add(m);
        }
        state().put("items", shown);
    }

    public void removeAllItemsByClient() {
        state().put("items", new ArrayList<>());
    }

    /** The host's removal: one item by its value, or every item when value is null. */
    public void remove(String value) {
        List<F7SelectedListRemoveListener> listeners = value == null ? removeAllListeners : removeListeners;
        for (F7SelectedListRemoveListener l : new ArrayList<>(listeners)) {
            l.RemoveClick(new F7SelectedListRemoveEvent(this, value));
        }
    }
}
