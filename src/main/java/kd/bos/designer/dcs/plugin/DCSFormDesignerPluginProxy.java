/*
 * Wraps the form designer page for the design collaboration service (DCS). dcsModeInit records in
 * the page cache whether the page works in DCS mode and shows the check-in and check-out buttons
 * only then. In DCS mode a save first needs a git login and no check-out by another developer;
 * after it the form's deploy files can be checked in through the check-in dialog. The proxy also
 * checks the form out and handles the closes of the login, check-in and metadata diff dialogs.
 * The form is addressed by the page cache entries id, number and bizappid of the designer.
 */
package kd.bos.designer.dcs.plugin;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.FormDesignerPlugin;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Holds no state besides the wrapped plugin, so proxy can create a fresh instance per event.
 */
public class DCSFormDesignerPluginProxy {
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String DCS_MODE = "dcsMode";
    private static final String FORM_CHECK_IN = "dcscheckinplugin";
    private static final String FORM_METADATA_DIFF = "bos_devp_metadatadiff";
    public static final String CHECK_IN_CALLBACK = "dcsCheckInCallback";
    public static final String PULL_CALLBACK = "dcsPullCallback";
    public static final String PUSH_CALLBACK = "dcsPushCallback";
    private static final String PULL = "pull";
    private static final String PUSH = "push";

    private final FormDesignerPlugin plugin;

    private DCSFormDesignerPluginProxy(FormDesignerPlugin plugin) {
        this.plugin = plugin;
    }

    public static DCSFormDesignerPluginProxy proxy(FormDesignerPlugin plugin) {
        return new DCSFormDesignerPluginProxy(plugin);
    }

    /**
     * Caches dcsMode as "true" or "false": the designer page must be a DCS page and the service
     * enabled. On the page's opening (init) the check-in and check-out buttons are shown only in
     * DCS mode.
     */
    public void dcsModeInit(boolean init) {
        String formId = plugin.getView().getFormShowParameter().getFormId();
        boolean dcsMode = DCSApiHandleUtil.isDcsSupportedForm(formId) && DCSApiHandleUtil.checkDcsEnable();
        plugin.getPageCache().put(DCS_MODE, String.valueOf(dcsMode));
        if (init) {
            plugin.getView().setVisible(dcsMode, "dcscheckin", "dcscheckout");
        }
    }

    private boolean isDcsMode() {
        return Boolean.parseBoolean(plugin.getPageCache().get(DCS_MODE));
    }

    /**
     * In DCS mode a save goes on only with a git login (else the login dialog opens) and when no
     * other developer holds the form's check-out; otherwise a KDBizException stops it. Outside DCS
     * mode nothing is checked.
     */
    public boolean checkBeforeSave() {
        if (!isDcsMode()) {
            return true;
        }
        Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(plugin);
        if (loginInfo == null) {
            throw new KDBizException(ResManager.loadKDString("请先登录GitLab账号。", "DCSFormDesignerPluginProxy_0", BOS_DESIGNER_PLUGIN));
        }
        String[] appAndCloud = getAppAndCloudNumber();
        Map<String, Object> checkOutUserInfo = DCSApiHandleUtil.getCheckOutUserInfo(getNumber(), appAndCloud[0], appAndCloud[1]);
        if (checkOutUserInfo == null) {
            return true;
        }
        String message = (String) checkOutUserInfo.get("dcsErrorMessage");
        if (StringUtils.isNotBlank(message)) {
            throw new KDBizException(message);
        }
        if (!StringUtils.equals((String) checkOutUserInfo.get("gitEmail"), (String) loginInfo.get("gitEmail"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("对象已被开发者%1$s（%2$s）签出，不能保存。",
                    "DCSFormDesignerPluginProxy_1", BOS_DESIGNER_PLUGIN), checkOutUserInfo.get("dcsName"), checkOutUserInfo.get("gitEmail")));
        }
        return true;
    }

