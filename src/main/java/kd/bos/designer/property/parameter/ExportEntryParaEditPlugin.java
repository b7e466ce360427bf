/*
 * Sets up an entry operation's parameter form. It lists the entry elements from the first field
 * list of "MetaContext" in the "OperateParam" combo and keeps the chosen plugin list as a JSON
 * string in the "plugins" field. Clicking that field opens the "ide_plugins" form modally with the
 * current list. closedCallBack then writes the returned list back as JSON. The operation type is
 * copied into the parameter map so that building the combo can leave out tree entries when
 * switching the entry view.
 */
package kd.bos.designer.property.parameter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExportEntryParaEditPlugin extends AbstractFormPlugin {

    private static final String PLUGINS = "plugins";

    @Override
    public void initialize() {
        // Without this listener registration, click would never be called for the plugins field.
        this.addClickListeners(PLUGINS);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>) getView().getFormShowParameter().getCustomParams().get("MetaContext");
        Map<String, Object> parameter = (Map<String, Object>) getView().getFormShowParameter().getCustomParams().get("Parameter");
        // A missing parameter is replaced by an empty map so that OpType can be stored and later
        // lookups need no null check. When a map was passed in, OpType is written into that same
        // map.
        if(parameter==null){
            parameter = new HashMap<>(16);
        }
        parameter.put("OpType", getView().getFormShowParameter().getCustomParams().get("OpType"));
        updateComboItems(formContext.get(0), parameter);
        IDataModel model = this.getModel();
        // With no saved Plugins value, the field gets the empty JSON list "[]".
        String plugins = parameter.get("Plugins") == null ? "[]" : parameter.get("Plugins").toString();
        model.setValue(PLUGINS, plugins);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Only the plugins key is handled; clicks on any other control do nothing.
        switch (key) {
            case PLUGINS:
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("ide_plugins");
                parameter.setCustomParam("hideJava","true");
                Object plugins = this.getModel().getValue("plugins");
                // The current field value is parsed from JSON into a list of maps; a null or blank
                // value sends an empty list instead.
                parameter.setCustomParam("value", plugins != null && !StringUtils.isBlank(plugins.toString()) ? SerializationUtils.fromJsonStringToList(plugins.toString(), Map.class) : new ArrayList<>());
                parameter.setCustomParam("formId",getView().getFormShowParameter().getCustomParam("formId"));
                parameter.setCustomParam("showeventtab",Boolean.FALSE);
                parameter.setCustomParam("scriptfiltertype", "exportEntryPlugin");
                // The action id "selectServicePlugins" ties the picker's close event to the branch
                // in closedCallBack.
                parameter.setCloseCallBack(new CloseCallBack(this, "selectServicePlugins"));
                this.getView().showForm(parameter);
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Closing the picker without returning data leaves the plugins field unchanged.
        if (evt.getReturnData() == null) {
            return;
        }

        String actionId = evt.getActionId();
        if ("selectServicePlugins".equalsIgnoreCase(actionId)) {
            Map<String, Object> ret = (Map)evt.getReturnData();
            // The "value" list from the returned map is stored re-serialized as JSON, so the next
            // click can parse it again.
            List<Map<String, Object>> plugins = (List)ret.get("value");
            this.getModel().setValue(PLUGINS, SerializationUtils.toJsonString(plugins));
        }
    }

    private void updateComboItems(List<Map<String, Object>> formContext, Map<String, Object> parameter) {
        List<ComboItem> operateParamItems = new ArrayList<>();

        if(formContext!=null){
            for (Map<String, Object> field : formContext) {
                String fieldType = field.get("_Type_").toString();
                // Six entry kinds qualify, matched ignoring case. Tree entries are dropped when
                // OpType is "switchentryview": with EntryEntity and TreeEntryEntity in the
                // context, only EntryEntity is offered.
                if (fieldType.equalsIgnoreCase("EntryEntity") || fieldType.equalsIgnoreCase("TreeEntryEntity")
                        || fieldType.equalsIgnoreCase("SubEntryEntity")
                        || fieldType.equalsIgnoreCase("JsonSubEntryEntity")
                        || fieldType.equalsIgnoreCase("TreeSubEntryEntity")
                        || fieldType.equalsIgnoreCase("EmbedSubEntryEntity")) {
                    /*切换分录视图时不提供树形分录*/
                    if(fieldType.equalsIgnoreCase("TreeEntryEntity") && ("switchentryview").equals(parameter.get("OpType"))){
                        continue;
                    }

                    operateParamItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(),
                            field.get("Name").toString()), field.get("Id").toString()));
                }
            }

            ComboEdit combo = (ComboEdit) getView().getControl("OperateParam");
            combo.setComboItems(operateParamItems);

        }

        // A saved EntryId wins; otherwise the first entry is selected. The parameter is never null
        // here, so its null check always passes.
        if (operateParamItems.size() > 0) {
            getModel().setValue("OperateParam",
                    parameter != null && parameter.containsKey("EntryId") ? parameter.get("EntryId") : operateParamItems.get(0).getValue());
        }

    }
}
