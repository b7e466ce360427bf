// Stand-in of the platform's combo editor: the items it shows are client state kept by the view.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        List<Map<String, Object>> shown = new ArrayList<>();
        if (items != null) {
            for (ComboItem item : items) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("caption", item.getCaption() == null ? null : item.getCaption().toString());
                m.put("value", item.getValue());
                m.put("visible", item.isItemVisible());
                shown.add(m);
            }
        }
        state().put("items", shown);
    }
}
