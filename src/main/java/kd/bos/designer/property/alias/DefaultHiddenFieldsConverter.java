/*
 * Builds the designer alias for a list's default hidden filter fields. The inherited context is
 * deserialized as form metadata, and every CommonFilterColumnAp under the "filtergridview" control
 * is collected as a field name paired with its display name. The value lists the hidden fields by
 * FieldName. The alias is then the display names of the filter columns that are not in that list,
 * joined with ";".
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
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class DefaultHiddenFieldsConverter extends AbstractPropertyConverter {
    @Override
    public Object convert(Object value) {
        if (!(value instanceof List)) {
            // Any non-list value gives null. An empty list passes on and is compared with the
            // settable columns like any other list.
            return null;
        }
        Map<String, LocaleString> cansetFields = canSetFields((List<Map<String, Object>>) context);

        // Only the counts are compared here, not the field names. When the counts match, a single
        // space is returned instead of a computed alias.
        if (((List<Map<String, Object>>) value).size() == cansetFields.size()) {
            return " ";
        }

        // A HashSet drops duplicate display names and keeps no order, so the order of names in the
        // alias is not fixed.
        Set<String> aliasSet = new HashSet<>();
        List<String> hiddenFields = new ArrayList<>(((List<Map<String, Object>>) value).size());
        for (Map<String, Object> field : (List<Map<String, Object>>) value) {
            hiddenFields.add(field.get("FieldName").toString());
        }
        for (Map.Entry<String, LocaleString> entry : cansetFields.entrySet()) {
            if (!hiddenFields.contains(entry.getKey())) {
                aliasSet.add(entry.getValue().toString());
            }
        }

        return String.join(";", aliasSet);
    }

    /**
     * Maps each filter column's FieldName to its display name. If two columns share a FieldName,
     * the later one overwrites the earlier.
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
        // A null context gives an empty list, so convert then sees no settable fields.
        if (context != null) {
            FormMetadata listMetadata = FormTreeBuilder.deserialzeFormMetadata(context);
            // The index is built before getItem is called, which looks up the "filtergridview"
            // control by key to find its id.
            listMetadata.createIndex();
            String gridviewId = listMetadata.getItem("filtergridview").getId();

            for (ControlAp<?> item : listMetadata.getItems()) {
                // Keeps only the direct children of the filter grid view. Deeper descendants are
                // not collected.
                if (gridviewId.equals(item.getParentId())) {
                    commonFilterColumnAps.add(item);
                }
            }
        }

        return commonFilterColumnAps;
    }
}
