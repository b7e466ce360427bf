/*
 * Does the DCS Git work for a new form page: it validates the number before creation, pulls a
 * conflicting page, and checks in and then checks out a newly created form.
 * canCheckInDcsAndShowTips needs a Git login and resolves the app and cloud numbers. On a
 * repository conflict it caches the conflicting app, cloud and page numbers and opens a
 * "dcsNewFormPull" dialog. handlePullFormConfirmCallback reads those three keys, pulls the page,
 * sends its ids back to the parent view and clears the keys. checkInNewForm does not use the cache
 * and works only from the ids the caller passes.
 */
package kd.bos.designer.dcs.plugin;

import com.alibaba.fastjson.JSONObject;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

public class DCSFormCreatePluginProxy {

    /**
     * proxy() rejects a null plugin, so every method can dereference it without checks.
     */
    private final AbstractFormPlugin plugin;

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * The three pull keys are always written together on a conflict and removed together by the
     * callback.
     */
    private static final String CACHE_APP_NUMBER_KEY = "dcsPullAppNumber";

    private static final String CACHE_CLOUD_NUMBER_KEY = "dcsPullCouldNumber";

    private static final String CACHE_PAGE_NUMBER_KEY = "dcsPullPageNumber";

    private DCSFormCreatePluginProxy(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public static DCSFormCreatePluginProxy proxy(AbstractFormPlugin plugin) {
        if (plugin == null) {
            throw new KDBizException("plugin cant be null");
        }
        return new DCSFormCreatePluginProxy(plugin);
    }

    /**
     * Returns false for a blank form number, no login, a blank app id (outside CDP new pages), a
     * deleted app, a DCS error or a number conflict; only true lets creation continue.
     */
    public boolean canCheckInDcsAndShowTips(String formNumber, String appId) {
        if (StringUtils.isBlank(formNumber)) {
            return false;
        }
        Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfo();
        if (loginInfo == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先登录GitLab账号。", "DCSFormCreatePluginProxy_6", BOS_DESIGNER_PLUGIN));
            return false;
        }
        // CDP新页面未选择应用时直接通过
        if (isCdpNewPage() && StringUtils.isBlank(appId)) {
            return true;
        }
        if (StringUtils.isBlank(appId)) {
            return false;
        }
        // Only the number and bizcloud fields are loaded, which is all the DCS calls below need.
        DynamicObject bizAppObject = BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp", "number,bizcloud");
        if (bizAppObject == null) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("应用已删除，请刷新后操作。", "MyAppListOperatePlugin_0", "bos-devportal-new-plugin"));
            return false;
        }
        DynamicObject bizCloud = (DynamicObject) bizAppObject.get("bizcloud");
        String bizAppNumber = (String) bizAppObject.get("number");
        // An app without a cloud still reaches DCS, with an empty cloud number.
        String bizCloudNumber = bizCloud == null ? "" : bizCloud.getString("number");
        CustomApiResult customApiResult = DCSApiHandleUtil.checkMetaNumber(formNumber, null, "meta", bizCloudNumber, bizAppNumber,
                true);
        if (customApiResult == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("调用DCS发生异常", "DCSFormCreatePluginProxy_0", BOS_DESIGNER_PLUGIN));
            return false;
        }
        if (!customApiResult.isStatus()) {
            // A conflict code "407" with data leads to a pull offer; other failures only show the
            // DCS message.
            if ("407".equals(customApiResult.getErrorCode()) && customApiResult.getData() != null) {
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("拉取", "DCSFormCreatePluginProxy_3", BOS_DESIGNER_PLUGIN));
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                        ResManager.loadKDString("返回编辑", "DCSFormCreatePluginProxy_4", BOS_DESIGNER_PLUGIN));
                Map<String, Object> data = (Map<String, Object>) customApiResult.getData();
                // These three numbers locate the conflicting page in the repository and are the
                // only input the pull callback uses.
                plugin.getPageCache().put(CACHE_APP_NUMBER_KEY, (String) data.get("appNumber"));
                plugin.getPageCache().put(CACHE_CLOUD_NUMBER_KEY, (String) data.get("cloudNumber"));
                plugin.getPageCache().put(CACHE_PAGE_NUMBER_KEY, (String) data.get("metaNumber"));
                plugin.getView().showConfirm(
                        ResManager.loadKDString("检测到GIT仓库存在相同编码的信息\r\n请确认是否“拉取该信息的仓库数据”或“返回编辑编码”", "DCSFormCreatePluginProxy_1",
                                BOS_DESIGNER_PLUGIN),
                        String.format(ResManager.loadKDString("相同编码元数据位置：%1$s，%2$s（%3$s），%4$s（%5$s），%6$s（%7$s）", "DCSFormCreatePluginProxy_2",
                                BOS_DESIGNER_PLUGIN), data.get("projectName"), data.get("cloudName"), data.get("cloudNumber"),
                                data.get("appName"), data.get("appNumber"), data.get("metaName"), data.get("metaNumber")),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("dcsNewFormPull", plugin),
                        btnNameMaps);
            } else {
                plugin.getView().showTipNotification(customApiResult.getMessage());
            }
            return false;
        }
        return true;
    }

    /**
     * Handles the "dcsNewFormPull" dialog. On Yes it pulls the cached page number within the
     * cached cloud and app; a failed pull shows the error and closes.
     */
    public void handlePullFormConfirmCallback(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

            String bizAppNumber = plugin.getPageCache().get(CACHE_APP_NUMBER_KEY);
            String bizCloudNumber = plugin.getPageCache().get(CACHE_CLOUD_NUMBER_KEY);
            String pageNumber = plugin.getPageCache().get(CACHE_PAGE_NUMBER_KEY);
            Map<String, Object> result = DCSApiHandleUtil.pullMetaDataFromGit(pageNumber, "meta", bizCloudNumber, bizAppNumber);
            if (!((Boolean) result.get("success"))) {
                plugin.getView().showErrorNotification((String) result.get("message"));
                plugin.getView().close();
                return;
            }
            // 拉取成功后将页面信息返回给父页面
            QFilter q = new QFilter("number", "=", bizCloudNumber);
            QFilter[] filters = new QFilter[] { q };
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "id", filters);
            // If the cloud number has no local record, the cloud id is sent to the parent as "".
            String bizCloudId = dynamicObject == null ? "" : (String) dynamicObject.get("id");
            String formId = MetadataDao.getIdByNumber(pageNumber, MetaCategory.Form);
            // If no local form carries the pulled number, nothing is returned to the parent,
            // though the view still closes.
            if (StringUtils.isNotEmpty(formId)) {
                Map<String, Object> returnData = new HashMap<>();
                // 获取应用id和单元id
                Map<String, String> map = getAppIdAndUnitId(formId);
                // An empty map from getAppIdAndUnitId makes both ids null in the returned data.
                String appId = map.get("bizAppId");
                String unitId = map.get("bizUnitId");
                // The same ids go out under both camel-case and lower-case keys, and again inside
                // a JSON object under "data".
                returnData.put("formid", formId);
                returnData.put("bizPageId", formId);
                returnData.put("bizAppId", appId);
                returnData.put("bizcloudid", bizCloudId);
                returnData.put("bizunitid", unitId);
                returnData.put("bizappid", appId);
                returnData.put("bizpageid", formId);
                JSONObject object = new JSONObject();
                object.put("bizpageid", formId);
                object.put("bizappid", appId);
                object.put("bizcloudid", bizCloudId);
                object.put("bizunitid", unitId);
                returnData.put("data", object);
                returnData.put("success", Boolean.TRUE);
                returnData.put("message", ResManager.loadKDString("拉取成功", "DCSFormCreatePluginProxy_7", BOS_DESIGNER_PLUGIN));
                plugin.getView().returnDataToParent(returnData);
            }
            plugin.getView().close();
        }
        // Keys are cleared after Cancel or a completed pull; the failed-pull path returns before
        // reaching here.
        plugin.getPageCache().remove(CACHE_APP_NUMBER_KEY);
        plugin.getPageCache().remove(CACHE_CLOUD_NUMBER_KEY);
        plugin.getPageCache().remove(CACHE_PAGE_NUMBER_KEY);
    }

    /**
     * Uses the default of checking the form out again after a successful check-in.
     */
    public void checkInNewForm(String formId, String formNumber, String bizAppId) {
        checkInNewForm(formId, formNumber, bizAppId, false);
    }

    /**
     * Returns without any message for blank arguments or an app that no longer exists; a form with
     * nothing left to check in gets a tip.
     */
    public void checkInNewForm(String formId, String formNumber, String bizAppId, boolean skipCheckOut) {
        if (StringUtils.isBlank(formId) || StringUtils.isBlank(formNumber) || kd.bos.util.StringUtils.isBlank(bizAppId)) {
            return;
        }
        DynamicObject bizAppObject = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp", "number,bizcloud");
        if (bizAppObject == null) {
            return;
        }
        DynamicObject bizCloud = (DynamicObject) bizAppObject.get("bizcloud");
        String bizAppNumber = (String) bizAppObject.get("number");
        String bizCloudNumber = bizCloud == null ? "" : bizCloud.getString("number");
        List<DeployFile> formDeployFile = MetadataDao.getFormDeployFile(formId);
        // Ignorable files are filtered first, so a form whose files are all ignored counts as
        // empty.
        formDeployFile = formDeployFile.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(formDeployFile)) {
            // 没有可签入的文件时提示
            plugin.getView().showTipNotification(ResManager.loadKDString("自动签入页面对象异常。", "DCSFormCreatePluginProxy_5", BOS_DESIGNER_PLUGIN));
            return;
        }
        Map<String, Object> checkInMessage = DCSApiHandleUtil.checkIn(SerializationUtils.toJsonString(formDeployFile), formNumber,
                "meta", bizCloudNumber, bizAppNumber, "auto", true);
        // Only an explicit false "success" stops the flow; a missing value is treated as success.
        if (Boolean.FALSE.equals(checkInMessage.get("success"))) {
            plugin.getView().showTipNotification((String) checkInMessage.get("message"));
            return;
        }
        // 不需要自动签出
        if (skipCheckOut) {
            return;
        }
        // 签入成功后自动签出
        Map<String, Object> checkOutMessage = DCSApiHandleUtil.checkOut(formNumber, bizCloudNumber, bizAppNumber);
        if (Boolean.FALSE.equals(checkOutMessage.get("success"))) {
            plugin.getView().showTipNotification((String) checkOutMessage.get("message"));
        } else {
            plugin.getView().showTipNotification(ResManager.loadKDString("对象创建成功，已自动签出，可正常进行编辑。",
                    "DCSFormCreatePluginProxy_8", BOS_DESIGNER_PLUGIN));
        }
    }

    /**
     * Looks up the form's app and unit ids in t_meta_bizunitrelform, using the first row only. The
     * map holds bizAppId and bizUnitId, or is empty for a blank id or no row.
     */
    private Map<String, String> getAppIdAndUnitId(String formId) {
        if (StringUtils.isBlank(formId)) {
            return new HashMap<>(0);
        }
        String sql = String.format("select fbizappid, fbizunitid from %s where fformid = ? ", "t_meta_bizunitrelform");
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fformid", Types.VARCHAR, formId);
        ResultSetHandler<Map<String, String>> action = rs -> {
            Map<String, String> res = new HashMap<>(2);
            if (rs.next()) {
                String bizAppId = rs.getString("fbizappid");
                String bizUnitId = rs.getString("fbizunitid");
                res.put("bizAppId", bizAppId);
                res.put("bizUnitId", bizUnitId);
                return res;
            }
            return new HashMap<>(0);
        };
        return DB.query(DBRoute.meta, sql, params, action);
    }

    /**
     * True only on the two CDP object forms, where canCheckInDcsAndShowTips lets a blank app id
     * pass.
     */
    private boolean isCdpNewPage() {
        String formId = plugin.getView().getFormShowParameter().getFormId();
        return "bos_cusdev_extobj".equals(formId) || "bos_cdp_inheritobjnext".equals(formId);
    }


}
