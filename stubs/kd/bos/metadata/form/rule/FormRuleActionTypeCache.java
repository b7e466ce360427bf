// Stand-in of the platform's catalogue of form rule action types: the list of type maps in the settings "formRuleActionTypes".
package kd.bos.metadata.form.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.host.BeanMaps;
import kd.bos.host.Host;

public class FormRuleActionTypeCache {
    public static List<FormRuleActionType> getAllFormRuleActionTypes() {
        List<FormRuleActionType> types = new ArrayList<>();
        for (Map<String, Object> map : Host.<List<Map<String, Object>>>setting("formRuleActionTypes", new ArrayList<>())) {
            types.add(BeanMaps.toBean(map, FormRuleActionType.class));
        }
        return types;
    }

    public static FormRuleActionType geFormRuleActionType(String id) {
        for (FormRuleActionType type : getAllFormRuleActionTypes()) {
            if (type.getId() != null && type.getId().equals(id)) {
                return type;
            }
        }
        return null;
    }
}
