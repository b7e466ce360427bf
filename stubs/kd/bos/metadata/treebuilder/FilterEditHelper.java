// Stand-in of the platform's filter helper: a condition as text in the captions of an entity's fields, and showing
// the filter editor (form "filterconditionplugin") on an entity and a condition.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FilterEditHelper {
    /** The rows as "caption op value", joined by " AND " (or the row's logic). */
    public static String tranCondition(MainEntityType type, FilterCondition condition) {
        StringBuilder text = new StringBuilder();
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            if (i > 0) {
                text.append(' ').append(rows.get(i - 1).getLogic() == null ? "AND" : rows.get(i - 1).getLogic()).append(' ');
            }
            DynamicProperty p = type == null || row.getFieldName() == null ? null : type.getProperty(row.getFieldName());
            List<Object> values = new ArrayList<>();
            for (FilterValue v : row.getValue()) {
                values.add(v.getValue());
            }
            text.append(p == null ? row.getFieldName() : p.getDisplayName().toString()).append(' ').append(row.getCompareType()).append(' ')
                .append(values.size() == 1 ? values.get(0) : values);
        }
        return text.toString();
    }

    /** Opens the filter editor on the entity, starting from the condition; it returns the condition as JSON. */
    public static void showFilterConditionEdit(IFormView view, String entityNumber, FilterFieldBuildOption option, FilterCondition condition,
            CloseCallBack callBack) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("filterconditionplugin");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("filter_entitynumber", entityNumber);
        if (option != null) {
            p.setCustomParam("filter_fieldoption", SerializationUtils.toJsonString(option));
        }
        if (condition != null) {
            p.setCustomParam("filter_condition_json", SerializationUtils.toJsonString(condition));
        }
        p.setCloseCallBack(callBack);
        view.showForm(p);
    }
}
