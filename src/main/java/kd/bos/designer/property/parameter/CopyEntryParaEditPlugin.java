/*
 * Fills the copy-entry parameter form. It lists every entry-type element from the first field list
 * of "MetaContext" in the "OperateParam" combo. It then restores the saved values for
 * related-entity copying, disabled-data copying and paste position, using defaults when no
 * parameter was passed.
 */
package kd.bos.designer.property.parameter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CopyEntryParaEditPlugin extends AbstractFormPlugin {

    private static final String IS_COPY_RELATE_ENTITY = "IsCopyRelateEntity";
    private static final String COPY_ENTRY_POS = "copyentrypos";
    private static final String ISCOPYDISABLEDDATA = "iscopydisableddata";

    @Override
    public void afterCreateNewData(EventObject e) {
        // MetaContext is read with no null check, so this form needs it in its custom params.
        List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>) getView().getFormShowParameter().getCustomParams().get("MetaContext");
        Map<String, Object> parameter = (Map<String, Object>) getView().getFormShowParameter().getCustomParams().get("Parameter");
        updateComboItems(formContext.get(0), parameter);
        getModel().setValue(IS_COPY_RELATE_ENTITY,
                parameter != null && parameter.containsKey(IS_COPY_RELATE_ENTITY) ? parameter.get(IS_COPY_RELATE_ENTITY) : false);
        // The form field holds the inverse of the saved "checkDisabled" flag: checkDisabled true
        // shows as not copying disabled data. With no parameter at all the box starts ticked.
        getModel().setValue(ISCOPYDISABLEDDATA, parameter == null ? true : !(Boolean) parameter.getOrDefault("checkDisabled", false));
        if (parameter != null && parameter.containsKey("CopyEntryPos")) {
            getModel().setValue(COPY_ENTRY_POS, parameter.get("CopyEntryPos"));
        } else {
            /* 默认粘贴到后面*/
            getModel().setValue(COPY_ENTRY_POS, "last");
        }
    }

    private void updateComboItems(List<Map<String, Object>> formContext, Map<String, Object> parameter) {

        List<ComboItem> operateParamItems = new ArrayList<>();

        if (formContext != null) {
            for (Map<String, Object> field : formContext) {
                String fieldType = field.get("_Type_").toString();
                // Six entry kinds qualify, matched ignoring case; every other field type is
                // skipped.
                if (fieldType.equalsIgnoreCase("EntryEntity") || fieldType.equalsIgnoreCase("SubEntryEntity") || fieldType.equalsIgnoreCase("JsonSubEntryEntity") || fieldType.equalsIgnoreCase("TreeEntryEntity") || fieldType.equalsIgnoreCase("TreeSubEntryEntity") || fieldType.equalsIgnoreCase("EmbedSubEntryEntity")) {
                    operateParamItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(),
                            field.get("Name").toString()), field.get("Id").toString()));
                }
            }

            ComboEdit combo = (ComboEdit) getView().getControl("OperateParam");
            combo.setComboItems(operateParamItems);

        }

        // A saved EntryId wins; otherwise the first entry found is selected. When no entries were
        // found nothing is set.
        if (operateParamItems.size() > 0) {
            getModel().setValue("OperateParam",
                    parameter != null && parameter.containsKey("EntryId") ? parameter.get("EntryId") : operateParamItems.get(0).getValue());
        }

    }

}
