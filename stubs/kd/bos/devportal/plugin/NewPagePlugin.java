// Stand-in of the platform's new-page dialogs (bos_cusdev_extobj, bos_cdp_inheritobjnext, bos_devp_newpage): it creates
// a form in the chosen app, and calls the DCS form-create proxy before creating it and after. The object-extension page
// (bos_cusdev_extobj) first checks the chosen app's number against the repository with the DCS app proxy.
package kd.bos.devportal.plugin;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.dcs.plugin.DCSAppSavePluginProxy;
import kd.bos.designer.dcs.plugin.DCSFormCreatePluginProxy;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class NewPagePlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject e) {
        if ("btnok".equalsIgnoreCase(((Control) e.getSource()).getKey())) {
            create();
        }
    }

    private void create() {
        String number = (String) getModel().getValue("number");
        String appId = (String) getModel().getValue("bizappid");
        if ("bos_cusdev_extobj".equals(getView().getFormShowParameter().getFormId()) && StringUtils.isNotBlank(appId)) {
            DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp", "number,name,bizcloud");
            DynamicObject cloud = app == null ? null : (DynamicObject) app.get("bizcloud");
            if (app != null && !DCSAppSavePluginProxy.proxy(this).checkAppNumber(app.getString("number"), appId,
                    new LocaleString(app.getString("name")), cloud == null ? "" : cloud.getString("number"))) {
                return;
            }
        }
        DCSFormCreatePluginProxy proxy = DCSFormCreatePluginProxy.proxy(this);
        if (!proxy.canCheckInDcsAndShowTips(number, appId)) {
            return;
        }
        String formId = String.valueOf(Host.data().newId());
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("_Type_", "FormMetadata");
        form.put("Id", formId);
        form.put("Key", number);
        form.put("Name", getModel().getValue("name"));
        form.put("BizappId", appId);
        Host.meta().putForm(form);
        if (StringUtils.isNotBlank(appId)) {
            DB.execute(DBRoute.meta, "insert into t_meta_bizunitrelform (fformid, fbizappid, fbizunitid) values (?, ?, ?)",
                new Object[] {formId, appId, getModel().getValue("bizunitid")});
        }
        proxy.checkInNewForm(formId, number, appId);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("formid", formId);
        getView().returnDataToParent(data);
        getView().close();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("dcsNewFormPull".equals(e.getCallBackId())) {
            DCSFormCreatePluginProxy.proxy(this).handlePullFormConfirmCallback(e);
        }
    }
}
