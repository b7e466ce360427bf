// Stand-in of the platform's text area editor: tips added to it are client state kept by the view.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.Tips;

public class TextAreaEdit extends FieldEdit {
    @SuppressWarnings("unchecked")
    public void addTips(Tips tips) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", tips.getType());
        m.put("content", tips.getContent() == null ? null : tips.getContent().toString());
        m.put("triggerType", tips.getTriggerType());
        ((List<Object>) state().computeIfAbsent("tips", k -> new ArrayList<>())).add(m);
    }
}
