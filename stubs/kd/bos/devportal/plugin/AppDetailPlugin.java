// Stand-in of the platform's app detail page (bos_cdp_appdetail): it lists the app's forms and the linked DCS projects,
// and hands its DCS icons (toolbar items here), close callbacks and confirms to the DCS icon proxy.
package kd.bos.devportal.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.plugin.DCSIconOperatePluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;

public class AppDetailPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        loadForms();
        Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfo();
        getModel().setValue("dcsgitaccount", loginInfo == null ? null : loginInfo.get("gitEmail"));
        DCSIconOperatePluginProxy.proxy(this).loadDcsProjectInfo();
    }

    /** One row per form of the app, flagged when its repository copy differs. */
    private void loadForms() {
        String appId = (String) getView().getFormShowParameter().getCustomParam("appid");
        getModel().deleteEntryData("entryentity");
        List<String> formIds = DB.query(DBRoute.meta, "select fformid from t_meta_bizunitrelform where fbizappid = ?",
            new Object[] {appId}, rs -> {
                List<String> ids = new java.util.ArrayList<>();
                while (rs.next()) {
                    ids.add(rs.getString(1));
                }
                return ids;
            });
        Set<String> diff = DCSApiHandleUtil.loadDcsDiffFormNumberByBizAppId(appId);
        for (String formId : formIds) {
            int row = getModel().createNewEntryRow("entryentity");
            String number = MetadataDao.getNumberById(formId);
            getModel().setValue("formid", formId, row);
            getModel().setValue("formnumber", number, row);
            getModel().setValue("dcsdiff", diff.contains(number), row);
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        JSONObject arg = new JSONObject();
        arg.put("dcsoperatekey", e.getItemKey());
        if ("dcspull".equals(e.getItemKey())) {
            arg.put("id", getModel().getValue("formid"));
        } else if ("dcsapppull".equals(e.getItemKey())) {
            arg.put("id", getView().getFormShowParameter().getCustomParam("appid"));
        } else if ("dcsprojectpull".equals(e.getItemKey())) {
            arg.put("projectnumber", getModel().getValue("projectnumber"));
        }
        DCSIconOperatePluginProxy.proxy(this).formIconOperate(arg);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        DCSIconOperatePluginProxy proxy = DCSIconOperatePluginProxy.proxy(this);
        if ("dcsGitLoginCallback".equals(e.getActionId())) {
            proxy.handleDCSGitLoginCallback(e);
        } else if (DCSIconOperatePluginProxy.ICON_PULL_CALLBACK.equals(e.getActionId())) {
            proxy.handlePullCallback(e);
        } else if (DCSIconOperatePluginProxy.ICON_APP_PULL_CALLBACK.equals(e.getActionId())
                || DCSIconOperatePluginProxy.PROJECT_PULL_CALLBACK.equals(e.getActionId())) {
            loadForms();
            proxy.loadDcsProjectInfo();
        }
    }

    /** With no linked project the page goes to the service's project management. */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("dcsprojectmgr".equals(e.getCallBackId())) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("dcsplat_projectmanage");
            getView().showForm(fsp);
        }
    }
}