    /**
     * Opens the check-in dialog on the form's deploy files (less the files the repository leaves
     * out), with its number and its app's and cloud's numbers.
     */
    public void showCheckIn() {
        String[] appAndCloud = getAppAndCloudNumber();
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM_CHECK_IN);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("metaXml", SerializationUtils.toJsonString(getLocalDeployFiles()));
        fsp.setCustomParam("number", getNumber());
        fsp.setCustomParam("appNumber", appAndCloud[0]);
        fsp.setCustomParam("cloudNumber", appAndCloud[1]);
        fsp.setCloseCallBack(new CloseCallBack(plugin, CHECK_IN_CALLBACK));
        plugin.getView().showForm(fsp);
    }

    /**
     * Checks the form out for the current developer and tells how it went.
     */
    public void checkOut() {
        String[] appAndCloud = getAppAndCloudNumber();
        Map<String, Object> result = DCSApiHandleUtil.checkOut(getNumber(), appAndCloud[1], appAndCloud[0]);
        showResult(result, ResManager.loadKDString("签出成功。", "DCSFormDesignerPluginProxy_2", BOS_DESIGNER_PLUGIN));
    }

    /**
     * The login dialog returns {account, success}; a successful login is confirmed to the user.
     */
    @SuppressWarnings("unchecked")
    public void handleDcsGitLoginCallback(ClosedCallBackEvent e) {
        if (!(e.getReturnData() instanceof Map)) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>) e.getReturnData();
        if (Boolean.TRUE.equals(data.get("success"))) {
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("GitLab账号%s登录成功。",
                    "DCSFormDesignerPluginProxy_3", BOS_DESIGNER_PLUGIN), data.get("account")));
        }
    }

    /**
     * The check-in dialog returns the check-in result as JSON {success, message}.
     */
    public void handleDcsCheckInCallback(ClosedCallBackEvent e) {
        Map<String, Object> result = readJson(e);
        if (result != null) {
            showResult(result, ResManager.loadKDString("签入成功。", "DCSFormDesignerPluginProxy_4", BOS_DESIGNER_PLUGIN));
        }
    }

    /**
     * The diff dialog returns the pull result as JSON {success, formId, formNumber, appNumber}; after
     * a pull the designer reloads the pulled form.
     */
    public void handPullCallback(ClosedCallBackEvent e) {
        Map<String, Object> result = readJson(e);
        if (result != null && Boolean.TRUE.equals(result.get("success"))) {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("拉取成功。", "DCSFormDesignerPluginProxy_5", BOS_DESIGNER_PLUGIN));
            plugin.getView().getService(IClientViewProxy.class).addAction("f5Refresh", null);
        }
    }

    /**
     * The diff dialog returns the push (check-in) result as JSON {success, message}.
     */
    public void handPushCallback(ClosedCallBackEvent e) {
        Map<String, Object> result = readJson(e);
        if (result != null) {
            showResult(result, ResManager.loadKDString("推送成功。", "DCSFormDesignerPluginProxy_6", BOS_DESIGNER_PLUGIN));
        }
    }

    /**
     * The user chose to pull ("pull") or to push ("push"), given as text or as {operateBtn}: the
     * metadata diff opens on the form's local and repository contents. A pull shows the repository
     * content as the base that will be deployed; a push shows the local content as the base that
     * will be checked in.
     */
    @SuppressWarnings("unchecked")
    public void handPullPushSelectCallback(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        String operate = data instanceof Map ? (String) ((Map<String, Object>) data).get("operateBtn") : (String) data;
        if (!PULL.equals(operate) && !PUSH.equals(operate)) {
            return;
        }
        String number = getNumber();
        String[] appAndCloud = getAppAndCloudNumber();
        List<DeployFile> localFiles = getLocalDeployFiles();
        String localDym = firstDym(localFiles)
                .orElseThrow(() -> new KDBizException(ResManager.loadKDString("获取元数据异常", "DCSFormDesignerPluginProxy_7", BOS_DESIGNER_PLUGIN)));
        String gitTotal = DCSApiHandleUtil.getMetaXml(number, appAndCloud[0], appAndCloud[1], "meta");
        List<DeployFile> gitFiles = SerializationUtils.fromJsonStringToList(gitTotal, DeployFile.class);
        String gitDym = firstDym(gitFiles)
                .orElseThrow(() -> new KDBizException(ResManager.loadKDString("获取仓库元数据异常", "DCSFormDesignerPluginProxy_8", BOS_DESIGNER_PLUGIN)));

        boolean pull = PULL.equals(operate);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM_METADATA_DIFF);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCaption(pull ? ResManager.loadKDString("拉取仓库元数据", "DCSFormDesignerPluginProxy_9", BOS_DESIGNER_PLUGIN)
                : ResManager.loadKDString("推送元数据到仓库", "DCSFormDesignerPluginProxy_10", BOS_DESIGNER_PLUGIN));
        fsp.setCustomParam("mode", "dcs");
        fsp.setCustomParam("operateBtn", operate);
        fsp.setCustomParam("lastDym", pull ? localDym : gitDym);
        fsp.setCustomParam("baseDym", pull ? gitDym : localDym);
        fsp.setCustomParam("baseDymTotal", pull ? gitTotal : SerializationUtils.toJsonString(localFiles));
        fsp.setCustomParam("itemId", plugin.getPageCache().get("id"));
        fsp.setCustomParam("formNumber", number);
        fsp.setCustomParam("appNumber", appAndCloud[0]);
        fsp.setCustomParam("cloudNumber", appAndCloud[1]);
        fsp.setCustomParam("hideCancel", "true");
        fsp.setCloseCallBack(new CloseCallBack(plugin, pull ? PULL_CALLBACK : PUSH_CALLBACK));
        plugin.getView().showForm(fsp);
    }

    private void showResult(Map<String, Object> result, String successMessage) {
        String message = (String) result.get("message");
        if (Boolean.TRUE.equals(result.get("success"))) {
            plugin.getView().showSuccessNotification(StringUtils.isNotBlank(message) ? message : successMessage);
        } else {
            plugin.getView().showErrorNotification(message);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readJson(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        if (!(data instanceof String) || StringUtils.isBlank((String) data)) {
            return null;
        }
        return SerializationUtils.fromJsonString((String) data, Map.class);
    }

    private static Optional<String> firstDym(List<DeployFile> files) {
        return files.stream().filter(f -> f.getFileName().endsWith("dym")).map(DeployFile::getFileContent).findFirst();
    }

    private List<DeployFile> getLocalDeployFiles() {
        return MetadataDao.getFormDeployFile(plugin.getPageCache().get("id")).stream()
                .filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
    }

    /**
     * The form's number: cache number, else the number of the form with cache id.
     */
    private String getNumber() {
        String number = plugin.getPageCache().get("number");
        return StringUtils.isNotBlank(number) ? number : MetadataDao.getNumberById(plugin.getPageCache().get("id"));
    }

    /**
     * [app number, cloud number] of the app in cache bizappid; "" for what is missing.
     */
    private String[] getAppAndCloudNumber() {
        String bizAppId = plugin.getPageCache().get("bizappid");
        DynamicObject bizApp = StringUtils.isBlank(bizAppId) ? null
                : BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp", "number,bizcloud");
        DynamicObject bizCloud = bizApp == null ? null : (DynamicObject) bizApp.get("bizcloud");
        return new String[] {bizApp == null ? "" : bizApp.getString("number"), bizCloud == null ? "" : bizCloud.getString("number")};
    }
}
