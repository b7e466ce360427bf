// Stand-in of the platform's toolbar: item clicks go to its item-click listeners.
package kd.bos.form.control;

import java.util.Map;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** The host's item click: before-item-click listeners may cancel it. */
    public void itemClick(String itemKey, String operationKey) {
        if (operationKey == null) {
            operationKey = itemOperation(itemKey);
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
        if (operationKey != null && view instanceof kd.bos.host.HostView) {
            ((kd.bos.host.HostView) view).doOperation(operationKey);
        }
    }

    /** The operation of an item as the form file gives it ("items": [{key, operation}]), or null. */
    private String itemOperation(String itemKey) {
        com.alibaba.fastjson.JSONObject def = view instanceof kd.bos.host.HostView ? ((kd.bos.host.HostView) view).getFile().getControl(key) : null;
        com.alibaba.fastjson.JSONArray items = def == null ? null : def.getJSONArray("items");
        if (items != null) {
            for (Object o : items) {
                com.alibaba.fastjson.JSONObject item = (com.alibaba.fastjson.JSONObject) o;
                if (itemKey.equalsIgnoreCase(item.getString("key"))) {
                    return item.getString("operation");
                }
            }
        }
        return null;
    }

    /** Removes the items with the keys from the client's toolbar (its items are client state "items"). */
    @SuppressWarnings("unchecked")
    public void deleteControls(String... keys) {
        List<Map<String, Object>> items = (List<Map<String, Object>>) state().computeIfAbsent("items", k -> new ArrayList<>());
        List<String> gone = java.util.Arrays.asList(keys);
        items.removeIf(m -> gone.contains(m.get("Key")) || gone.contains(m.get("key")));
    }

    /** Adds items (control metadata maps) to the client's toolbar. */
    @SuppressWarnings("unchecked")
    public void addControls(List<Map<String, Object>> controls) {
        ((List<Map<String, Object>>) state().computeIfAbsent("items", k -> new ArrayList<>())).addAll(controls);
    }
}
