/*
 * Validates and saves the form designer's metadata, and opens previews of the form being designed.
 * The save path runs a fixed chain of guards (environment, permission, lock, light extension,
 * print-template organisation, concurrent-edit and version checks, entry keys, sub-designer
 * commit, draft operations, ISV ownership, mobile table column mapping) and then hands the
 * designer content to a save function. Page cache entries tie the steps together: "id",
 * "modifyDate" and "mergeVersion" feed the version check, and saveData writes "modifyDate" back
 * after each save so the next save compares against it. "bizappid" is cached by getAppNumber and
 * reused on later calls.
 */
package kd.bos.designer;

import com.alibaba.fastjson.JSONObject;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.DesignerData;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.common.util.LightExtUtil;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.entity.property.PictureProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.AddElementListener;
import kd.bos.form.control.events.AfterAddControlListener;
import kd.bos.form.control.events.BeforeAddControlListener;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.dao.converter.MetadataConverter;
import kd.bos.metadata.dao.converter.PrintMetadataConverter;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.param.ParameterReader;
import kd.bos.service.IFormDesignService;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * Designer plugin that also registers as the listener for tab, shortcut and control/element add
 * events of the form designer.
 */
@SdkPublic
public class FormDesignerPlugin extends AbstractFormDesignerPlugin implements TabSelectListener, ShortCutKeyListener, AfterAddControlListener, AddElementListener, BeforeAddControlListener {
    private static final Log log = LogFactory.getLog(FormDesignerPlugin.class);

    /**
     * Static, so the instance created by getOrCreateDesignService is shared by every plugin
     * instance.
     */
    private static IFormDesignService formDesignService;

