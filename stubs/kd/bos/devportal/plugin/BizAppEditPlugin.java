// Stand-in of the platform's app edit page (bos_devp_bizappedit): it loads and saves a bos_devportal_bizapp row and
// calls the DCS app proxy where the platform's page does: at load, before and after save, and on its callbacks.
package kd.bos.devportal.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.dcs.plugin.DCSAppSavePluginProxy;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;

public class BizAppEditPlugin extends AbstractFormPlugin {
    private static final String ENTITY = "bos_devportal_bizapp";
    private static final String[] FIELDS = {"number", "name", "bizcloud", "isv", "mainformid"};

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnsave");
    }

    /** In EDIT the host loads the stored app; the page keeps its stored number. */
    @Override
    public void afterLoadData(EventObject e) {
        getPageCache().put("oldAppNumber", (String) getModel().getValue("number"));
    }

    @Override
    public void afterBindData(EventObject e) {
        DCSAppSavePluginProxy.proxy(this).initDcsMode();
    }

    @Override
    public void click(EventObject e) {
        if ("btnsave".equalsIgnoreCase(((Control) e.getSource()).getKey())) {
            save();
        }
    }

    /** Save: the DCS number check may cancel it; after it, the app (and a new app's main form) are checked in. */
    private void save() {
        DCSAppSavePluginProxy proxy = DCSAppSavePluginProxy.proxy(this);
        if (!proxy.canCheckInDcsAndShowTips()) {
            return;
        }
        String id = Host.data().saveFields(ENTITY, getModel(), FIELDS);
        String mainFormId = (String) getModel().getValue("mainformid");
        if (StringUtils.isNotBlank(mainFormId) && DB.query(DBRoute.meta, "select 1 from t_meta_bizunitrelform where fformid = ?",
                new Object[] {mainFormId}, rs -> !rs.next())) {
            DB.execute(DBRoute.meta, "insert into t_meta_bizunitrelform (fformid, fbizappid) values (?, ?)", new Object[] {mainFormId, id});
        }
        getView().showSuccessNotification("保存成功");
        proxy.diffAndCheckIn();
        proxy.dcsCheckInMainForm();
        getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
        getPageCache().put("oldAppNumber", (String) getModel().getValue("number"));
        getModel().setDataChanged(false);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("dcsSaveAppPull".equals(e.getCallBackId())) {
            DCSAppSavePluginProxy.proxy(this).handleDcsSaveAppPullCallback(e);
        }
    }

    /** After the git login the page checks in what it could not check in before. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("dcsGitLoginCallback".equals(e.getActionId()) && e.getReturnData() instanceof Map
                && Boolean.TRUE.equals(((Map<?, ?>) e.getReturnData()).get("success"))) {
            DCSAppSavePluginProxy.proxy(this).diffAndCheckIn();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        e.setCheckDataChange(!"true".equals(getPageCache().get("directClose")));
    }
}
