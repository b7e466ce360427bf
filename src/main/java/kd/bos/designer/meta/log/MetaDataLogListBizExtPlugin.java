/*
 * Shows the change-log list of a form's metadata inside the designer and lets the user compare a
 * log entry with the current metadata, restore the metadata from a chosen entry, or (for
 * extensions) roll back to the version at extension time. The list is filtered in setFilter from
 * custom parameters the opening form passes in, such as id, bizext, designerMetaLog and the
 * operate key. Restore and revert are split across two requests: click runs the permission checks
 * and stores the needed values in the page cache, then shows a Yes/No confirm, and confirmCallBack
 * reads the cache, deploys and writes a new log entry. Every confirmed outcome, success or error,
 * is returned to the parent view as a map with action and status, and this view then closes.
 */
package kd.bos.designer.meta.log;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.designer.bizobjext.DesignerDataUtil;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.datamodel.MetaInfoDTO;
import kd.bos.devportal.common.util.LightExtUtil;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;

public class MetaDataLogListBizExtPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(MetaDataLogListBizExtPlugin.class);

    private static final String TRUE = "true";
    /**
     * Name of the custom parameter that tells, for extensions, whether the list shows test-save or
     * test-deploy history.
     */
    private static final String BIZ_OPERATE_KEY = "bizObjExtKey";
    private static final String TEST_SAVE = "testsave";
    //轻扩展测试发布的历史记录
    private static final String TEST_DEPLOY = "testdeploy";

    private static final String OPERATE = "operate";
    private static final String LAST_DYM = "lastDym";
    private static final String BASE_DYM = "baseDym";
    private static final String CLOSE = "close";
    private static final String RESTORE = "restore";
    private static final String REVERT_BEGIN = "revertbegin";
    private static final String XML = "xml";
    private static final String STATUS = "status";
    private static final String MESSAGE = "message";
    private static final String SUCCESS = "success";
    private static final String ERROR = "error";
    private static final String RESTORE_CONFIRM_CALLBACK = "restoreConfirmCallBack";
    private static final String REVERT_BEGIN_CONFIRM_CALLBACK = "revertBeginConfirmCallBack";
    /**
     * Form id of the modal diff view that showMerge opens.
     */
    private static final String BOS_DEVP_METAMERGE = "bos_devp_metadatadiff";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @Override
    public void registerListener(EventObject e) {
        // The revertbegin button needs a listener even though afterBindData may hide it, because
        // the same click handler serves all three buttons.
        this.addClickListeners(CLOSE, RESTORE, REVERT_BEGIN);
    }

    @Override
    public void afterBindData(EventObject e) {
        // When opened from the designer, the standard filter panel is hidden, since setFilter
        // already limits the rows to one form.
        if (isDesignerMetaLog()) {
            this.getView().setVisible(false, "filtercontainerap", "");
            BillList billList = this.getControl("billlistap");
            billList.addListRowClickListener(this);
        }

        //非轻扩展不显示还原至初始状态按钮
        if (!isBizObjExt()) {
            // Only extensions have an initial extension version to go back to, so the button stays
            // visible only when bizext is "true".
            this.getView().setVisible(false, REVERT_BEGIN);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String designerMetaLog = ((String) parameter.getCustomParam("designerMetaLog"));
        // Filters are added only for the designer case; otherwise the list keeps its default
        // filters and shows every record.
        if (TRUE.equals(designerMetaLog)) {
            String bizExt = (String) parameter.getCustomParam("bizext");
            String id = (String) parameter.getCustomParam("id");
            e.getQFilters().add(new QFilter("entryentity.metaid", "=", id));

            // Deploy and form-design entries are the published-history types; the save type is
            // left out of this list on purpose.
            List<String> types = Arrays.asList(String.valueOf(MetaLogType.BizObjExtDeploy.getValue())
                    , String.valueOf(MetaLogType.FormDesign.getValue()));
            //如果是轻扩展，按操作类型过滤记录
            if (TRUE.equals(bizExt)) {
                String bizOperateKey = (String) parameter.getCustomParam(BIZ_OPERATE_KEY);
                // An operate key other than testsave or testdeploy adds no type filter, so every
                // log type for this metaid is listed.
                if (TEST_SAVE.equals(bizOperateKey)) {
                    //保存
                    e.getQFilters().add(new QFilter("type", "=", String.valueOf(MetaLogType.BizObjExtSave.getValue())));
                } else if (TEST_DEPLOY.equals(bizOperateKey)) {
                    //发布
                    e.getQFilters().add(new QFilter("type", "in", types));
                }
            } else {
                //传统直接过滤掉保存操作的记录
                e.getQFilters().add(new QFilter("type", "in", types));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Donothing) {
            Donothing donothing = (Donothing) args.getSource();
            String operateKey = donothing.getOperateKey();
            // Only the Donothing operation keyed "operate" starts a compare; other operations pass
            // through untouched.
            if (OPERATE.equals(operateKey)) {
                //当前元数据 baseDym
                String formId = (String) getView().getFormShowParameter().getCustomParam("id");
                long newCommitId;
                String xml;
                // For an extension the current side is the deployed extension metadata and its
                // version; for an ordinary form both come from MetaLogDao by form id.
                if (isBizObjExt()) {
                    DeployMetadata bizObjExtMetadata = MetadataDao.getBizObjExtMetadata(formId);
                    newCommitId = bizObjExtMetadata.getVersion();
                    xml = bizObjExtMetadata.toDeployFile("").getFileContent();
                } else {
                    xml = MetaLogDao.getXmlById(formId);
                    newCommitId = MetaLogDao.getVersionById(formId);
                }
                // 选中的日志记录 lastDym
                BillList billList = this.getControl("billlistap");
                if (billList.getSelectedRows().size() < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选中一条记录。", "MetaDataLogRestorePlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
                    return;
                }
                // Only the first selected row is compared; its entry primary key is the log record
                // id passed to MetaLogDao.getDataById.
                Long id = (Long) billList.getSelectedRows().get(0).getEntryPrimaryKeyValue();
                MetaLog metaLog = MetaLogDao.getDataById(id);
                String currentXml = metaLog.getXml();
                long oldCommitId = metaLog.getVersion();
                // A print model, or a log entry with no XML, is shown without the tree, and
                // showMerge then adds the form number instead, e.g. a blank log XML gives
                // isNotShowTree "true".
                if (isPrintModel() || StringUtils.isBlank(currentXml)) {
                    showMerge(currentXml, xml, oldCommitId, newCommitId, TRUE);
                } else {
                    showMerge(currentXml, xml, oldCommitId, newCommitId, "false");
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        Map<String, Object> result = new HashMap<>();
        if (CLOSE.equals(key)) {
            // Closing returns action "close" with no status so the parent can tell it apart from a
            // restore result.
            result.put("action", CLOSE);
            this.getView().returnDataToParent(result);
            this.getView().close();
        } else if (RESTORE.equals(key)) {
            restoreMeta();
        } else if (REVERT_BEGIN.equals(key)) {
            revertBeginVersion();
        }
    }

    /**
     * 还原至扩展时的初始版本
     */
    private void revertBeginVersion() {
        // isCanRestore shows its own error notification, so a plain return is enough here.
        if (!isCanRestore()) {
            return;
        }
        String id = (String) getView().getFormShowParameter().getCustomParam("id");
        Map<String, String> res = MetaLogDao.getAppIdAndUnitId(id);
        if (StringUtils.isBlank(res)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前表单所属分组或应用不能为空。", "MetaDataLogRestorePlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }
        String bizAppId = res.get("bizAppId");
        String bizUnitId = res.get("bizUnitId");
        //获取信息，传递给回调函数
        getPageCache().put("bizAppId", bizAppId);
        getPageCache().put("bizUnitId", bizUnitId);
        getView().showConfirm(ResManager.loadKDString("将还原至扩展时的初始状态，不包含扩展后修改内容，完成模拟测试和发布后生效，确定还原至初始状态？", "MetaDataLogRestorePlugin_5", BOS_DESIGNER_PLUGIN, new Object[0])
                , MessageBoxOptions.YesNo
                , new ConfirmCallBackListener(REVERT_BEGIN_CONFIRM_CALLBACK));
    }

    /**
     * Checks permissions and the selection, caches the chosen entry's XML together with the app
     * and unit ids, checks the check-out state, and only then asks for confirmation; any failed
     * step stops before the confirm is shown.
     */
    private void restoreMeta() {
        if (!isCanRestore()) {
            return;
        }
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // An empty selection ends here with a tip, before any lookup is done.
        if (selectedRows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中一条记录。", "MetaDataLogRestorePlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }
        Long pkId = (Long) billList.getSelectedRows().get(0).getEntryPrimaryKeyValue();

        MetaLog metaLog = MetaLogDao.getDataById(pkId);
        String xml = metaLog.getXml();
        // The XML is cached before the app and unit lookup, so confirmCallBack can deploy exactly
        // the version chosen here.
        getPageCache().put(XML, xml);

        String id = (String) getView().getFormShowParameter().getCustomParam("id");
        Map<String, String> res = MetaLogDao.getAppIdAndUnitId(id);
        if (StringUtils.isBlank(res)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前表单所属分组或应用不能为空。", "MetaDataLogRestorePlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }
        String bizAppId = res.get("bizAppId");
        String bizUnitId = res.get("bizUnitId");

        getPageCache().put("bizAppId", bizAppId);
        getPageCache().put("bizUnitId", bizUnitId);

        // 校验签出状态
        boolean isCheckOut = checkOutState(id, bizAppId);
        if (!isCheckOut) {
            return;
        }

        this.getView().showConfirm(ResManager.loadKDString("确认要将当前版本元数据还原至数据库吗？", "MetaDataLogRestorePlugin_3", BOS_DESIGNER_PLUGIN, new Object[0])
                , MessageBoxOptions.YesNo
                , new ConfirmCallBackListener(RESTORE_CONFIRM_CALLBACK));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // A No answer, or an unknown callback id, matches neither branch, so nothing is deployed
        // and the view stays open.
        if (RESTORE_CONFIRM_CALLBACK.equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())) {
            String id = (String) getView().getFormShowParameter().getCustomParam("id");

            String bizAppId = getPageCache().get("bizAppId");
            String bizUnitId = getPageCache().get("bizUnitId");
            String xml = getPageCache().get(XML);
            Map<String, Object> result = new HashMap<>(2);
            result.put("action", RESTORE);
            try {
                if (isBizObjExt()) {
                    // Extensions are deployed through MetaLogDao from the XML alone; ordinary
                    // forms are deployed with their unit and app and then have their runtime
                    // metadata rebuilt from the new design.
                    MetaLogDao.deployBizExtMetadata(xml);
                } else {
                    MetadataDao.deployMetadata(xml, bizUnitId, bizAppId);
                    MetadataDao.rebuildRuntimeMetaById(id);
                }
                // The restore is itself recorded as a new log entry; writeLog catches its own
                // errors, so a failure to log cannot turn a successful deploy into an error
                // result.
                writeLog(id, MetadataDao.getNumberById(id));
                result.put("status", SUCCESS);
            } catch (Exception e) {
                // Any failure in deploy or rebuild is logged and sent to the parent as status
                // "error" with the exception message, instead of being thrown.
                log.error(e);
                result.put(STATUS, ERROR);
                result.put(MESSAGE, e.getMessage());
            }
            this.getView().returnDataToParent(result);
            this.getView().close();
        } else if (REVERT_BEGIN_CONFIRM_CALLBACK.equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())) {
            Map<String, Object> result = new HashMap<>(2);
            result.put("action", RESTORE);
            String id = (String) getView().getFormShowParameter().getCustomParam("id");
            try {
                //还原至轻扩展初始版本
                if (isBizObjExt()) {
                    // The design metadata as it was at extension time is rebuilt for this id and
                    // then deployed in its place.
                    List<AbstractDesignMeta> designDatas = DesignerDataUtil.rollbackExtBillMetadataToBegin(id);
                    MetaLogDao.deployBizExtMetadata(designDatas, id);
                }
                writeLog(id, MetadataDao.getNumberById(id));
                result.put("status", SUCCESS);
            } catch (Exception e) {
                log.error(e);
                result.put(STATUS, ERROR);
                result.put(MESSAGE, e.getMessage());
            }
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

    /**
     * Opens the diff form as a modal; lastXml is the chosen log entry and currentXml the current
     * metadata, passed as lastDym and baseDym with their matching version numbers turned into
     * strings.
     */
    private void showMerge(String lastXml, String currentXml, long oldCommitId, long newCommitId, String isNotShowTree) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BOS_DEVP_METAMERGE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("newCommitId", String.valueOf(newCommitId));
        parameter.setCustomParam("oldCommitId", String.valueOf(oldCommitId));
        parameter.setCustomParam(LAST_DYM, lastXml);
        parameter.setCustomParam(BASE_DYM, currentXml);
        //不显示树时，传入当前表单编码
        if (StringUtils.equals(TRUE, isNotShowTree)) {
            String id = (String) getView().getFormShowParameter().getCustomParam("id");
            String number = MetadataDao.getNumberById(id);
            parameter.setCustomParam("number", number);
        }
        parameter.setCustomParam("isNotShowTree", isNotShowTree);
        this.getView().showForm(parameter);
    }

    /**
     * Adds a log entry under a fresh global id; extensions are logged with the extension-save type
     * and ordinary forms with the form-design type, both as form metadata.
     */
    private void writeLog(String formId, String formNumber) {
        try {
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            if (isBizObjExt()) {
                logService.addMetaLog(formId, formNumber, MetaLogType.BizObjExtSave.getValue(), fid, MetaType.Form.getValue());
            } else {
                logService.addMetaLog(formId, formNumber, MetaLogType.FormDesign.getValue(), fid, MetaType.Form.getValue());
            }
        } catch (Exception e) {
            // Errors are only written to the log, so callers never see a logging failure.
            log.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    private boolean isPrintModel() {
        return TRUE.equals(getView().getFormShowParameter().getCustomParam("isPrintModel"));
    }

    private boolean isDesignerMetaLog() {
        return TRUE.equals(getView().getFormShowParameter().getCustomParam("designerMetaLog"));
    }

    private boolean isBizObjExt() {
        return TRUE.equals(getView().getFormShowParameter().getCustomParam("bizext"));
    }

    /**
     * Runs the checks in a fixed order and stops at the first that fails, showing its message;
     * each Boolean custom parameter read here must be supplied by the opener, because it is cast
     * and unboxed directly.
     */
    private boolean isCanRestore() {

        // 获取参数
        FormShowParameter parameter = this.getView().getFormShowParameter();
        boolean gray = (Boolean) parameter.getCustomParam("gray");
        if (gray) {
            // 不允许编辑
            String errorMsg = ResManager.loadKDString("灰度功能不允许编辑元数据。", "FormDesignerPlugin_32", BOS_DESIGNER_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }

        boolean prod = (Boolean) parameter.getCustomParam("prod");
        // An environment flagged prod blocks ordinary forms, while extensions are let through to
        // the next check.
        if (prod && !isBizObjExt()) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "FormDesignerPlugin_28", BOS_DESIGNER_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }

        // Extensions may be restored only where the environment helper reports production;
        // ordinary forms are not affected by this check.
        if (isBizObjExt() && !EnvTypeHelper.isProductEnvIgnoreKingDeeIsv()) {
            getView().showErrorNotification(ResManager.loadKDString("仅支持在生产环境使用轻扩展。", "FormDesignerPlugin_49", BOS_DESIGNER_PLUGIN, new Object[0]));
            return false;
        }

        //控制表单设计器不能打开 轻制品  业务对象扩展的不修改
        if (!isBizObjExt() && !EnvTypeHelper.isProductEnvIgnoreKingDeeIsv()) {
            String id = (String) getView().getFormShowParameter().getCustomParam("id");
            if (LightExtUtil.isLightExt(id)) {//轻制品只能开发环境开发，其他环境都是预览
                getView().showErrorNotification(LightExtUtil.getTipsInDev());
                return false;
            }
        }

        boolean deploy = (Boolean) parameter.getCustomParam("deploy");
        if (deploy) {
            String errorMsg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "FormDesignerPlugin_31", BOS_DESIGNER_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        // A "true" value means the current data center has no registered developer, so restore is
        // refused.
        boolean currentIsv = (Boolean) parameter.getCustomParam("currentIsvIsBank");
        if (currentIsv) {
            String errorMsg = ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。", "MetaDataLogRestorePlugin_4", BOS_DESIGNER_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        boolean isvIsSame = (Boolean) parameter.getCustomParam("isvIsSame");
        // The resource must belong to the current developer; otherwise the user is told to extend
        // it first.
        if (!isvIsSame) {
            String errorMsg = ResManager.loadKDString("资源不属于当前开发商，请进入开发平台应用，将资源扩展后再进行编辑。", "FormDesignerPlugin_27", BOS_DESIGNER_PLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        return true;
    }

    /**
     * 判断单据是否被签出
     */
    private boolean checkOutState(String formId, String bizAppId) {
        // The check-out test applies only when the view was opened with mode "dcs"; in every other
        // mode restore is allowed here.
        boolean dcsMode = "dcs".equals(this.getView().getFormShowParameter().getCustomParam("mode"));
        if (!dcsMode) {
            return true;
        }

        // In dcs mode, a missing form or app id blocks the restore, since the check-out lookup
        // needs both.
        if (StringUtils.isBlank(formId) || StringUtils.isBlank(bizAppId)) {
            return false;
        }

        Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(this);
        // getLoginInfoOrShow presumably handles the user prompt itself when there is no login, so
        // this only stops the flow.
        if (loginInfo == null) {
            return false;
        }

        // 校验当前用户是否签出当前对象
        DynamicObject bizAppObject = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp", "number,bizcloud");
        // A missing app record gives empty app and cloud numbers instead of failing, and the
        // lookup below then runs with those empty values.
        DynamicObject bizCloud = bizAppObject == null ? null : (DynamicObject) bizAppObject.get("bizcloud");
        String bizAppNumber = bizAppObject == null ? "" : (String) bizAppObject.get("number");
        String bizCloudNumber = bizCloud == null ? "" : bizCloud.getString("number");

        MetaInfoDTO metaInfoDTO = new MetaInfoDTO();
        metaInfoDTO.setId(formId);
        metaInfoDTO.setAppNumber(bizAppNumber);
        metaInfoDTO.setCloudNumber(bizCloudNumber);
        metaInfoDTO.setNumber(MetadataDao.getNumberById(formId));
        metaInfoDTO.setMetaType("meta");

        Map<String, Object> checkOutUserInfo = DCSApiHandleUtil.getCheckOutUserInfo(metaInfoDTO.getNumber(),
                metaInfoDTO.getAppNumber(), metaInfoDTO.getCloudNumber());

        // No check-out information is taken to mean that no one holds the object, so restore may
        // go ahead.
        if (checkOutUserInfo == null) {
            return true;
        } else {
            // 判断是否需要提示，或者已签出非当前用户，直接禁止保存
            String message = (String) (String) checkOutUserInfo.get("dcsErrorMessage");
            // A service error message blocks the restore and is shown to the user as it was
            // returned.
            if (StringUtils.isNotBlank(message)) {
                getView().showErrorNotification(message);
                return false;
            }

            // The holder is compared with the logged-in user by git email; a different holder
            // blocks the restore, and the message shows that holder's name and email.
            if (!StringUtils.equals((String) checkOutUserInfo.get("gitEmail"), (String) loginInfo.get("gitEmail"))) {
                // 对象已被XXX签出
                getView().showErrorNotification(String.format(
                        ResManager.loadKDString("对象已被开发者%1$s（%2$s）签出，禁止修改", "DCSFormDesignerPluginProxy_7", BOS_DESIGNER_PLUGIN, new Object[0]),
                        // 签出用户名, 签出用户email
                        checkOutUserInfo.get("dcsName"), checkOutUserInfo.get("gitEmail")));
                return false;
            }
        }

        return true;
    }
}