    /**
     * Chooses one of three preview routes by model type: print models go to printModelPreview,
     * query lists open as a modal list, and any other model opens as a modal form bound to its
     * application.
     */
    private void previewForm(String modelType, String id, String number) {
        if (modelType.equals("PrintModel")) {
            printModelPreview(id);
        }
        else if ("QueryListModel".equals(modelType)) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(number);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("formConfigShowLang", getPreviewLang());
            this.getView().showForm(parameter);
        }
        else {
            // For ordinary forms the form id is the number, and the app id comes from getAppNumber
            // so the preview runs under the owning application.
            Map<String, Object> para = new HashMap<>();
            para.put("formId", number);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("formConfigShowLang", getPreviewLang());
            showParameter.setAppId(getAppNumber(id));
            this.getView().showForm(showParameter);
        }
    }
    
    /**
     * Resolves the application number for the form, preferring the master application's number
     * whenever one exists.
     */
    private String getAppNumber(String id) {
        String appNumber = "";
        String bizAppId = getPageCache().get("bizappid");
        if (StringUtils.isNotBlank(bizAppId)) {
            AppInfo appInfo = MetadataDao.getMasterAppInfo(bizAppId);
            if (appInfo != null && StringUtils.isNotBlank(appInfo.getNumber())) {
                appNumber = appInfo.getNumber();
            } else {
                // Falls back to looking the number up directly by the cached app id when there is
                // no master app or its number is blank.
                appNumber = BizAppServiceHelp.getAppNumByAppId(getPageCache().get("bizappid"));
            }
        } else {
            // Without a cached app id the application is found from the form id.
            DynamicObject dynamicObject = BizAppServiceHelp.getBizAppByFormID(id);
            appNumber = dynamicObject.getString("number");
            //设置bizAppId缓存
            String appId = dynamicObject.getString("id");
            // Caching the id here lets later calls take the cached branch and skip the form
            // lookup.
            this.getPageCache().put("bizappid", appId);
            if (StringUtils.isNotBlank(appId)) {
                AppInfo appInfo = MetadataDao.getMasterAppInfo(appId);
                if (appInfo != null && StringUtils.isNotBlank(appInfo.getNumber())) {
                    appNumber = appInfo.getNumber();
                }
            }
        }
        return appNumber;
    }

    /**
     * Returns false when another user saved the metadata clearly after this page's last known
     * modification time; errMsgBuilder receives the message to show.
     */
    private boolean checkMetaModifier(Map<String, Object> lastestMetadata, String modifyTimeStamp, StringBuilder errMsgBuilder) {
        // With no cached timestamp or no stored metadata there is nothing to compare, so the save
        // may proceed.
        if (null == modifyTimeStamp || null == lastestMetadata) {
            return true;
        }
        Date lastestModifyDate = (Date) lastestMetadata.get("modifyDate");
        String modifyId = (String) lastestMetadata.get("modifierId");
        // Saves made by the current user never count as a conflict.
        if (!StringUtils.equals(RequestContext.get().getUserId(), modifyId)) {
            // modifyTimeStamp holds epoch milliseconds, the format saveData writes, and a 5000 ms
            // tolerance applies: with a cached 1000000, a stored date of 1004999 passes while
            // 1005000 is a conflict.
            if (lastestModifyDate != null && lastestModifyDate.getTime() >= Long.parseLong(modifyTimeStamp) + 5000) {
                // When the modifier is known, the message names that user and the save time;
                // otherwise a generic conflict message is used.
                if (StringUtils.isNotBlank(modifyId)) {
                    Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(modifyId));
                    if (userInfo != null) {
                        errMsgBuilder.append(ResManager.loadKDString("保存失败，", "FormDesignerPlugin_46", "bos-designer-plugin")).append(userInfo.get("name"))
                                .append(ResManager.loadKDString("在", "FormDesignerPlugin_13", "bos-designer-plugin")).append(DateFormat.getDateTimeInstance().format(lastestModifyDate))
                                .append(ResManager.loadKDString("保存了当前元数据，可能存在版本冲突，请刷新页面后修改。", "FormDesignerPlugin_47", "bos-designer-plugin"));
                    }
                } else {
                    errMsgBuilder.append(ResManager.loadKDString("该表单元数据已经被其他用户保存，可能存在版本冲突，请刷新页面后修改。", "FormDesignerPlugin_15", "bos-designer-plugin"));
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Guards against overwriting newer metadata; it shows its own error notification and returns
     * false on a conflict.
     */
    private boolean checkMetadataVersion() {
        String id = getPageCache().get("id");
        // A page without a cached id has nothing stored yet, so no check is needed.
        if (StringUtils.isBlank(id)) {
            return true;
        }
        String modifyDate = getPageCache().get("modifyDate");
        Map<String, Object> lastestMetadata = MetadataDao.loadDesignerMetadata(id);
        if (null == lastestMetadata) {
            return true;
        }
        StringBuilder errMsgBuilder = new StringBuilder();
        // The modifier and time check runs first; the merge version is compared only when that
        // passes.
        if (!checkMetaModifier(lastestMetadata, modifyDate, errMsgBuilder)) {
            this.getView().showErrorNotification(errMsgBuilder.toString());
            return false;
        }
        //校验mergeVersion是否发生改变
        String oldMergeVer = getPageCache().get("mergeVersion");
        // With no cached merge version the check is skipped.
        if (StringUtils.isBlank(oldMergeVer)) {
            return true;
        }
        String newMergeVer = (String) lastestMetadata.get("mergeVersion");
        // Any difference in merge version, including a missing stored value, is treated as a
        // conflict and logged with both versions.
        if (!oldMergeVer.equals(newMergeVer)) {
            log.info(String.format("该表单元数据或源页面已经被其他用户保存，可能存在版本冲突，请刷新页面后修改,设计器缓存版本：%s,新版本：%s", oldMergeVer, newMergeVer));
            this.getView().showErrorNotification(ResManager.loadKDString("该表单元数据已经被其他用户保存，可能存在版本冲突，请刷新页面后修改。", "FormDesignerPlugin_15", "bos-designer-plugin"));

            return false;
        }
        return true;
    }

    /**
     * Confirms the metadata belongs to the current ISV before it may be edited; business object
     * extensions skip the check.
     */
    protected boolean resourceCheck(Map<String, Object> content) {
        if (isBizObjExt()) {
            return true;
        }
        String currentIsv = ISVService.getISVInfo().getId();
        // A data centre without a registered ISV cannot save at all.
        if (StringUtils.isBlank(currentIsv)) {
            String errorMsg = ResManager.loadKDString("当前数据中心未注册开发商，请使用超级管理员账号登录并注册开发商。", "DesignerData_1", "bos-designer-plugin");
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        // The content is converted to metadata with the print or form converter, chosen by
        // ModelType, only to read its ISV.
        AbstractMetadata meta = ("PrintModel".equals(modelType) ? (MetadataConverter) new PrintMetadataConverter()
                : (MetadataConverter) new FormMetadataConverter()).convertTo(content);
        String metadataIsv = meta.getIsv();
        // When the current ISV matches this literal (ignoring case) and the metadata names none,
        // the metadata counts as owned by the current ISV.
        if ("kingdee".equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)) {
            // 元数据未设置开发商时，视为当前开发商
            metadataIsv = currentIsv;
        }
        // Only an explicit false skips the ownership check; a missing flag is treated like true.
        Boolean isDeveloper = (Boolean) content.get("isDeveloper");
        if (null != isDeveloper && !isDeveloper) {
            return true;
        }
        if (StringUtils.equals(currentIsv, metadataIsv)) {
            return true;
        }
        String errorMsg = ResManager.loadKDString("资源不属于当前开发商，请进入开发平台应用，将资源扩展后再进行编辑。", "FormDesignerPlugin_27", "bos-designer-plugin");
        this.getView().showErrorNotification(errorMsg);
        return false;
    }

    /**
     * Returns true when any top-level form item uses the operation key "draft"; saveData rejects
     * such content.
     */
    private boolean existDraftOp(Map<String, Object> content) {
        List<Object> formItems = (List<Object>) ((Map<String, Object>) content.get("formmeta")).get("Items");
        for (Object object : formItems) {
            Map<String, Object> map = (Map<String, Object>) object;
            Object operationKey = map.get("OperationKey");
            if ("draft".equals(operationKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Default save path: persists through DesignerData.save with the new content and the cached
     * old content.
     */
    private boolean saveData() {
        return saveData(((content, oldContent) -> {
            DesignerData designerData = new DesignerData();
            return designerData.save(content, oldContent);
        }));
    }

    /**
     * Runs every guard in order and returns false at the first failure, usually after showing a
     * notification; saveFunc runs only when all pass and returns the result map used afterwards.
     */
    private boolean saveData(BiFunction<Map<String, Object>, Map<String, Object>, Map<String, Object>> saveFunc) {
        if (AppGroupUtils.isGrayGroup()) {
            String errorMsg = ResManager.loadKDString("灰度功能不允许编辑元数据。", "FormDesignerPlugin_32", "bos-designer-plugin");
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        // Production environments block editing except for print models.
        if ((isProductEnv() && !isPrintModel())) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "FormDesignerPlugin_28", "bos-designer-plugin");
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        if (EnvTypeHelper.isCurrentTenantDeploying()) {
            String errorMsg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "FormDesignerPlugin_31", "bos-designer-plugin");
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        // Print models skip this page permission check.
        if (!isPrintModel() && !AppUtils.checkPagePermission("bos_devportal_bizpagelist", "4715a0df000000ac")) {
            this.getView().showErrorNotification(ResManager.getKDString("FormDesignerPlugin_55", "bos-designer-plugin"));
            return false;
        }
        // Permission data from devPermission is passed on to verifyPermissionAndLock, which must
        // succeed before anything else is read from the designer.
        JSONObject arg = devPermission();
        boolean verifyPermissionAndLock = verifyPermissionAndLock(arg);
        if (!verifyPermissionAndLock) {
            return false;
        }
        String id= getPageCache().get("id");
        // Light extensions cannot be saved this way outside environments that
        // isEnvProductEnvIgnoreKingDeeIsv reports as production.
        if (StringUtils.isNotBlank(id)&&!EnvTypeHelper.isProductEnvIgnoreKingDeeIsv()&&LightExtUtil.isLightExt(id)) {
            getView().showErrorNotification(LightExtUtil.getTipsInDev());
            return false;
        }
        // Print templates are checked through the design service using the template id from the
        // show parameter.
        if (isPrintModel()) {
            FormShowParameter showParameter = (FormShowParameter)getView().getFormShowParameter();
            String tplId = (String)showParameter.getCustomParam("id");
            if(!getOrCreateDesignService().isCanEditTpl(tplId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，套打模板的创建组织和当前组织不一致。", "FormDesignerPlugin_33", "bos-designer-plugin"));
                return false;
            }
        }

        FormDesigner designer = (FormDesigner) this.getView().getControl("formdesigner");
        Map<String, Object> content = designer.getContent();

        // Print models skip the concurrent-edit check; other models must pass
        // checkMetadataVersion.
        if ((null == content
                || (!"PrintModel".equalsIgnoreCase(content.get("modelType").toString()) && !checkMetadataVersion()))) {
            return false;
        } else {
            // Locale items cached on the page are added to the content before validation and
            // saving.
            content.put("localeItems", SerializationUtils.fromJsonString(getPageCache().get("localeItems"), Map.class));
            String talentCode = RequestContext.get().getTenantCode();
            // The system property named by tenant code plus "_validateEntryPrimary" defaults to
            // "true", so entry key validation runs unless it is set to another value.
            if ("true".equals(System.getProperty(talentCode + "_validateEntryPrimary", "true"))) {
                if (!validateEntryPrimaryKey(content)) {
                    return false;
                }
            }

            // When a sub-designer is active, its data is committed into the content first; a
            // failed commit or an empty content afterwards stops the save.
            if (StringUtils.isNotBlank(getPageCache().get("designer_key"))
                    && !"formdesigner".equals(getPageCache().get("designer_key"))) {
                boolean isCommit = commitSubDesignerData(content);
                if (!isCommit || content.isEmpty()) {
                    return false;
                }
            }

            // List fields are synced before the draft, ownership and mobile checks, so those
            // checks see the synced content.
            syncListField(content);
            boolean flag = existDraftOp(content);
            if (flag) {
               this.getView().showErrorNotification(ResManager.loadKDString("现在draft全部修改为save,请修改后保存", "FormDesignerPlugin_19", "bos-designer-plugin"));
                return false;
            } else {
                if(!resourceCheck(content)) {
                    return false;
                }
                // Text columns and picture columns of the mobile table are validated in two
                // separate passes.
                if(!mobTableFieldValidate(content, "text")){
                    return false;
                }
                if(!mobTableFieldValidate(content, "picture")){
                    return false;
                }
                // Print models get beforeSave and afterSave calls from the design service around
                // the actual save.
                if (isPrintModel()) {
                    getOrCreateDesignService().beforeSave(content);
                }
                String oldContent = getPageCache().get("oldmetadata");
                Map<String, Object> result = new HashMap<>(16);
                try {
                    // The old metadata cached on the page is deserialized and passed as the second
                    // argument for comparison.
                    result = saveFunc.apply(content, SerializationUtils.fromJsonString(oldContent, Map.class));
                } catch (Throwable e) {
                    // If the public parameter asks for stack traces, the original error
                    // propagates; otherwise it is logged and replaced by a generic business
                    // exception.
                    if(isShowStackTrace()){
                        throw e;
                    }
                    log.error("设计器保存失败.", e);
                    throw new KDBizException(ResManager.loadKDString("保存失败。", "FormDesignerPlugin_43", "bos-designer-plugin"));
                }
                if (isPrintModel()) {
                    getOrCreateDesignService().afterSave(content);
                }
                //modifyDate用于校验表单是否被修改过，取不到时使用当前时间
                Date date = (Date)result.get("modifyDate");
                // Stores epoch milliseconds, for example "1004999", which checkMetaModifier parses
                // on the next save.
                getPageCache().put("modifyDate", String.valueOf(null == date ? System.currentTimeMillis(): date.getTime()));
                // The final result comes from analyseSaveResult, not from the save call itself.
                return analyseSaveResult(content, result);
            }
        }
    }

    /**
     * 是否将保存异常原样抛出（显示详细的异常堆栈）
     */
    private static boolean isShowStackTrace(){
        try{
            Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
            // An empty parameter map or a missing key means false; any failure while reading,
            // including a null map, is logged and also gives false.
            if(cache.size() <= 0){
                return false;
            }
            Object isShowStackTrace = cache.get("showstacktrace");
            if(isShowStackTrace == null){
                return false;
            }
            return (Boolean) isShowStackTrace;
        }catch (Throwable ex){
            log.error("获取公共参数失败.", ex);
            return false;
        }
    }

    /**
     * Rejects mobile table columns whose mapped field shows a property of the wrong kind: a text
     * column may not show a picture property and a picture column must show one.
     */
    private boolean mobTableFieldValidate(Map<String, Object> content, String fieldType) {
        if((content == null) || (StringUtils.isBlank(fieldType))){
            return true;
        }
        String TEXT = "text";
        String PICTURE = "picture";
        String mapFieldKey = "";
        String mobTableColKey = "";
        String mobTableColName = "";
        String _Type_ = "TextMobTableColumnAp";
        // The recommended column type is the opposite of the one checked: text columns suggest the
        // picture column and picture columns suggest the text column; any fieldType other than
        // "picture" uses the text column type.
        String recommendType = ResManager.loadKDString("图片", "FormDesignerPlugin_44",
                "bos-designer-plugin");
        if(fieldType.equalsIgnoreCase(PICTURE)){
            _Type_ = "PictureMobTableColumnAp";
            recommendType = ResManager.loadKDString("文本", "FormDesignerPlugin_45", "bos-designer-plugin");
        }
        // Only the first form item's MobMeta items are examined; missing levels make the method
        // return true.
        if((content.get("formmeta") != null) && (((Map<String, Object>)content.get("formmeta")).get("Items") != null)){
            Object items = ((Map<String, Object>)content.get("formmeta")).get("Items");
            if((((List<Object>) items).get(0) != null)
                    && (((Map<String, Object>) ((List<Object>) items).get(0)).get("MobMeta") != null)
                    && (((Map<String, Object>)((Map<String, Object>) ((List<Object>) items).get(0)).get("MobMeta")).get("Items") != null)){
                Iterator mobMetaIte = ((List<Object>) ((Map<String, Object>)((Map<String, Object>) ((List<Object>) items).get(0)).get("MobMeta")).get("Items")).iterator();
                while(mobMetaIte.hasNext()){
                    Map<String, Object> map = (Map<String, Object>)mobMetaIte.next();
                    // The column's mapped field key, key and name are captured; the item is
                    // skipped while any of the three is blank.
                    if(_Type_.equals(map.get("_Type_"))) {
                        mapFieldKey = (String) map.get("MobTableField");
                        mobTableColKey = (String) map.get("Key");
                        mobTableColName = (String) map.get("Name");
                    }
                    if(!StringUtils.isNotBlank(mapFieldKey) || !StringUtils.isNotBlank(mobTableColKey) || !StringUtils.isNotBlank(mobTableColName)){
                        continue;
                    }
                    String baseFieldId = "";
                    String displayProp = "";
                    String baseFieldPropKey = "";
                    String baseFieldPropName = "";
                    // The mapped field is found in the entity items by Key, giving its referenced
                    // base field id and display property.
                    if((content.get("entitymeta") != null) && (((Map<String, Object>)content.get("entitymeta")).get("Items") != null)){
                        ArrayList<Map<String, Object>> entityItems = (ArrayList<Map<String, Object>>)((Map<String, Object>) content.get("entitymeta")).get("Items");
                        for(Map<String, Object> item : entityItems){
                            if(! mapFieldKey.equals(item.get("Key"))){
                                continue;
                            }
                            baseFieldId = (String)item.get("RefBaseFieldId");
                            displayProp = (String)item.get("RefDisplayProp");
                            baseFieldPropKey = (String)item.get("Key");
                            baseFieldPropName = (String)item.get("Name");
                            break;
                        }
                        // A second pass finds the base field by Id, ignoring case, to get the base
                        // entity that owns the display property.
                        if(StringUtils.isNotBlank(baseFieldId)){
                            String baseEntityId = "";
                            for(Map<String, Object> item : entityItems){
                                if(baseFieldId.equalsIgnoreCase((String)item.get("Id"))){
                                    baseEntityId = (String) item.get("BaseEntityId");
                                    break;
                                }
                            }
                            if(StringUtils.isNotBlank(baseEntityId) && StringUtils.isNotBlank(displayProp)){
                                // The display property is looked up on the base entity's cached
                                // type; for example, a text column mapped to a field whose display
                                // property is a PictureProp fails with a message naming both sides
                                // and the recommended column type.
                                MainEntityType entityType = EntityMetadataCache.getDataEntityTypeById(baseEntityId);
                                DynamicProperty property = entityType.getProperty(displayProp);
                                if((fieldType.equalsIgnoreCase(TEXT) && (property instanceof  PictureProp)) ||
                                        (fieldType.equalsIgnoreCase(PICTURE) && (! (property instanceof PictureProp)))){
                                    String errorMsg = String.format(ResManager.loadKDString("移动表单的%1$s(%2$s)不可映射表单的%3$s(%4$s)，请使用表格%5$s进行映射。", "FormDesignerPlugin_36",
                                            "bos-designer-plugin"), mobTableColName, mobTableColKey, baseFieldPropName, baseFieldPropKey, recommendType);
                                    this.getView().showErrorNotification(errorMsg);
                                    return false;
                                }
                            }
                        }
                    }

                }
            }
        }
        return true;
    }

    /**
     * Created on first call by class name through TypesContainer, then reused for print model
     * checks and save hooks.
     */
    protected IFormDesignService getOrCreateDesignService(){
        if(formDesignService == null) {
            formDesignService = (IFormDesignService)TypesContainer.createInstance("kd.bos.designer.PrintDesignerService");
        }
        return formDesignService;
    }
}
