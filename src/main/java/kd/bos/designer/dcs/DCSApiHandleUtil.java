/*
 * The designer's only way to the design collaboration service (DCS). invokeDcsApi sends a named
 * operation with its positional arguments to the service through the platform's custom-API client
 * and never throws: a failed call becomes a result with code "408", and a failure with no text
 * gets the text of its ErrorCodeEnum code. The typed members go through the IDcsServiceExtPlugin
 * extension plug-ins (DcsServiceExtPluginDefaultImpl when none is registered) and turn the results
 * into what their callers read: login info maps, {success, message} maps, the first project, a
 * metadata JSON list or the check-out holder.
 */
package kd.bos.designer.dcs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.dcs.datamodel.ErrorCodeEnum;
import kd.bos.devportal.common.extplugin.IDcsServiceExtPlugin;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.openapi.client.CustomApiClient;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DCSApiHandleUtil {
    private static final Log log = LogFactory.getLog(DCSApiHandleUtil.class);
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /** The git login dialog (the form of DCSGitLoginPlugin) and the close action its callers handle. */
    public static final String FORM_GIT_LOGIN = "dcsgitloginplugin";
    public static final String GIT_LOGIN_CALLBACK = "dcsGitLoginCallback";

    /**
     * Developer-portal pages on which DCS applies: the app detail page, the new-page forms, the app
     * edit form, the cloud list that opens the cloud edit dialog and the form designer page.
     */
    private static final Set<String> DCS_SUPPORTED_FORMS = new HashSet<>(Arrays.asList("bos_cdp_appdetail",
            "bos_cusdev_extobj", "bos_cdp_inheritobjnext", "bos_devp_bizappedit", "bos_devp_bizcloudlist",
            "ide_formdesigner"));

    private DCSApiHandleUtil() {
    }

    /**
     * The DCS calls of the typed members: through the extension plug-ins registered for
     * IDcsServiceExtPlugin, else the default one, which goes to invokeDcsApi.
     */
    private static <R> R callDcs(Function<IDcsServiceExtPlugin, R> call) {
        PluginProxy<IDcsServiceExtPlugin> proxy = new PluginProxyImpl().create(new DcsServiceExtPluginDefaultImpl(),
                IDcsServiceExtPlugin.class);
        List<R> results = proxy.callReplace(call);
        return results.get(results.size() - 1);
    }

    /**
     * Sends the operation to the DCS. An unknown operation comes back with code "405"; an exception
     * on the way becomes code "408".
     */
    public static CustomApiResult invokeDcsApi(String apiName, Object... args) {
        CustomApiResult result;
        try {
            result = CustomApiClient.invoke("dcs", apiName, args);
        } catch (RuntimeException e) {
            log.error("invoke dcs api " + apiName + " failed", e);
            result = CustomApiResult.fail(ErrorCodeEnum.CODE_408.getCode(), null);
        }
        if (!result.isStatus() && StringUtils.isBlank(result.getMessage())) {
            result.setMessage(ErrorCodeEnum.getMessageByCode(result.getErrorCode()));
        }
        return result;
    }

    public static CustomApiResult loginDcsByGit(String account, String password, Boolean isSave) {
        return callDcs(p -> p.loginDcsByGit(account, password, isSave));
    }

    /**
     * The current user's git login {gitEmail, dcsName, account}, or null when not logged in.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getLoginInfo() {
        CustomApiResult result = callDcs(p -> p.getDcsUserInfo());
        return result.isStatus() && result.getData() instanceof Map ? (Map<String, Object>) result.getData() : null;
    }

    /**
     * As getLoginInfo; when not logged in it opens the login dialog, whose close reaches the plug-in
     * under "dcsGitLoginCallback".
     */
    public static Map<String, Object> getLoginInfoOrShow(AbstractFormPlugin plugin) {
        Map<String, Object> loginInfo = getLoginInfo();
        if (loginInfo == null) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(FORM_GIT_LOGIN);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(plugin, GIT_LOGIN_CALLBACK));
            plugin.getView().showForm(fsp);
        }
        return loginInfo;
    }

    public static boolean checkDcsEnable() {
        CustomApiResult result = callDcs(p -> p.enableDcsMode());
        return result.isStatus() && Boolean.TRUE.equals(result.getData());
    }

    public static boolean isDcsSupportedForm(String formId) {
        return DCS_SUPPORTED_FORMS.contains(formId);
    }

    public static CustomApiResult checkMetaNumber(String number, String bizId, String metaType, String cloudNumber,
            String appNumber, boolean isNew) {
        return callDcs(p -> p.checkMetaNumber(number, bizId, metaType, cloudNumber, appNumber, isNew));
    }

    public static CustomApiResult checkModifyNumber(String number, String metaType, String cloudNumber, String appNumber) {
        return callDcs(p -> p.checkModifyNumber(number, metaType, cloudNumber, appNumber));
    }

    public static CustomApiResult modifyNumber(String oldNumber, String newNumber, String metaType, String cloudNumber,
            String appNumber) {
        return callDcs(p -> p.modifyNumber(oldNumber, newNumber, metaType, cloudNumber, appNumber));
    }

    /**
     * Note the order: the type comes last here, second in the service call.
     */
    public static CustomApiResult checkMetaExistGit(String number, String cloudNumber, String appNumber, String metaType) {
        return callDcs(p -> p.checkMetaExistGit(number, metaType, cloudNumber, appNumber));
    }

    public static Map<String, Object> pullMetaDataFromGit(String number, String metaType, String cloudNumber, String appNumber) {
        return toMessage(callDcs(p -> p.pullMetaDataFromGit(number, metaType, cloudNumber, appNumber)));
    }

    public static Map<String, Object> checkIn(String metaXml, String number, String metaType, String cloudNumber,
            String appNumber, String description) {
        return checkIn(metaXml, number, metaType, cloudNumber, appNumber, description, false);
    }

    /**
     * {success, message, errorCode}; force checks in even when the repository moved on since the check-out.
     */
    public static Map<String, Object> checkIn(String metaXml, String number, String metaType, String cloudNumber,
            String appNumber, String description, boolean force) {
        CustomApiResult result = callDcs(p -> p.checkInMeta(metaXml, number, metaType, cloudNumber, appNumber, description, force));
        Map<String, Object> message = toMessage(result);
        message.put("errorCode", result.getErrorCode());
        return message;
    }

    public static Map<String, Object> checkOut(String number, String cloudNumber, String appNumber) {
        return toMessage(callDcs(p -> p.checkOutMeta(number, "meta", cloudNumber, appNumber)));
    }

    private static Map<String, Object> toMessage(CustomApiResult result) {
        Map<String, Object> message = new HashMap<>(4);
        message.put("success", result.isStatus());
        message.put("message", result.getMessage());
        return message;
    }

    /**
     * The first project that manages the item, or null.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getProjectInfo(String number, String metaType, String cloudNumber) {
        CustomApiResult result = callDcs(p -> p.getProjectListByCloudAppNumber(number, metaType, cloudNumber));
        if (!result.isStatus() || !(result.getData() instanceof List) || ((List<Object>) result.getData()).isEmpty()) {
            return null;
        }
        return (Map<String, Object>) ((List<Object>) result.getData()).get(0);
    }

    /**
     * The repository's JSON list of deploy files; "[]" when it has none.
     */
    public static String getMetaXml(String number, String appNumber, String cloudNumber, String metaType) {
        CustomApiResult result = callDcs(p -> p.getMetaXml(number, metaType, cloudNumber, appNumber));
        if (!result.isStatus() || StringUtils.isBlank(result.getData())) {
            return "[]";
        }
        return (String) result.getData();
    }

    /**
     * The holder {gitEmail, dcsName} of a checked-out form, null when nobody holds it, or
     * {dcsErrorMessage} when the service failed.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getCheckOutUserInfo(String number, String appNumber, String cloudNumber) {
        CustomApiResult result = callDcs(p -> p.checkOutUserInfo(number, "meta", cloudNumber, appNumber));
        if (!result.isStatus()) {
            Map<String, Object> error = new HashMap<>(1);
            error.put("dcsErrorMessage", result.getMessage());
            return error;
        }
        return (Map<String, Object>) result.getData();
    }

    /**
     * Numbers of the app's local forms whose repository copy differs from the local one (the first
     * "dym" file of each side).
     */
    public static Set<String> loadDcsDiffFormNumberByBizAppId(String bizAppId) {
        Set<String> numbers = new HashSet<>();
        if (StringUtils.isBlank(bizAppId)) {
            return numbers;
        }
        DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp", "number,bizcloud");
        DynamicObject bizCloud = bizApp == null ? null : (DynamicObject) bizApp.get("bizcloud");
        String appNumber = bizApp == null ? "" : bizApp.getString("number");
        String cloudNumber = bizCloud == null ? "" : bizCloud.getString("number");
        List<String> formIds = DB.query(DBRoute.meta, "select fformid from t_meta_bizunitrelform where fbizappid = ?",
                new Object[] {bizAppId}, rs -> {
                    List<String> ids = new java.util.ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getString(1));
                    }
                    return ids;
                });
        for (String formId : formIds) {
            String number = MetadataDao.getNumberById(formId);
            Optional<DeployFile> local = firstDym(MetadataDao.getFormDeployFile(formId));
            Optional<DeployFile> git = firstDym(SerializationUtils.fromJsonStringToList(
                    getMetaXml(number, appNumber, cloudNumber, "meta"), DeployFile.class));
            if (number != null && git.isPresent()
                    && !(local.isPresent() && StringUtils.equals(local.get().getFileContent(), git.get().getFileContent()))) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    private static Optional<DeployFile> firstDym(List<DeployFile> files) {
        return files.stream().filter(f -> f.getFileName().endsWith("dym")).findFirst();
    }

    public static CustomApiResult getLinkProjectInfo() {
        return callDcs(p -> p.getLinkProjectInfo());
    }

    /**
     * Whether the current git user may pull or push the form: logged in, and the form is not checked
     * out by someone else. Each refusal is shown on the view.
     */
    public static boolean checkCanPullOrPush(String formNumber, String appNumber, String cloudNumber, IFormView view) {
        Map<String, Object> loginInfo = getLoginInfo();
        if (loginInfo == null) {
            view.showTipNotification(ResManager.loadKDString("请先登录GitLab账号。", "DCSApiHandleUtil_0", BOS_DESIGNER_PLUGIN));
            return false;
        }
        Map<String, Object> checkOutUserInfo = getCheckOutUserInfo(formNumber, appNumber, cloudNumber);
        if (checkOutUserInfo == null) {
            return true;
        }
        String message = (String) checkOutUserInfo.get("dcsErrorMessage");
        if (StringUtils.isNotBlank(message)) {
            view.showErrorNotification(message);
            return false;
        }
        if (!StringUtils.equals((String) checkOutUserInfo.get("gitEmail"), (String) loginInfo.get("gitEmail"))) {
            view.showTipNotification(String.format(ResManager.loadKDString("对象已被开发者%1$s（%2$s）签出。", "DCSApiHandleUtil_1",
                    BOS_DESIGNER_PLUGIN), checkOutUserInfo.get("dcsName"), checkOutUserInfo.get("gitEmail")));
            return false;
        }
        return true;
    }
}
