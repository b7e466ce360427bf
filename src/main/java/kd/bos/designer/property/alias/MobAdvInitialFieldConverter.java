/*
 * Builds the alias for a mobile advanced filter's initial fields. The inherited context is
 * deserialized as form metadata, and the items of the first MobAdvFilterPanelAp found become a map
 * from FieldName to display name. Each initial field in the value is looked up by its FieldName.
 * The display names found are joined with ";", and names not found are skipped.
 */
package kd.bos.designer.property.alias;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.mcontrol.MobAdvFilterPanelAp;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class MobAdvInitialFieldConverter extends AbstractPropertyConverter {
    @Override
    public Object convert(Object value) {
        if (!(value instanceof List) || ((List) value).isEmpty()) {
            // A non-list or empty value gives null. If the value has entries but none match, the
            // result is "".
            return null;
        }

        Map<String, LocaleString> canSetFields = canSetFields((List<Map<String, Object>>) context);
        Set<String> aliasSet = new HashSet<>();
        for (Map<String, Object> field: (List<Map<String, Object>>) value) {
            // A FieldName that is not a filter column of the panel gives null here and is left out
            // of the alias.
            LocaleString name = canSetFields.get(field.get("FieldName"));
            if (name != null) {
                aliasSet.add(name.toString());
            }
        }
        return String.join(";", aliasSet);
    }

    /**
     * Only items that are CommonFilterColumnAp are kept. A repeated FieldName keeps the display
     * name of the later item.
     */
    private Map<String, LocaleString> canSetFields(List<Map<String, Object>> context) {
        List<ControlAp<?>> commonFilterColumnAps = getCommonFilterColumnAp(context);

        Map<String, LocaleString> canSetField = new HashMap<>();
        for (ControlAp<?> ap : commonFilterColumnAps) {
            if (ap instanceof CommonFilterColumnAp) {
                CommonFilterColumnAp commonFilterColumnAp = (CommonFilterColumnAp) ap;
                canSetField.put(commonFilterColumnAp.getFieldName(), commonFilterColumnAp.getName());
            }
        }

        return canSetField;
    }

    private List<ControlAp<?>> getCommonFilterColumnAp(List<Map<String, Object>> context) {
        List<ControlAp<?>> commonFilterColumnAps = new ArrayList<>();
        if (context != null) {
            // When the form has no MobAdvFilterPanelAp, or the context is null, an empty list is
            // returned and every lookup misses.
            FormMetadata listMetadata = FormTreeBuilder.deserialzeFormMetadata(context);
            listMetadata.createIndex();

            for (ControlAp<?> item : listMetadata.getItems()) {
                if (item instanceof MobAdvFilterPanelAp) {
                    // Returns as soon as the first panel is found, so items of any later panel are
                    // ignored.
                    return  ((MobAdvFilterPanelAp) item).getItems();
                }
            }
        }

        return commonFilterColumnAps;
    }
}
