/*
 * Wraps a form plugin to pull metadata from a repository into local forms and apps, and to list
 * the repository projects linked to the environment. formIconOperate dispatches on the operate key
 * to one of three modal forms: a metadata diff for one form, a repository-management form filtered
 * to one app, or the same form for one project. Each form registers a close callback on the
 * wrapped plugin under one of the callback-name constants, so the plugin's close handling can tell
 * them apart. Every path stops when DCSApiHandleUtil.getLoginInfoOrShow yields null.
 * loadDcsProjectInfo rebuilds the project card entry and records in the page cache whether any
 * project is linked, and handleDCSGitLoginCallback reruns it after a successful login.
 */
package kd.bos.designer.dcs.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Holds no state besides the wrapped plugin, and all view, model and page-cache access goes
 * through it, so proxy can create a fresh instance per event.
 */
public class DCSIconOperatePluginProxy {
    private final AbstractFormPlugin plugin;
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    public static final String OPERATE_PULL = "dcspull";
    public static final String OPERATE_APP_PULL = "dcsapppull";
    public static final String OPERATE_PROJECT_PULL = "dcsprojectpull";
    public static final String ICON_PULL_CALLBACK = "dcsPullCallback";
    public static final String ICON_APP_PULL_CALLBACK = "dcsAppPullCallback";
    public static final String PROJECT_PULL_CALLBACK = "dcsProjectPullCallback";

    /**
     * Names the card entry that loadDcsProjectInfo rebuilds; each row is filled through the three
     * project field keys below.
     */
    protected static final String Key_EntryEntity_PROJECT = "entryentity1";
    private static final String Key_PROJECT_NAME = "projectname";
    protected static final String Key_PROJECT_NUMBER = "projectnumber";
    private static final String Key_PROJECT_GIT_URL = "projectgiturl";
    /**
     * Page-cache key that holds "true" or "false" after a successful project lookup, and is absent
     * when the lookup failed.
     */
    public static final String KEY_DCS_PROJECT_LINKED = "dcsProjectLinked";

