/*
 * Restores the copy-operation options from the "Parameter" custom param. Related-entity copying
 * and empty-row copying default to false. The disabled-data box shows the inverse of the saved
 * "checkDisabled" flag and starts ticked when no parameter is passed.
 */
package kd.bos.designer.property.parameter;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CopyParaEditPlugin extends AbstractFormPlugin {

    private static final String IS_COPY_RELATE_ENTITY = "IsCopyRelateEntity";
    public static final String ISCOPYDISABLEDDATA = "iscopydisableddata";

    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> parameter = (Map<String, Object>) getView().getFormShowParameter().getCustomParams().get("Parameter");
        getModel().setValue(IS_COPY_RELATE_ENTITY,
                parameter != null && parameter.containsKey(IS_COPY_RELATE_ENTITY) ? parameter.get(IS_COPY_RELATE_ENTITY) : false);
        getModel().setValue("CopyEmptyRow",
                parameter != null && parameter.containsKey("CopyEmptyRow") ? parameter.get("CopyEmptyRow") : false);
        getModel().setValue(ISCOPYDISABLEDDATA, parameter == null ? true : !(Boolean) parameter.getOrDefault("checkDisabled", false));
    }

}
