/*
 * Shows the ISV naming problems that MetaIsvCheck found after a save. show builds the modal
 * dialog and hands it the results as a custom param, one map per element. When the dialog opens,
 * its entry grid gets one row per result: the element's id, name, control key, table, field, the
 * problem descriptions (one per line) and the designer surface it belongs to.
 */
package kd.bos.designer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MetaIsvCheckResultPlugIn extends AbstractFormPlugin {

    private static final String FORM_ID = "metaisvcheckresultplugin";

    /**
     * Custom param holding the results, a list of maps keyed like the grid's fields.
     */
    private static final String PARAM_RESULTS = "checkResults";

    private static final String ENTRY = "entryentity";

    private static final String META_TYPE = "metatype";

    /**
     * The modal dialog showing the results.
     */
    public static FormShowParameter show(Collection<MetaIsvCheck.IsvCheckResult> results) {
        List<Map<String, Object>> rows = new ArrayList<>(results.size());
        for (MetaIsvCheck.IsvCheckResult result : results) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", result.getId());
            row.put("name", result.getName());
            row.put("control", result.getControl());
            row.put("table", result.getTable());
            row.put("field", result.getField());
            row.put("descriptions", result.getDescriptions());
            row.put(META_TYPE, result.getMetaType() == null ? null : result.getMetaType().name());
            rows.add(row);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(PARAM_RESULTS, rows);
        return parameter;
    }

    /**
     * Fills the grid from the results; the surface is shown by its name.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void afterCreateNewData(EventObject e) {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam(PARAM_RESULTS);
        if (rows == null || rows.isEmpty()) {
            return;
        }
        this.getModel().batchCreateNewEntryRow(ENTRY, rows.size());
        List<DynamicObject> entry = this.getModel().getEntryEntity(ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            DynamicObject line = entry.get(i);
            for (String field : new String[] {"id", "name", "control", "table", "field", "descriptions"}) {
                line.set(field, row.get(field));
            }
            String metaType = (String) row.get(META_TYPE);
            line.set(META_TYPE, StringUtils.isBlank(metaType) ? null
                    : MetaIsvCheck.MetaType.valueOf(metaType).getName().toString());
        }
    }
}
