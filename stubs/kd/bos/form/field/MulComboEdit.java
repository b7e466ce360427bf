// Stand-in of the platform's multi-select combo edit: its items, set at run time, are client state kept by the view.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MulComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        List<Map<String, Object>> shown = new ArrayList<>();
        for (ComboItem item : items) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("value", item.getValue());
            m.put("caption", item.getCaption() == null ? null : item.getCaption().toString());
            shown.add(m);
        }
        state().put("comboItems", shown);
    }
}
