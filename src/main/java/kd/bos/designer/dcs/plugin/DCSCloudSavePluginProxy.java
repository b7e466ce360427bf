/*
 * Checks and syncs a business cloud's metadata with a DCS Git repository on behalf of a designer
 * form plugin, using only the plugin's view, model and page cache. canCheckInDcsAndShowTips
 * validates the cloud number before save. In edit mode it caches the stored number under
 * "oldCloudNumber", and on a repository conflict it caches the conflicting number and opens a pull
 * dialog. handleDcsSaveCloudPullConfirmCallback consumes that cached number when the dialog
 * closes. checkInCloud depends on "oldCloudNumber" having been cached earlier in the same page to
 * rename the repository entry before checking in. diffAndCheckIn checks in only a cloud the
 * repository lacks.
 */
package kd.bos.designer.dcs.plugin;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.openapi.common.result.CustomApiResult;

public class DCSCloudSavePluginProxy {

    /**
     * Every method reads and writes through this plugin; the proxy keeps no other state.
     */
    private final AbstractFormPlugin plugin;

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * Written by canCheckInDcsAndShowTips and read and removed by the pull callback;
     * DCSFormCreatePluginProxy uses the same key string.
     */
    private static final String CACHE_CLOUD_NUMBER_KEY = "dcsPullCouldNumber";

