/*
 * List plugin that exports and imports business extension scenarios or plugins as files, and logs
 * bulk enable and disable. Export collects the selected primary keys and builds a CustomMetaDeploy
 * chosen by the list's bill form id. It writes the file, records the temp file id in a distributed
 * cache for 7200 seconds, then opens its URL. Import opens the botp_importfile modal with callback
 * id btnimport. closedCallBack then passes the returned semicolon-separated URLs to doImport.
 * After a successful import, the list refreshes, the scenario entity cache is cleared and a
 * data-lake upload is triggered. All handling in afterDoOperation runs only after a successful
 * operation.
 */
package kd.bos.designer.bizextplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.deploy.CustomMetaDeploy;

/**
 * @Description 业务扩展插件bos_bizextplugin对应清单文件导入导出处理
 */
public class BizExtPluginListFilePlugin extends AbstractListPlugin {

    private static final String BILL_FORMID_CASE = "bos_bizextcase";
    private static final String BILL_FORMID_PLUGIN = "bos_bizextplugin";
    private static final String BTNIMPORT = "btnimport";
    private static final String OP_EXPORT_XML = "exportxml";
    private static final String OP_IMPORT_XML = "importxml";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * Primary keys are turned into strings with String.valueOf. A null or empty selection yields a
     * zero-length array, which doExport checks before any file work.
     */
    private String[] getSelectedIds() {
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            return new String[0];
        }
        String[] ids = new String[rows.size()];
        for (int index = 0; index < rows.size(); index++) {
            String id = String.valueOf(rows.get(index).getPrimaryKeyValue());
            ids[index] = id;
        }
        return ids;
    }

    /**
     * Scenario lists get a design type plus a language type and the "extc" tag. Plugin lists get
     * no language type and the "extp" tag. Any other bill form id leaves the result null.
     */
    protected CustomMetaDeploy createFileUtil() {
        CustomMetaDeploy fileUtil = null;
        String billFormId = ((IListView) getView()).getBillFormId();
        if (StringUtils.equals(BILL_FORMID_CASE, billFormId)) {
            IDataEntityType designMetaType = OrmUtils.getDataEntityType(BizExtCaseDesignMeta.class);
            IDataEntityType designMetaTypeLang = OrmUtils.getDataEntityType(BizExtCaseDesignMeta_Lang.class);
            fileUtil = new CustomMetaDeploy(designMetaType, designMetaTypeLang, "extc");
        } else if (StringUtils.equals(BILL_FORMID_PLUGIN, billFormId)) {
            IDataEntityType designMetaType = OrmUtils.getDataEntityType(BizExtPluginDesignMeta.class);
            IDataEntityType designMetaTypeLang = null;
            fileUtil = new CustomMetaDeploy(designMetaType, designMetaTypeLang, "extp");
        }
        return fileUtil;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Returns at once when the result is missing or not successful, so export, import and
        // logging happen only after a successful operation.
        if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        String opKey = e.getOperateKey();
        if (StringUtils.equals(opKey, OP_EXPORT_XML)) {
            doExport();
        } else if (StringUtils.equals(opKey, OP_IMPORT_XML)) {
            showImportForm();
        } else if (StringUtils.equals(opKey, "disable")) {
            Map<Object, String> billNos = e.getOperationResult().getBillNos();
            // The bill numbers of all processed rows become one string. For example, A1 and A2
            // give "[A1, A2]", which fills the %s of a single log entry for the whole batch.
            String descAll = billNos.values().toString();
            MultiLangEnumBridge opName = new MultiLangEnumBridge("禁用", "BizExtPluginEdit_2", "bos-designer-plugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("%s，禁用成功", "BizExtPluginEdit_3", "bos-designer-plugin");
            AppUtils.addOpLog("bos_bizextplugin", "disable", "bos_bizextplugin", "1", opName, opDesc, new String[]{descAll});

        } else if (StringUtils.equals(opKey, "enable")) {
            Map<Object, String> billNos = e.getOperationResult().getBillNos();
            String descAll = billNos.values().toString();
            MultiLangEnumBridge opName = new MultiLangEnumBridge("启用", "BizExtPluginEdit_0", "bos-designer-plugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("%s，启用成功", "BizExtPluginEdit_1", "bos-designer-plugin");
            AppUtils.addOpLog("bos_bizextplugin", "enable", "bos_bizextplugin", "1", opName, opDesc, new String[]{descAll});
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id is compared ignoring case, and the modal's return data is taken as the
        // string of uploaded file URLs.
        if (e.getActionId().equalsIgnoreCase(BTNIMPORT)) {
            doImport((String) e.getReturnData());
        }
    }

    private void doExport() {
        String[] ids = getSelectedIds();
        if (ids.length == 0) {
            getView().showTipNotification(buildExportSelectDataTips());
            return;
        }
        CustomMetaDeploy fileUtil = createFileUtil();
        // exportUrlFile fills this map. An "error" key marks failure, and "err_msgs", when
        // present, holds the messages shown.
        Map<String, Object> exportResult = new HashMap<String, Object>(4);
        String fileUrl = fileUtil.exportUrlFile(ids, exportResult);
        // The temp file is registered before errors are checked. When an error occurs but a URL
        // still comes back, both the error tip and the success notice are shown.
        setTempFilePermItem(fileUrl);
        if (exportResult.get("error") != null) {
            List<String> errMsgs = (List<String>) exportResult.get("err_msgs");
            if (errMsgs != null) {
                getView().showTipNotification(StringUtils.join(errMsgs.toArray(), "\r\n"));
            } else {
                getView().showTipNotification(
                        ResManager.loadKDString("导出失败。", "BizExtPluginListFilePlugin_3", BOS_DESIGNER_PLUGIN));
            }
        }
        if (StringUtils.isNotBlank(fileUrl)) {
            getView().openUrl(fileUrl);
            // The success notice stays for 5000 milliseconds.
            getView().showSuccessNotification(
                    ResManager.loadKDString("导出成功。", "BizExtPluginListFilePlugin_4", BOS_DESIGNER_PLUGIN), 5000);
        }
    }

    /**
     * Reads the id query parameter of the file URL and caches JSON holding entityNum
     * bos_bizextcase and appId bos. The cache key is "TempFileCheckId:" plus that id, and the
     * entry lasts 7200 seconds, which is two hours.
     */
    private void setTempFilePermItem(String url) {
        String tempFileId = UrlUtil.getParam(url, "id");
        Map<String, Object> refEntitiyMap = new HashMap<>(2);
        refEntitiyMap.put("entityNum", BILL_FORMID_CASE);
        refEntitiyMap.put("appId", "bos");
        DistributeSessionlessCache distributeCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
        distributeCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 7200);
    }

    private void showImportForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_importfile");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(
                ResManager.loadKDString("导入文件", "BizExtPluginListFilePlugin_7", BOS_DESIGNER_PLUGIN));
        // The callback carries BTNIMPORT as its action id, which is how closedCallBack knows this
        // modal closed.
        CloseCallBack closeCallBack = new CloseCallBack(this, BTNIMPORT);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);

    }

    private void doImport(String importFile) {
        if (StringUtils.isBlank(importFile)) {
            return;
        }
        // For example, "u1;u2" becomes two URLs that are imported one after another.
        String[] fieldUrls = StringUtils.split(importFile, ";");

        CustomMetaDeploy fileUtil = createFileUtil();
        // One result map is shared by all files, so success or failure is judged once, after the
        // last file.
        Map<String, Object> importResult = new HashMap<>(4);
        for (String fileUrl : fieldUrls) {
            fileUtil.importUrlFile(fileUrl, importResult);
        }
        if (importResult.get("error") != null) {
            List<String> errMsgs = (List<String>) importResult.get("err_msgs");
            if (errMsgs != null) {
                getView().showErrorNotification(StringUtils.join(errMsgs.toArray(), "\r\n"));
            } else {
                getView().showErrorNotification(ResManager.loadKDString("导入失败。", "BizExtPluginListFilePlugin_5", BOS_DESIGNER_PLUGIN));
            }
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "BizExtPluginListFilePlugin_6", BOS_DESIGNER_PLUGIN));
            ((IListView) this.getView()).refresh();

            // The scenario entity cache is cleared even when plugins were imported. Later reads
            // then load the imported data rather than cached copies.
            MainEntityType bizCaseType = EntityMetadataCache.getDataEntityType(BILL_FORMID_CASE);
            BusinessDataWriter.clearDataEntityCache(bizCaseType);
            // 在界面主动触发BizCase数据上传
            UploadBizCaseToDataLake uploader = new UploadBizCaseToDataLake(getView().getFormShowParameter().getRootPageId());
            // The uploader is given the root page id of this view, and upload is called with null.
            uploader.upload(null);
        }
    }

    /**
     * A plugin list gets the plugin prompt; every other form id falls through to the scenario
     * prompt.
     */
    private String buildExportSelectDataTips() {
        String billFormId = ((IListView) getView()).getBillFormId();
        if (StringUtils.equals(BILL_FORMID_PLUGIN, billFormId)) {
            return ResManager.loadKDString("请选择需要导出的业务扩展插件。", "BizExtPluginListFilePlugin_2", BOS_DESIGNER_PLUGIN);
        }
        return ResManager.loadKDString("请选择需要导出的业务扩展场景。", "BizExtPluginListFilePlugin_1", BOS_DESIGNER_PLUGIN);
    }
}
