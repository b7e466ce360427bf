// Stand-in of the platform's search box: Enter reaches its enter listeners with the text.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener l) {
        if (!enterListeners.contains(l)) {
            enterListeners.add(l);
        }
    }

    /** The host's Enter in the search box. */
    public void enter(String text) {
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(new SearchEnterEvent(this, text));
        }
    }
}
