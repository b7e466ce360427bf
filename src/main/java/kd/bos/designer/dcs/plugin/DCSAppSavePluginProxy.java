/*
 * Wraps a form plugin and drives the DCS git repository side of saving an application: it reads
 * the number, cloud and id from the plugin's model, checks the number with DCSApiHandleUtil before
 * saving, and checks in deploy files afterwards. The page cache is the shared state between calls.
 * "oldAppNumber" tells a rename in edit status apart from an unchanged number. "dcsMode" is
 * written by initDcsMode and read by diffAndCheckIn and dcsCheckInMainForm, so initDcsMode must
 * run first. The two pull keys carry the conflicting repository entry from
 * canCheckInDcsAndShowTips to handleDcsSaveAppPullCallback. Failures end in a notification on the
 * plugin's view rather than an exception.
 */
package kd.bos.designer.dcs.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.DesignCloudMeta;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DCSAppSavePluginProxy {
    private static final Log log = LogFactory.getLog(DCSAppSavePluginProxy.class);

    /**
     * The form plugin whose view, model and page cache every method uses; the proxy keeps no other
     * state of its own.
     */
    private final AbstractFormPlugin plugin;

    public static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * Page-cache keys that carry the cloud and app numbers of a conflicting repository entry from
     * the 407 branch of canCheckInDcsAndShowTips to handleDcsSaveAppPullCallback, which removes
     * them.
     */
    private static final String CACHE_APP_NUMBER_KEY = "dcsPullAppNumber";
    private static final String CACHE_CLOUD_NUMBER_KEY = "dcsPullCouldNumber";


    private DCSAppSavePluginProxy(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Each call builds a new proxy, so nothing survives between proxies except what is put in the
     * page cache.
     */
    public static DCSAppSavePluginProxy proxy(AbstractFormPlugin plugin) {
        return new DCSAppSavePluginProxy(plugin);
    }


    /**
     * 校验应用编码，若编码重复，弹框提示是否拉取
     *
     * @return 是否可以校验通过，true表示保存，false表示中断保存
     */
    public boolean canCheckInDcsAndShowTips() {
        String bizAppNumber = (String) plugin.getView().getModel().getValue("number");
        DynamicObject bizCloud = (DynamicObject) plugin.getView().getModel().getValue("bizcloud");
        // A missing cloud becomes an empty number, and that empty number is still passed to the
        // DCS checks.
        String bizCloudNumber = bizCloud == null ? "" : bizCloud.getString("number");
        String bizAppId = (String) plugin.getView().getModel().getValue("id");

        // In add status, or when the number is unchanged, the current number is checked; after a
        // rename, the old number is checked instead.
        String checkMetaNumber = bizAppNumber;

        if (OperationStatus.EDIT.equals(plugin.getView().getFormShowParameter().getStatus())) {
            String oldAppNumber = (String) plugin.getPageCache().get("oldAppNumber");
            // Runs only when the edited number differs from the one cached under "oldAppNumber";
            // the rename must first pass the modify check before the meta check runs.
            if (!StringUtils.equals(bizAppNumber, oldAppNumber)) {
                CustomApiResult customApiResult = DCSApiHandleUtil.checkModifyNumber(bizAppNumber, "app",
                        bizCloudNumber, null);
                // A null result is treated like a false status: the tip is shown and the save is
                // interrupted.
                if (customApiResult == null || !customApiResult.isStatus()) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("GIT仓库已存在相同编码，请重新修改编码。",
                            "DCSAppSavePluginProxy_3", BOS_DESIGNER_PLUGIN));
                    return false;
                }
                checkMetaNumber = oldAppNumber;
            }
        }

        CustomApiResult customApiResult = DCSApiHandleUtil.checkMetaNumber(checkMetaNumber, bizAppId, "app",
                bizCloudNumber, null, false);

        // A null result means the DCS call itself failed, as opposed to a false status, which
        // carries its own message.
        if (customApiResult == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("调用DCS发生异常", "DCSAppSavePluginProxy_4", BOS_DESIGNER_PLUGIN));
            return false;
        } else if (!customApiResult.isStatus()) {

            // 详细编码重复信息
            if ("407".equals(customApiResult.getErrorCode()) && customApiResult.getData() != null) {
                // 拉取、返回编辑
                Map<Integer, String> btnNameMaps = new HashMap<>();
                // Only a failure with error code "407" and non-null data gets this dialog; Yes is
                // labelled as pull and Cancel as return to edit, and the listener reports the
                // choice back to the plugin under the id "dcsSaveAppPull".
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("拉取", "DCSAppSavePluginProxy_5", BOS_DESIGNER_PLUGIN));
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "DCSAppSavePluginProxy_6", BOS_DESIGNER_PLUGIN));

                // The data map supplies the detail text in order: projectName, then cloudName
                // (cloudNumber), then appName (appNumber).
                @SuppressWarnings("unchecked") Map<String, Object> data = (Map<String, Object>) customApiResult.getData();
                plugin.getView().showConfirm(ResManager.loadKDString("检测到GIT仓库存在相同编码的信息\r\n请确认是否“拉取该信息的仓库数据”或“返回编辑编码”",
                                "DCSAppSavePluginProxy_7", BOS_DESIGNER_PLUGIN),
                        String.format(ResManager.loadKDString("相同编码元数据位置：%1$s，%2$s（%3$s），%4$s（%5$s）", "DCSAppSavePluginProxy_0", BOS_DESIGNER_PLUGIN),
                                data.get("projectName"),
                                data.get("cloudName"), data.get("cloudNumber"),
                                data.get("appName"), data.get("appNumber")),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                        new ConfirmCallBackListener("dcsSaveAppPull", plugin),
                        btnNameMaps);

                // 存储编码数据
                plugin.getPageCache().put(CACHE_CLOUD_NUMBER_KEY, (String) data.get("cloudNumber"));
                // The dialog answer arrives later through a callback, so the conflicting numbers
                // are kept in the page cache rather than in locals.
                plugin.getPageCache().put(CACHE_APP_NUMBER_KEY, (String) data.get("appNumber"));

            } else {
                // 普通提示
                plugin.getView().showTipNotification(customApiResult.getMessage());
            }

            // Both the dialog case and the plain-tip case interrupt the save; any pull happens
            // afterwards in the callback.
            return false;
        } else {
            return true;
        }
    }

    /**
     * 校验应用编码，若仓库已存在该编码的应用，提示拉取应用后重新扩展
     *
     * @return 是否校验通过
     */
    public boolean checkAppNumber(String number, String bizAppId, ILocaleString appName, String bizCloudNumber) {
        // A blank number fails at once, with no notification.
        if (StringUtils.isBlank(number)) {
            return false;
        }

        String name = appName == null ? "" : appName.getLocaleValue();

        // The same meta-number check as the save path, but for the number passed in and with no
        // rename handling.
        CustomApiResult customApiResult = DCSApiHandleUtil.checkMetaNumber(number, bizAppId, "app",
                bizCloudNumber, null, false);

        if (customApiResult == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("调用DCS发生异常", "DCSAppSavePluginProxy_4", BOS_DESIGNER_PLUGIN));
            return false;
        } else if (!customApiResult.isStatus()) {
            // Unlike the save path, a 407 conflict here offers no pull and caches nothing; it only
            // tells the user to pull the app and extend again.
            if ("407".equals(customApiResult.getErrorCode()) && customApiResult.getData() != null) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "扩展失败，检测到仓库已存在扩展对象的应用（%1$s%2$s），请拉取应用后重新扩展该对象。", "DCSAppSavePluginProxy_10", BOS_DESIGNER_PLUGIN),
                        number, name));
            } else {
                plugin.getView().showTipNotification(customApiResult.getMessage());
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * 处理保存应用时编码重复的拉取回调，选择拉取时拉取仓库数据并关闭窗口，最后清除缓存
     */
    public void handleDcsSaveAppPullCallback(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any answer other than Yes goes straight to clearing the cached numbers.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

            // 根据应用，拉取云代码
            String bizCloudNumber = (String) plugin.getPageCache().get(CACHE_CLOUD_NUMBER_KEY);
            String bizAppNumber = (String) plugin.getPageCache().get(CACHE_APP_NUMBER_KEY);

            // Pulls using the numbers cached from the conflict, which are the repository entry's
            // cloud and app rather than the form's own values.
            Map<String, Object> result = DCSApiHandleUtil.pullMetaDataFromGit(bizAppNumber, "app",
                    bizCloudNumber, null);
            // A missing or non-true "success" counts as failure; the view is closed, and the
            // return happens before the cached keys at the end are removed.
            if (!Boolean.TRUE.equals(result.get("success"))) {
                plugin.getView().showErrorNotification((String) result.get("message"));

                plugin.getView().close();
                return;
            }

            // 云
            QFilter q = new QFilter("number", "=", bizCloudNumber);
            QFilter[] filters = new QFilter[]{q};
            // After a successful pull, the local cloud id is looked up by number; if no record is
            // found, the id is an empty string.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "id", filters);
            String bizCloudId = dynamicObject == null ? "" : (String) dynamicObject.get("id");

            // Flags the parent view, through its page cache, to refresh its cloud list.
            plugin.getView().getParentView().getPageCache().put("freshCloudList", Boolean.TRUE.toString());

            // 应用
            QFilter[] appFilters = new QFilter[]{new QFilter("number", "=", bizAppNumber)};
            DynamicObject appObject = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,name", appFilters);

            // Holds three entries for the parent; any record that is not found gives empty
            // strings.
            Map<String, Object> retData = new HashMap<>(3);
            retData.put("bizappId", appObject == null ? "" : appObject.get("id"));
            retData.put("bizappName", appObject == null ? "" : appObject.get("name"));
            retData.put("bizcloudId", bizCloudId);

            plugin.getView().returnDataToParent(retData);

            // The flag is written into the page cache before close() is called.
            plugin.getView().getPageCache().put("directClose", "true");

            plugin.getView().close();

        }

        // 清除缓存
        plugin.getPageCache().remove(CACHE_APP_NUMBER_KEY);
        // Both keys are cleared for every answer that reaches this point, so a later conflict must
        // store them again.
        plugin.getPageCache().remove(CACHE_CLOUD_NUMBER_KEY);
    }


    /**
     * 新增或者修改保存应用时，执行签入的逻辑
     * 签入应用后，还会签入应用所属的云
     */
    public void checkInAppWithCloud() {
        String bizAppNumber = (String) plugin.getView().getModel().getValue("number");
        DynamicObject bizCloud = (DynamicObject) plugin.getView().getModel().getValue("bizcloud");
        String bizCloudNumber = bizCloud == null ? "" : (String) bizCloud.get("number");
        String appId = (String) plugin.getView().getModel().getValue("id");

        // In edit status with a non-empty, changed old number, the repository entry is renamed
        // first; if that fails, nothing is checked in.
        if (OperationStatus.EDIT.equals(plugin.getView().getFormShowParameter().getStatus())) {
            String oldAppNumber = (String) plugin.getPageCache().get("oldAppNumber");
            if (StringUtils.isNotEmpty(oldAppNumber) && !StringUtils.equals(bizAppNumber, oldAppNumber)) {
                CustomApiResult customApiResult = DCSApiHandleUtil.modifyNumber(oldAppNumber, bizAppNumber, "app", bizCloudNumber, null);
                if (customApiResult == null || !customApiResult.isStatus()) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("修改仓库编码失败。",
                            "DCSAppSavePluginProxy_8", BOS_DESIGNER_PLUGIN));
                    return;
                }
            }
        }

        List<DeployFile> appDeployFile = MetadataDao.getAppDeployFile(appId);
        // Files accepted by GitOperationUtil.isIgnoreFile are left out; the rest are sent as one
        // JSON string with the note "auto".
        appDeployFile = appDeployFile.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
        Map<String, Object> checkInMessage = DCSApiHandleUtil.checkIn(SerializationUtils.toJsonString(appDeployFile), bizAppNumber, "app", bizCloudNumber, null, "auto");
        // If the app check-in fails, its message is shown and the cloud check-in is skipped.
        if (!(boolean) checkInMessage.get("success")) {
            plugin.getView().showTipNotification((String) checkInMessage.get("message"));
            return;
        }

        // 签入云
        String cloudId = bizCloud == null ? "" : (String) bizCloud.get("id");
        if (StringUtils.isNotBlank(cloudId)) {

            // 云的isv和应用的isv不一致时，跳过签入云
            DesignCloudMeta designCloudMeta = (DesignCloudMeta) BusinessDataReader.read(cloudId, OrmUtils.getDataEntityType(DesignCloudMeta.class), false);
            // If the cloud metadata cannot be read, the method returns silently.
            if (designCloudMeta == null) {
                return;
            }
            String cloudIsv = designCloudMeta.getIsv();
            String appIsv = (String) plugin.getView().getModel().getValue("isv");
            // Only a non-null cloud ISV that differs from the app's ISV skips the cloud; for
            // example, cloud "a" and app "b" is logged and skipped, while a null cloud ISV still
            // checks in.
            if (cloudIsv != null && !cloudIsv.equals(appIsv)) {
                log.info(String.format("checkInAppWithCloud skip cloud checkIn, cloudIsv=%s, appIsv=%s, cloudNumber=%s", cloudIsv, appIsv, bizCloudNumber));
                return;
            }


            List<DeployFile> cloudDeployFile = MetadataDao.getCloudDeployFile(cloudId);
            cloudDeployFile = cloudDeployFile.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
            // The cloud is checked in under its own number with type "cloud", and the remaining
            // number slots are null.
            Map<String, Object> checkInCloudMessage = DCSApiHandleUtil.checkIn(SerializationUtils.toJsonString(cloudDeployFile), bizCloudNumber, "cloud", null, null, "auto");
            if (!(boolean) checkInCloudMessage.get("success")) {
                // A failed cloud check-in only notifies; the app check-in already done stays in
                // place.
                plugin.getView().showTipNotification((String) checkInCloudMessage.get("message"));
            }
        }
    }

    /**
     * 初始化DCS模式，编辑状态下禁止修改所属云
     */
    public void initDcsMode() {
        // 是否在DCS模式下
        String formId = plugin.getView().getFormShowParameter().getFormId();
        // DCS mode is on only when the form is supported and DCS is enabled; the result is stored
        // as "true" or "false" for the later methods.
        boolean dcsMode = DCSApiHandleUtil.isDcsSupportedForm(formId) && DCSApiHandleUtil.checkDcsEnable();
        plugin.getPageCache().put("dcsMode", String.valueOf(dcsMode));

        if (dcsMode && OperationStatus.EDIT.equals(plugin.getView().getFormShowParameter().getStatus())) {
            // In DCS edit status the cloud field is locked, so the form cannot change it.
            plugin.getView().setEnable(false, "bizcloud");
        }
    }

    /**
     * 应用在仓库不存在时，进行签入处理
     */
    public void diffAndCheckIn() {
        // 是否在DCS模式下
        String formId = plugin.getView().getFormShowParameter().getFormId();
        // A missing "dcsMode" entry parses as false, and form support is checked again, so this
        // does nothing unless initDcsMode enabled DCS mode.
        if (!Boolean.parseBoolean(plugin.getPageCache().get("dcsMode")) || !DCSApiHandleUtil.isDcsSupportedForm(formId)) {
            return;
        }

        // 确认git是否已经登录过，如果没有登录过，不会进行自动签入操作
        Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(plugin);
        // A null login result means there is no git login, so no automatic check-in happens; the
        // user is only told the app will be checked in after login.
        if (loginInfo == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("应用元数据在仓库不存在，登录GIT后将自动迁入。",
                    "DCSAppSavePluginProxy_9", BOS_DESIGNER_PLUGIN));
            return;
        }
        String bizAppNumber = (String) plugin.getView().getModel().getValue("number");
        DynamicObject bizCloud = (DynamicObject) plugin.getView().getModel().getValue("bizcloud");
        String bizCloudNumber = bizCloud == null ? "" : (String) bizCloud.get("number");
        CustomApiResult result = DCSApiHandleUtil.checkMetaExistGit(bizAppNumber, bizCloudNumber, bizAppNumber, "app");
        // Only an explicit false for existence triggers the check-in; a null result, a failed
        // status, null data or true (already present) all do nothing.
        if (result != null && result.isStatus() && result.getData() != null && !(Boolean) result.getData()) {
            // 仓库没有此数据，签入应用和云
            checkInAppWithCloud();
        }
    }


    /**
     * 新建非扩展应用后，签入主表单到git仓库
     */
    public void dcsCheckInMainForm() {
        BaseShowParameter parameter = (BaseShowParameter) plugin.getView().getFormShowParameter();
        // Runs only for a new application that is not "EXTEND_APP" and only when DCS mode is on.
        if (OperationStatus.ADDNEW.equals(parameter.getStatus())) {
            String appType = (String) parameter.getCustomParam("apptype");
            if (!"EXTEND_APP".equals(appType)
                    && Boolean.parseBoolean(plugin.getView().getPageCache().get("dcsMode"))) {
                String mainFormId = (String) plugin.getView().getModel().getValue("mainformid");
                String bizAppId = (String) plugin.getView().getModel().getValue("id");
                String formNumber = "";
                // A blank main form id leaves the form number empty, but checkInNewForm is still
                // called.
                if (StringUtils.isNotBlank(mainFormId)) {
                    formNumber = MetadataDao.getNumberById(mainFormId);
                }
                DCSFormCreatePluginProxy.proxy(plugin).checkInNewForm(mainFormId, formNumber, bizAppId, true);
            }
        }
    }

}