    private DCSCloudSavePluginProxy(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public static DCSCloudSavePluginProxy proxy(AbstractFormPlugin plugin) {
        return new DCSCloudSavePluginProxy(plugin);
    }

    /**
     * Returns true only when DCS accepts the number; every false path has already shown a tip or
     * confirm dialog, so callers only need to abort.
     */
    public boolean canCheckInDcsAndShowTips() {
        String bizCloudNumber = (String) plugin.getView().getModel().getValue("number");
        String bizCloudId = (String) plugin.getView().getModel().getValue("id");
        String checkMetaNumber = bizCloudNumber;
        // Only an existing cloud being edited is checked for a rename; the stored number is cached
        // so checkInCloud can later tell whether the number changed.
        if (OperationStatus.EDIT.equals(plugin.getView().getFormShowParameter().getStatus()) && StringUtils.isNotEmpty(bizCloudId)) {
            String oldCloudNumber = getCloudNumberByCloudId(bizCloudId);
            plugin.getPageCache().put("oldCloudNumber", oldCloudNumber);
            if (!StringUtils.equals(bizCloudNumber, oldCloudNumber)) {
                CustomApiResult customApiResult = DCSApiHandleUtil.checkModifyNumber(bizCloudNumber, "cloud", null, null);
                if (customApiResult == null || !customApiResult.isStatus()) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("GIT仓库已存在相同编码，请重新修改编码。", "DCSCloudSavePluginProxy_1", BOS_DESIGNER_PLUGIN));
                    return false;
                }
                // After a rename passes checkModifyNumber, the meta check runs on the old number,
                // e.g. renaming A to B checks B for a clash, then checks A with checkMetaNumber.
                checkMetaNumber = oldCloudNumber;
            }
        }
        CustomApiResult customApiResult = DCSApiHandleUtil.checkMetaNumber(checkMetaNumber, bizCloudId, "cloud", null, null,
                false);
        // A null result counts as a failed DCS call, which is kept apart from a negative answer.
        if (customApiResult == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("调用DCS发生异常", "DCSCloudSavePluginProxy_2", BOS_DESIGNER_PLUGIN));
            return false;
        }
        if (!customApiResult.isStatus()) {
            // Error code "407" with data means the number already exists in the repository, so the
            // user is offered a pull; any other failure just shows the DCS message.
            if ("407".equals(customApiResult.getErrorCode()) && customApiResult.getData() != null) {
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("拉取", "DCSCloudSavePluginProxy_3", BOS_DESIGNER_PLUGIN));
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                        ResManager.loadKDString("返回编辑", "DCSCloudSavePluginProxy_4", BOS_DESIGNER_PLUGIN));
                Map<String, Object> data = (Map<String, Object>) customApiResult.getData();
                plugin.getView().showConfirm(
                        ResManager.loadKDString("检测到GIT仓库存在相同编码的信息\r\n请确认是否“拉取该信息的仓库数据”或“返回编辑编码”", "DCSCloudSavePluginProxy_5", BOS_DESIGNER_PLUGIN),
                        String.format(ResManager.loadKDString("相同编码元数据位置：%1$s，%2$s（%3$s）", "DCSCloudSavePluginProxy_0", BOS_DESIGNER_PLUGIN),
                                data.get("projectName"), data.get("cloudName"), data.get("cloudNumber")),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("dcsSaveCloudPull", plugin),
                        btnNameMaps);
                // Read back by handleDcsSaveCloudPullConfirmCallback when the "dcsSaveCloudPull"
                // dialog closes.
                plugin.getPageCache().put(CACHE_CLOUD_NUMBER_KEY, (String) data.get("cloudNumber"));
            } else {
                plugin.getView().showTipNotification(customApiResult.getMessage());
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the stored number straight from t_meta_bizcloud; a blank id or no matching row gives
     * "", which never equals a non-empty current number.
     */
    private String getCloudNumberByCloudId(String cloudId) {
        if (StringUtils.isBlank(cloudId)) {
            return "";
        }
        String sql = "select fnumber from t_meta_bizcloud where fid = ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter("FID", Types.VARCHAR, cloudId);
        return DB.query(DBRoute.meta, sql, params, rs -> {
            String cloudNumber = "";
            if (rs.next()) {
                cloudNumber = rs.getString(1);
            }
            return cloudNumber;
        });
    }

    /**
     * On Yes, pulls the cached cloud number. On failure it shows the error and closes. On success
     * it flags directClose before closing, so the close skips validation. The cached key is
     * removed after Cancel or a successful pull.
     */
    public void handleDcsSaveCloudPullConfirmCallback(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String bizCloudNumber = (String) plugin.getPageCache().get(CACHE_CLOUD_NUMBER_KEY);
            Map<String, Object> result = DCSApiHandleUtil.pullMetaDataFromGit(bizCloudNumber, "cloud", null, null);
            if (!((Boolean) result.get("success"))) {
                plugin.getView().showErrorNotification((String) result.get("message"));
                plugin.getView().close();
                return;
            }
            // 跳过校验，直接关闭
            plugin.getView().getPageCache().put("directClose", "true");
            plugin.getView().close();
        }
        plugin.getPageCache().remove(CACHE_CLOUD_NUMBER_KEY);
    }

    /**
     * If the number changed since canCheckInDcsAndShowTips cached the old one, the repository
     * entry is renamed first, and a failed rename stops the check-in. With no cached old number,
     * no rename is attempted.
     */
    public void checkInCloud() {
        String bizCloudNumber = (String) plugin.getView().getModel().getValue("number");
        String bizCloudId = (String) plugin.getView().getModel().getValue("id");
        if (OperationStatus.EDIT.equals(plugin.getView().getFormShowParameter().getStatus())) {
            String oldCloudNumber = (String) plugin.getPageCache().get("oldCloudNumber");
            if (StringUtils.isNotEmpty(oldCloudNumber) && !StringUtils.equals(bizCloudNumber, oldCloudNumber)) {
                CustomApiResult customApiResult = DCSApiHandleUtil.modifyNumber(oldCloudNumber, bizCloudNumber, "cloud", bizCloudNumber, null);
                if (customApiResult == null || !customApiResult.isStatus()) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("修改仓库编码失败", "DCSCloudSavePluginProxy_6", BOS_DESIGNER_PLUGIN));
                    return;
                }
            }
        }
        List<DeployFile> cloudDeployFile = MetadataDao.getCloudDeployFile(bizCloudId);
        // Files GitOperationUtil marks as ignorable are dropped before serialization, so they
        // never reach the repository.
        cloudDeployFile = cloudDeployFile.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
        // The check-in uses the current number, so after a rename the files land under the new
        // number.
        Map<String, Object> checkInCloudMessage = DCSApiHandleUtil.checkIn(SerializationUtils.toJsonString(cloudDeployFile), bizCloudNumber, "cloud", null, null, "auto");
        //签入失败时提示返回的信息
        if (!((Boolean) checkInCloudMessage.get("success"))) {
            plugin.getView().showTipNotification((String) checkInCloudMessage.get("message"));
        }
    }

    public void diffAndCheckIn() {
        String parentFormId = plugin.getView().getParentView().getFormShowParameter().getFormId();
        // The form check runs first, so checkDcsEnable is only called for DCS-supported parent
        // forms.
        boolean dcsMode =DCSApiHandleUtil.isDcsSupportedForm(parentFormId)&& DCSApiHandleUtil.checkDcsEnable();
        if (dcsMode) {
            Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(plugin);
            if (loginInfo == null) {
                plugin.getView().showTipNotification(ResManager.loadKDString("云元数据在仓库不存在，登录GIT后将自动迁入。", "DCSCloudSavePluginProxy_7", BOS_DESIGNER_PLUGIN));
                return;
            }
            String bizCloudNumber = (String) plugin.getView().getModel().getValue("number");
            //判断云元数据在仓库中是否存在，不存在则签入
            CustomApiResult result = DCSApiHandleUtil.checkMetaExistGit(bizCloudNumber, bizCloudNumber, "", "cloud");
            // Check-in happens only when the existence check succeeded and reported the cloud
            // absent; a null or failed check does nothing.
            if (result != null && result.isStatus() && !((Boolean) result.getData())) {
                checkInCloud();
            }
        }
    }
}