    private DCSIconOperatePluginProxy(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public static DCSIconOperatePluginProxy proxy(AbstractFormPlugin plugin) {
        return new DCSIconOperatePluginProxy(plugin);
    }

    public void formIconOperate(JSONObject arg) {
        String operateKey = (String)arg.get("dcsoperatekey");
        // A plain "pull" key is accepted only when the type is "page"; keys that match no branch
        // are ignored.
        if (OPERATE_PULL.equals(operateKey)
                || "pull".equals(operateKey) && "page".equals(arg.get("type"))) {
            this.showPullForm((String)arg.get("id"));
            //元数据整包拉取
        } else if (OPERATE_APP_PULL.equals(operateKey)) {
            this.showAppPullForm((String)arg.get("id"));
            //工程文件拉取
        } else if (OPERATE_PROJECT_PULL.equals(operateKey)) {
            // Unlike the other branches, this reads a project number rather than an id, and passes
            // it on even when it is blank.
            this.showProjectPullForm(arg.getString("projectnumber"));
        }
    }

    private void showProjectPullForm(String projectNumber) {
        // The login check comes before the form is built, so nothing opens without login info.
        Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(this.plugin);
        if (loginInfo == null) {
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        fsp.setOpenStyle(openStyle);
        fsp.setFormId("dcsplat_warehousemanage");
        fsp.setCustomParam("projectNumber", projectNumber);
        fsp.setCloseCallBack(new CloseCallBack(this.plugin, PROJECT_PULL_CALLBACK));
        this.plugin.getView().showForm(fsp);
    }

    private void showAppPullForm(String appId) {
        if (StringUtils.isBlank(appId)) {
            return;
        }
        Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(this.plugin);
        if (loginInfo == null) {
            return;
        }
        // A missing app yields empty app and cloud numbers rather than an error, so the form still
        // opens with "" values in its filter.
        DynamicObject bizAppObject = BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp", "number,bizcloud");
        DynamicObject bizCloud = bizAppObject == null ? null : (DynamicObject)bizAppObject.get("bizcloud");
        String bizAppNumber = bizAppObject == null ? "" : (String)bizAppObject.get("number");
        String bizCloudNumber = bizCloud == null ? "" : bizCloud.getString("number");
        FormShowParameter fsp = new FormShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        fsp.setOpenStyle(openStyle);
        // filterVersion is serialized to JSON with appNumber as a one-element list, for example
        // cloudNumber "c1" with appNumber ["a1"].
        Map<String, Object> filterVersion = new HashMap(2);
        filterVersion.put("cloudNumber", bizCloudNumber);
        filterVersion.put("appNumber", Collections.singletonList(bizAppNumber));
        fsp.setCustomParam("filterVersion", SerializationUtils.toJsonString(filterVersion));
        // The project lookup uses the "app" kind, and an empty project number is sent when no
        // project is found.
        Map<String, Object> projectInfo = DCSApiHandleUtil.getProjectInfo(bizAppNumber, "app", bizCloudNumber);
        fsp.setCustomParam("projectNumber", projectInfo == null ? "" : projectInfo.get("projectNumber"));
        fsp.setFormId("dcsplat_warehousemanage");
        fsp.setCloseCallBack(new CloseCallBack(this.plugin, ICON_APP_PULL_CALLBACK));
        // The cloud id is kept in the page cache under bizcloudid, or "" when the app or its cloud
        // is missing.
        this.plugin.getPageCache().put("bizcloudid", bizCloud == null ? "" : bizCloud.getString("id"));
        this.plugin.getView().showForm(fsp);
    }

    private void showPullForm(String id) {
        if (StringUtils.isBlank(id)) {
            return;
        }
        // The app is resolved from the form id, then the same app and cloud loading as the app
        // pull follows.
        String number = MetadataDao.getNumberById(id);
        String bizAppId = MetadataDao.getAppIdByFormId(id);
        DynamicObject bizAppObject = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp", "number,bizcloud");
        DynamicObject bizCloud = bizAppObject == null ? null : (DynamicObject)bizAppObject.get("bizcloud");
        String bizAppNumber = bizAppObject == null ? "" : (String)bizAppObject.get("number");
        String bizCloudNumber = bizCloud == null ? "" : bizCloud.getString("number");
        // checkCanPull performs the login check here, so nothing is fetched from either side
        // unless it passes.
        if (this.checkCanPull(number, bizAppNumber, bizCloudNumber)) {
            List<DeployFile> formDeployFile = MetadataDao.getFormDeployFile(id);
            // Only the first file whose name ends with "dym" is used, both locally and in the
            // repository copy; if either side has none, a business exception stops the pull.
            Optional<DeployFile> file = formDeployFile.stream().filter((f) ->
                f.getFileName().endsWith("dym")).findFirst();
            if (!file.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("获取元数据异常", "DCSIconOperatePluginProxy_0", "bos-designer-plugin", new Object[0]));
            }
            String dataCenterXml = file.get().getFileContent();
            // The repository response is a JSON list of deploy files; the whole string is also
            // passed to the diff form as baseDymTotal, next to the single extracted dym content.
            String dcsGitXmlTotal = DCSApiHandleUtil.getMetaXml(number, bizAppNumber, bizCloudNumber, "meta");
            List<DeployFile> dcsGitFile = (List)SerializationUtils.fromJsonStringToList(dcsGitXmlTotal, DeployFile.class);
            Optional<DeployFile> gitFile = dcsGitFile.stream().filter((fx) -> {
                return fx.getFileName().endsWith("dym");
            }).findFirst();
            if (!gitFile.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("获取仓库元数据异常", "DCSIconOperatePluginProxy_1", "bos-designer-plugin", new Object[0]));
            }
            String dcsGitXml = gitFile.get().getFileContent();
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_devp_metadatadiff");
            fsp.setCaption(ResManager.loadKDString("拉取仓库元数据", "DCSIconOperatePluginProxy_2", "bos-designer-plugin", new Object[0]));
            // lastDym carries the local form content and baseDym the repository's content for the
            // same form.
            fsp.setCustomParam("lastDym", dataCenterXml);
            fsp.setCustomParam("baseDym", dcsGitXml);
            fsp.setCustomParam("baseDymTotal", dcsGitXmlTotal);
            fsp.setCustomParam("mode", "dcs");
            fsp.setCustomParam("operateBtn", "pull");
            fsp.setCustomParam("itemId", id);
            fsp.setCustomParam("formNumber", number);
            fsp.setCustomParam("appNumber", bizAppNumber);
            fsp.setCustomParam("cloudNumber", bizCloudNumber);
            fsp.setCustomParam("hideCancel","true");
            // Uses the parameter's own open style object, whereas the other two forms set a new
            // OpenStyle.
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this.plugin, ICON_PULL_CALLBACK));
            this.plugin.getView().showForm(fsp);
        }

    }

    /**
     * Returns true when no checkout is reported, or when the checkout's gitEmail equals that of
     * the current login; otherwise it shows the reason and returns false.
     */
    private boolean checkCanPull(String formNumber, String bizAppNumber, String bizCloudNumber) {
        Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(this.plugin);
        if (loginInfo == null) {
            return false;
        } else {
            Map<String, Object> checkOutUserInfo = DCSApiHandleUtil.getCheckOutUserInfo(formNumber, bizAppNumber, bizCloudNumber);
            if (checkOutUserInfo == null) {
                return true;
            } else {
                // A non-blank dcsErrorMessage is shown as an error and blocks the pull before any
                // email comparison.
                String message = (String)checkOutUserInfo.get("dcsErrorMessage");
                if (StringUtils.isNotBlank(message)) {
                    this.plugin.getView().showErrorNotification(message);
                    return false;
                } else if (!StringUtils.equals((String)checkOutUserInfo.get("gitEmail"), (String)loginInfo.get("gitEmail"))) {
                    this.plugin.getView().showTipNotification(String.format(ResManager.loadKDString("对象已被开发者%1$s（%2$s）签出。", "DCSIconOperatePluginProxy_3", "bos-designer-plugin", new Object[0]), checkOutUserInfo.get("dcsName"), checkOutUserInfo.get("gitEmail")), null, null);
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * The diff form's return data is read as a JSON string; a blank value means no result was
     * returned, so nothing happens.
     */
    public void handlePullCallback(ClosedCallBackEvent e) {
        String returnDataStr = (String)e.getReturnData();
        if (StringUtils.isBlank(returnDataStr)) {
            return;
        }
        Map<String, Object> returnDataMap = SerializationUtils.fromJsonString(returnDataStr, Map.class);
        if (Boolean.TRUE.equals(returnDataMap.get("success"))) {
            this.plugin.getView().showSuccessNotification(ResManager.loadKDString("拉取成功", "DCSIconOperatePluginProxy_4", "bos-designer-plugin", new Object[0]));
            // The dcsdiff flag and the current entryentity row are refreshed only when the wrapped
            // plugin's view is bos_cdp_appdetail.
            if ("bos_cdp_appdetail".equals(this.plugin.getView().getFormShowParameter().getFormId())) {
                String appNumber = (String)returnDataMap.get("appNumber");
                String formNumber = (String)returnDataMap.get("formNumber");
                // A blank app number gives "" as the app id, and the form-number set is still
                // loaded for it.
                String bizAppId = StringUtils.isBlank(appNumber) ? "" : AppReader.getAppIdByNumber(appNumber);
                Set<String> dcsDiffFormNumberSet = DCSApiHandleUtil.loadDcsDiffFormNumberByBizAppId(bizAppId);
                // dcsdiff becomes true only when the pulled form number is in the returned set;
                // for example, the set {f1} with formNumber f1 gives true, and a blank formNumber
                // gives false.
                if (StringUtils.isNotBlank(formNumber) && dcsDiffFormNumberSet.contains(formNumber)) {
                    this.plugin.getView().getModel().setValue("dcsdiff", true);
                } else {
                    this.plugin.getView().getModel().setValue("dcsdiff", false);
                }

                // Only the current row of entryentity is redrawn, not the whole entry.
                int currentRowIndex = this.plugin.getView().getModel().getEntryCurrentRowIndex("entryentity");
                this.plugin.getView().updateView("entryentity", currentRowIndex);
            }
        }

    }

    /**
     * Clears the card entry and the linked flag first, so a failed lookup leaves the entry empty
     * and the flag absent.
     */
    public void loadDcsProjectInfo() {
        this.plugin.getView().getModel().deleteEntryData(Key_EntryEntity_PROJECT);
        this.plugin.getPageCache().remove(KEY_DCS_PROJECT_LINKED);
        CustomApiResult result = DCSApiHandleUtil.getLinkProjectInfo();
        // A null result or a false status only redraws the empty entry and shows no message.
        if (result != null && result.isStatus()) {
            List<Map<String, Object>> data = (List)result.getData();
            if (data != null && data.size() != 0) {
                this.plugin.getPageCache().put(KEY_DCS_PROJECT_LINKED, Boolean.TRUE.toString());
                // Rows are created in one batch and then filled by index, so row i of the entry
                // matches element i of data.
                this.plugin.getView().getModel().batchCreateNewEntryRow(Key_EntryEntity_PROJECT, data.size());
                CardEntry cardEntry = (CardEntry)this.plugin.getView().getControl(Key_EntryEntity_PROJECT);
                DynamicObjectCollection entryEntity = this.plugin.getView().getModel().getEntryEntity(Key_EntryEntity_PROJECT);

                for(int i = 0; i < data.size(); ++i) {
                    Map<String, Object> projectInfoMap = (Map)data.get(i);
                    DynamicObject row = (DynamicObject)entryEntity.get(i);
                    row.set(Key_PROJECT_NAME, projectInfoMap.get("projectName"));
                    row.set(Key_PROJECT_GIT_URL, projectInfoMap.get("gitRepository"));
                    row.set(Key_PROJECT_NUMBER, projectInfoMap.get("projectNumber"));
                    Boolean needUpdate = (Boolean)projectInfoMap.get("needUpdate");
                    // A needUpdate of true shows the redpoint child and hides redpointseat, while
                    // null or false does the opposite, so each card shows exactly one of the two.
                    if (needUpdate != null && needUpdate) {
                        cardEntry.setChildVisible(true, i, new String[]{"redpoint"});
                        cardEntry.setChildVisible(false, i, new String[]{"redpointseat"});
                    } else {
                        cardEntry.setChildVisible(false, i, new String[]{"redpoint"});
                        cardEntry.setChildVisible(true, i, new String[]{"redpointseat"});
                    }
                }

                this.plugin.getView().updateView(Key_EntryEntity_PROJECT);
                // The conflict check runs after the entry is drawn, and only when at least one
                // project is linked.
                this.checkIsvConflict(data);
            } else {
                // With no linked project the flag becomes "false" and a one-button confirm box
                // appears, whose callback id dcsprojectmgr is sent to the wrapped plugin.
                this.plugin.getPageCache().put(KEY_DCS_PROJECT_LINKED, Boolean.FALSE.toString());
                this.plugin.getView().updateView(Key_EntryEntity_PROJECT);
                Map<Integer, String> buttonName = new HashMap<Integer, String>();
                buttonName.put(0, ResManager.loadKDString("知道了", "BizAppListPlugin_86", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                this.plugin.getView().showConfirm(ResManager.loadKDString("检测到当前未关联项目，即将跳转到项目管理界面", "BizAppListPlugin_87", BOS_DEVPORTAL_PLUGIN, new Object[0]), "", MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("dcsprojectmgr", this.plugin), buttonName);
            }
        } else {
            this.plugin.getView().updateView(Key_EntryEntity_PROJECT);
        }

    }

    private void checkIsvConflict(List<Map<String, Object>> projectList) {
        if (projectList != null && !projectList.isEmpty()) {
            // The local developer id comes from ISVService and is compared with each project's isv
            // value, ignoring case.
            String localIsv = ISVService.getISVInfo().getId();

            for (Map<String, Object> projectInfoMap : projectList) {
                String dcsIsv = (String)projectInfoMap.get("isv");
                String projectNumber = (String)projectInfoMap.get("projectNumber");
                // Projects with a blank isv are skipped, and the loop stops at the first mismatch,
                // so at most one tip is shown, naming that project.
                if (StringUtils.isNotBlank(dcsIsv) && !dcsIsv.equalsIgnoreCase(localIsv)) {
                    this.plugin.getView().showTipNotification(String.format(ResManager.loadKDString("已关联项目“%s”的开发商标识与数据中心的开发商标识不一致。", "DCSIconOperatePluginProxy_5", "bos-designer-plugin", new Object[0]), projectNumber));
                    break;
                }
            }

        }
    }

    /**
     * The login dialog in DCSGitLoginPlugin returns its map only on success, carrying success true
     * and the trimmed account.
     */
    public void handleDCSGitLoginCallback(ClosedCallBackEvent e) {
        if (!StringUtils.isBlank(e.getReturnData())) {
            Map<String, Object> ret = (Map)e.getReturnData();
            if (!(Boolean)ret.get("success")) {
                return;
            }
            // The shown account is refreshed from the stored login info's gitEmail, not from the
            // account the dialog returned.
            Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfo();
            if (loginInfo != null) {
                this.plugin.getView().getModel().setValue("dcsgitaccount",loginInfo.get("gitEmail"));
            }
            // Reloading projects after login reapplies the linked flag and may show the no-project
            // prompt.
            this.loadDcsProjectInfo();
        }
    }
}
