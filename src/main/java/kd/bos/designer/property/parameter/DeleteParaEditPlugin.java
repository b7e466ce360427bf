/*
 * Sets up the delete-operation parameter form. afterCreateNewData fills the after-delete action
 * combo with three fixed choices and restores the saved delete scope, draft reference check and
 * trash settings from "Parameter". afterBindData then shows or hides fields by model type and
 * locks the trash options when any lock type is given. propertyChanged keeps the trash view and
 * restore options visible only while trash data is enabled.
 */
package kd.bos.designer.property.parameter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DeleteParaEditPlugin extends AbstractFormPlugin {

    public final static String Key_DraftValidReference = "draftvalidreference";
    private static final String LIST_DEL_SCOPE = "ListDelScope";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>) getView().getFormShowParameter().getCustomParams().get("MetaContext");
        Map<String, Object> parameter = (Map<String, Object>) getView().getFormShowParameter().getCustomParams().get("Parameter");
        updateComboItems(formContext.get(0), parameter);

        if (parameter != null) {
            if (parameter.containsKey(LIST_DEL_SCOPE)) {
                getModel().setValue(LIST_DEL_SCOPE, parameter.get(LIST_DEL_SCOPE));
            }
            // The draft reference value is set only when the form model has that property, so a
            // model without the field is left alone.
            if (parameter.containsKey("DraftValidReference") && getModel().getProperty(Key_DraftValidReference) != null) {
                getModel().setValue(Key_DraftValidReference, parameter.get("DraftValidReference"));
            }
            // Each trash flag is copied only when its key is present, so a missing key keeps the
            // model's default value.
            if (parameter.containsKey("EnableTrashData")) {
                getModel().setValue("enabletrashdata", parameter.get("EnableTrashData"));
            }

            if (parameter.containsKey("EnableTrashView")) {
                getModel().setValue("enabletrashview", parameter.get("EnableTrashView"));
            }

            if (parameter.containsKey("EnableRestoreData")) {
                getModel().setValue("enablerestoredata", parameter.get("EnableRestoreData"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        PropertyEditHelper helper = new PropertyEditHelper();
        String modelType = helper.getModelType(this.getView());
        // The draft reference check is shown only for the base data model type, compared ignoring
        // case.
        if (StringUtils.equalsIgnoreCase("BaseFormModel", modelType)) {
            this.getView().setVisible(true, Key_DraftValidReference);
        } else {
            this.getView().setVisible(false, Key_DraftValidReference);
        }

        //根据自定义参数是否锁定属性
        Object lockType = this.getView().getFormShowParameter().getCustomParam("lockType");
        // Any non-null lockType disables the three trash options, whatever its value.
        if (lockType != null) {
            getView().setEnable(Boolean.FALSE, new String[]{"enabletrashdata", "enabletrashview", "enablerestoredata"});
        }


        //只有基础资料和单据模型才有
        this.getView().setVisible(StringUtils.equalsIgnoreCase("BaseFormModel", modelType)||StringUtils.equalsIgnoreCase("BillFormModel", modelType), "enabletrashdata", "enabletrashview", "enablerestoredata");

        // This runs last so the trash flag overrides the model-type visibility for the view and
        // restore options. For example, a bill model with trash off shows only enabletrashdata.
        switchShowTrashOptions();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (e.getProperty().getName().equals("enabletrashdata")) {
            switchShowTrashOptions();
        }
    }

    private void switchShowTrashOptions() {
        // Both dependent options follow the current value of the trash flag.
        Boolean enableTrashData = (Boolean) this.getModel().getValue("enabletrashdata");

        this.getView().setVisible(enableTrashData, "enabletrashview", "enablerestoredata");
    }

    private void updateComboItems(List<Map<String, Object>> formContext, Map<String, Object> parameter) {

        List<ComboItem> ctrlFieldItems = new ArrayList<>();

        // The three fixed actions take resource-loaded labels and the values next, new and close,
        // in that order.
        ctrlFieldItems.add(new ComboItem(
                new LocaleString(CultureInfoUtils.getDefaultLCId(), ResManager.loadKDString("后一", "DeleteParaEditPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0])), "next"));

        ctrlFieldItems.add(new ComboItem(
                new LocaleString(CultureInfoUtils.getDefaultLCId(), ResManager.loadKDString("新增", "DeleteParaEditPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0])), "new"));

        ctrlFieldItems.add(new ComboItem(
                new LocaleString(CultureInfoUtils.getDefaultLCId(), ResManager.loadKDString("退出", "DeleteParaEditPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0])), "close"));

        ComboEdit combo = getView().getControl("AfterDelCtrlField");
        combo.setComboItems(ctrlFieldItems);

        // The list always holds three items, so either a saved OperationKey is used or "next" is
        // selected.
        if (ctrlFieldItems.size() > 0) {

            getModel().setValue("AfterDelCtrlField",
                    parameter != null && parameter.containsKey("OperationKey") ? parameter.get("OperationKey") : ctrlFieldItems.get(0).getValue());
        }

    }

}
