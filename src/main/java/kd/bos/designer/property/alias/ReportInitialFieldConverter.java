/*
 * Builds a semicolon-separated list of display names for the report filter fields that start out
 * visible. convert rebuilds form metadata and entity metadata from the two context entries.
 * canSetFields walks the common and more filter panels of the form to gather eligible field keys
 * with their names. The incoming list of per-field settings then drops any field flagged as
 * initially hidden. getFieldList recurses through nested containers and shares one radio-group map
 * across the whole walk, so a radio group must be met before its radio buttons for those buttons
 * to be dropped.
 */
package kd.bos.designer.property.alias;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.report.ReportCommFilterPanelAp;
import kd.bos.metadata.report.ReportMoreFilterPanelAp;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.util.CollectionUtils;

public class ReportInitialFieldConverter extends AbstractPropertyConverter {

    /**
     * Key in each setting map whose Boolean value marks a field as hidden at first display; when
     * the key is absent it counts as false.
     */
    private static final String INITIAL_HIDE = "initialHide";
    private static final String FIELD_KEY = "fieldKey";

    @Override
    public Object convert(Object value) {
        if (!(value instanceof List)) {
            return null;
        }

        // Context index 0 holds the serialized form metadata and index 1 the serialized entity
        // metadata; both are needed before any field can be resolved.
        List<Map<String, Object>> context = (List<Map<String, Object>>)this.context;
        FormMetadata listMetadata = FormTreeBuilder.deserialzeFormMetadata((List)context.get(0));
        EntityMetadata entityMetadata = FormTreeBuilder.deserializeEntityMetadata((List)context.get(1));
        Map<String, LocaleString> canSetFields = canSetFields(listMetadata, entityMetadata);
        if (CollectionUtils.isEmpty(canSetFields)) {
            return null;
        }
        List<Map<String, Object>> hideField = (List<Map<String, Object>>)value;
        Map<String, Map<String, Object>> defaultFieldsMap = null;
        if (!CollectionUtils.isEmpty(hideField)) {
            // Indexes the settings by fieldKey so each candidate field is looked up once;
            // Collectors.toMap throws IllegalStateException if two settings share a fieldKey.
            defaultFieldsMap = hideField.stream().collect(Collectors.toMap(item -> item.get(FIELD_KEY).toString(), Function.identity()));
        }
        Set<String> aliasSet = new LinkedHashSet<>(Math.max(0, canSetFields.size() - hideField.size()));
        // Iteration follows filter-panel order from the LinkedHashMap, and the LinkedHashSet keeps
        // that order while dropping repeated names. Example: fields a "Date" and b "Org" with
        // settings [{fieldKey: b, initialHide: true}] give "Date".
        for (Map.Entry<String, LocaleString> field: canSetFields.entrySet()) {
            String fieldKey = field.getKey();
            Map<String, Object> fieldValue = defaultFieldsMap == null ? null : defaultFieldsMap.get(fieldKey);
            // A field with no settings, empty settings or initialHide false stays in the list; a
            // non-Boolean initialHide value fails the cast.
            if (fieldValue == null || CollectionUtils.isEmpty(fieldValue) || !(Boolean) fieldValue.getOrDefault(INITIAL_HIDE, false)) {
                LocaleString name = canSetFields.get(fieldKey);
                if (name != null) {
                    aliasSet.add(name.toString());
                }
            }
        }
        return String.join(";", aliasSet);
    }

    private Map<String, LocaleString> canSetFields(FormMetadata listMetadata, EntityMetadata entityMetadata){
        List<ControlAp<?>> commonFilterColumnAps = getCommonFilterColumnAp(listMetadata);
        Map<String, LocaleString> canSetField = new LinkedHashMap<>(16);
        Map<String, String> radioGroupField = new HashMap<>(16);
        getFieldList(commonFilterColumnAps, entityMetadata, canSetField, radioGroupField);
        return canSetField;
    }

    private void getFieldList(List<ControlAp<?>> commonFilterColumnAps, EntityMetadata entityMetadata, Map<String, LocaleString> canSetField, Map<String, String> radioGroupField){
        for (ControlAp<?> ap : commonFilterColumnAps) {
            // Flex panels and advanced containers only group controls, so their children are
            // walked with the same two maps.
            if (ap instanceof FlexPanelAp || ap instanceof AdvConAp || ap instanceof AdvConChildPanelAp) {
                List<ControlAp<?>> items = ((ContainerAp)ap).getItems();
                getFieldList(items, entityMetadata, canSetField, radioGroupField);
            } else if (ap instanceof FieldAp) {
                FieldAp fieldAp = (FieldAp)ap;
                Field<?> field = entityMetadata.getFieldByKey(fieldAp.getKey());
                // A radio group's key is recorded under its control id. A later RadioField whose
                // group id maps to an already collected group key is skipped, so only the group
                // appears. Radio fields met before their group, and keys with no entity field, are
                // collected normally.
                if (field instanceof RadioGroupField ) {
                    radioGroupField.put(fieldAp.getId(), fieldAp.getKey());
                } else if (field instanceof RadioField && canSetField.containsKey(radioGroupField.get(((RadioField) field).getGroup()))) {
                    continue;
                }
                canSetField.put(fieldAp.getKey(), fieldAp.getName());
            }
        }
    }

    private List<ControlAp<?>> getCommonFilterColumnAp(FormMetadata listMetadata){
        List<ControlAp<?>> commonFilterColumnAps = new ArrayList<>();
        listMetadata.createIndex();
        for (ControlAp<?> item : listMetadata.getItems()) {
            // Only the common and more filter panels at the top level of the form are scanned, and
            // their direct items are concatenated in form order.
            if (item instanceof ReportCommFilterPanelAp) {
                commonFilterColumnAps.addAll(((ReportCommFilterPanelAp)item).getItems());
            }
            if (item instanceof ReportMoreFilterPanelAp) {
                commonFilterColumnAps.addAll(((ReportMoreFilterPanelAp)item).getItems());
            }
        }
        return commonFilterColumnAps;
    }
}
