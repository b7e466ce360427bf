// Stand-in of the platform's card entry: an entry grid shown as cards, whose child controls can be shown per row.
package kd.bos.form.cardentry;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    /** Records, per "row:child", whether the child control of that card is visible. */
    @SuppressWarnings("unchecked")
    public void setChildVisible(boolean visible, int rowIndex, String... keys) {
        Map<String, Object> children = (Map<String, Object>) state().computeIfAbsent("childVisible", k -> new TreeMap<String, Object>());
        for (String k : keys) {
            children.put(rowIndex + ":" + k, visible);
        }
    }
}
