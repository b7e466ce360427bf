// Stand-in of the platform's cloud edit dialog (bos_devp_bizcloudedit, opened from the cloud list): it loads and saves a
// bos_devportal_bizcloud row with its t_meta_bizcloud row, and calls the DCS cloud proxy before and after save.
package kd.bos.devportal.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.designer.dcs.plugin.DCSCloudSavePluginProxy;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.HostDb;

public class BizCloudEditPlugin extends AbstractFormPlugin {
    private static final String ENTITY = "bos_devportal_bizcloud";
    private static final String[] FIELDS = {"number", "name", "isv"};

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnsave");
    }

    @Override
    public void click(EventObject e) {
        if ("btnsave".equalsIgnoreCase(((Control) e.getSource()).getKey())) {
            save();
        }
    }

    private void save() {
        DCSCloudSavePluginProxy proxy = DCSCloudSavePluginProxy.proxy(this);
        if (!proxy.canCheckInDcsAndShowTips()) {
            return;
        }
        String id = Host.data().saveFields(ENTITY, getModel(), FIELDS);
        HostDb.putCloud(id, getModel().getValue("number"), getModel().getValue("name"), getModel().getValue("isv"));
        getView().showSuccessNotification("保存成功");
        proxy.diffAndCheckIn();
        getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
        getModel().setDataChanged(false);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("dcsSaveCloudPull".equals(e.getCallBackId())) {
            DCSCloudSavePluginProxy.proxy(this).handleDcsSaveCloudPullConfirmCallback(e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("dcsGitLoginCallback".equals(e.getActionId()) && e.getReturnData() instanceof Map
                && Boolean.TRUE.equals(((Map<?, ?>) e.getReturnData()).get("success"))) {
            DCSCloudSavePluginProxy.proxy(this).diffAndCheckIn();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        e.setCheckDataChange(!"true".equals(getPageCache().get("directClose")));
    }
}
