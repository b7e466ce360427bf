// Stand-in of the platform's tab container: the active page is client state; selecting a page tells the listeners,
// also when the code activates it (the client then raises the select event). Pages added at run time are kept too.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener l) {
        if (!tabSelectListeners.contains(l)) {
            tabSelectListeners.add(l);
        }
    }

    public void activeTab(String tabKey) {
        tabSelect(tabKey);
    }

    /** The host's tab switch: the page becomes active and the listeners hear of it. */
    public void tabSelect(String tabKey) {
        state().put("activeTab", tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }

    public String getCurrentTab() {
        return (String) state().get("activeTab");
    }

    /** Adds pages ({id, text, type}) at run time. */
    @SuppressWarnings("unchecked")
    public void addControls(List<java.util.Map<String, Object>> pages) {
        ((List<Object>) state().computeIfAbsent("addedPages", k -> new ArrayList<>())).addAll(pages);
    }
}
