/*
 * Runs the form designer page: it handles client callbacks and confirmation answers, loads stored
 * design metadata into the "formdesigner" control, exports metadata to a subsystem library
 * address, and sends previews to the right viewer. Loading reads an optional parent, overlays the
 * stored XML, applies each locale row, converts the result from design form, binds any entity
 * metadata and then opens the designer. The methods share state through the page cache. Previews
 * and export read "id", "modelType" and "designer"; loading writes "localeItems"; the git callback
 * writes "gitSessionId"; the confirmation handler reads "extNum".
 */
package kd.bos.designer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.LocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.dao.LibAddress;
import kd.bos.designer.dao.MetadataUtil;
import kd.bos.designer.dao.OperationInfo;
import kd.bos.entity.AppInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.AddElementListener;
import kd.bos.form.control.events.AfterAddControlListener;
import kd.bos.form.control.events.BeforeAddControlListener;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.DesignerMetas;
import kd.bos.metadata.LocaleKeyCollection;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataDcXmlBinder;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.lang.MetaLangItemProcessor;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.IFormController;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.url.UrlService;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class FormDesignerPlugin extends AbstractFormDesignerPlugin
        implements TabSelectListener, ShortCutKeyListener, AfterAddControlListener, AddElementListener, BeforeAddControlListener {

    /**
     * Used only by showGPTPage, to record a failure to open the chat panel without passing the
     * exception on.
     */
    private static final Log log = LogFactory.getLog(FormDesignerPlugin.class);


    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // The parameter map is read before the name is checked, so it is fetched for every
        // callback, even those this method ignores.
        Map<String,Object> param=e.getParam();
        if("gitmsg".equals(e.getName())){
            // When the callback has no parameters, an empty string is cached, so a later read sees
            // a cleared session id and not a stale one.
            if(StringUtils.isNotBlank(param)){
                String gitSessionId=(String)param.get("actonResult");
                this.getPageCache().put("gitSessionId",gitSessionId);
            }
            else{
                this.getPageCache().put("gitSessionId","");
            }
        }
        // This is a separate if and not an else-if, but the two names differ, so a callback
        // triggers at most one branch.
        if(Objects.equals("gptInfo",e.getName())){
            showGPTPage();
        }
    }

    private void showGPTPage() {
        try {
            // Opens the chat form inside the "gpt_gai_panel" container and not as a new window,
            // and tags it with the designer environment through the "slideEnv" parameter.
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_chat_ai_customcontrol");
            fsp.getOpenStyle().setTargetKey("gpt_gai_panel");
            fsp.setCustomParam("slideEnv", "BOS_DESIGNER");
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            getView().showForm(fsp);
        } catch (Exception e) {
            log.warn(" showGPTPage error" + e.getMessage(), e);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // "createextendappandpage" shows the error whatever button was pressed.
        // "openeextendappandpage" opens only on Yes. Any other callback id answered No falls
        // through to disable the header.
        if("createextendappandpage".equals(messageBoxClosedEvent.getCallBackId())){
            String errorMsg=ResManager.loadKDString("资源不属于当前开发商，请进入开发平台应用，将资源扩展后再进行编辑。","FormDesignerPlugin_27","bos-designer-plugin",new Object[0]);
            this.getView().showErrorNotification(errorMsg);
        }
        else if("openeextendappandpage".equals(messageBoxClosedEvent.getCallBackId())){
            if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
                FormController srv = (FormController) this.getView().getService(IFormController.class);
               // The extension form number must have been cached under "extNum" before the confirm
               // was shown; it is passed to showDesigner as it stands.
               String extFormId=this.getPageCache().get("extNum");
               srv.showDesigner(extFormId);
            }
        }

        else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
            this.getView().setEnable(Boolean.FALSE,"designerheader");
        }

    }



    /**
     * Builds the designer payload from the stored design rows and pushes it to the "formdesigner"
     * control. The parent is read first, so the stored XML acts as a delta over it and its result
     * can replace the metadata reference.
     */
    private void updateXmlToDesigner(DesignerMetas designerMetas) {
        DesignFormMeta designFormMeta = designerMetas.getDesignFormMeta();
        MetadataReader reader = new MetadataReader(false);
        reader.setModelType(designFormMeta.getModelType());
        AbstractMetadata metadata = null;

        if (!StringUtils.isBlank(designFormMeta.getParentId())) {
            boolean runtime = true;
            // The parent is read as design-time data only when it is the master itself; any other
            // parent is read with runtime set to true.
            if (designFormMeta.getParentId().equals(designFormMeta.getMasterId())) {
                runtime = false;
            }
            metadata = reader.readMeta(designFormMeta.getParentId(), OrmUtils.getDataEntityType(DesignFormMeta.class), runtime, true);
            //标识出哪些节点继承过来
            if (metadata instanceof FormMetadata) {
                // Parent elements are flagged before the child XML is merged in. Elements that
                // only the child XML adds are therefore left unflagged, which is how inherited
                // nodes are told apart.
                setInherit(((FormMetadata) metadata).getItems());
            }
        }
        // The shared serializer is set to the zh_CN base locale with full, not locale-only,
        // values. The locale loop below later switches the binder to each row's locale.
        DcxmlSerializer xmlSerializer = reader.getDcxmlSerializer(null);
        xmlSerializer.getBinder().setLCId("zh_CN");
        xmlSerializer.setOnlyLocaleVale(false);
        xmlSerializer.setResetLoacaleValueBy2052(true);
        // With no parent, metadata is still null here and deserialization creates a new object;
        // otherwise the XML is applied onto the parent's object.
        metadata = (AbstractMetadata) xmlSerializer.deserializeFromString(designFormMeta.getDataXml(), metadata);

        // 设计多语信息
        List<DesignFormMetaL> designMetaLs = designerMetas.getDesignFormMetaL();
        // The locale collection is fetched once and filled in place by every locale row. A row
        // deserialized as XML may still return a new metadata reference, which is kept.
        LocaleKeyCollection localeCollection = metadata.getLocaleResItems();
        for (DesignMetaL designMetaL : designMetaLs) {
            metadata = deserializeLocaleXml(metadata, xmlSerializer, localeCollection, designMetaL);
        }

        metadata.convertFromDesignMeta(designFormMeta);

        if (metadata instanceof FormMetadata) {
            bindEntityMetadata(designerMetas, reader, (FormMetadata) metadata, xmlSerializer);
        }

        // localeItems is removed from the payload and cached as JSON, so the designer control
        // receives the layout without the locale table.
        Map<String, Object> tMap = metadata.buildDesignMeta("zh_CN");
        getPageCache().put("localeItems", SerializationUtils.toJsonString(tMap.remove("localeItems")));
        FormDesigner designer = getView().getControl("formdesigner");
        // A fresh timestamp makes each open of the same metadata carry a distinct version value.
        tMap.put("openMetaVersion", System.currentTimeMillis());//打开时加时间戳
        designer.open(metadata.getModelType(), tMap);

        // lockFields runs with the id from the built map, after open and before the content is
        // set.
        lockFields((String)tMap.get("id"));
        designer.setContent(tMap);
        switchToMainDesigner();
    }

    /**
     * Indexes the form first, so the form is indexed even when there is no entity row and the
     * method returns early. The entity is then built in the same steps as the form and attached to
     * it. The serializer passed in is changed and left in locale-only mode.
     */
    public void bindEntityMetadata(DesignerMetas designerMetas, MetadataReader reader, FormMetadata formMetadata, DcxmlSerializer xmlSerializer) {
        formMetadata.createIndex(true);
        DesignEntityMeta designEntityMeta = designerMetas.getDesignEntityMeta();
        if (designEntityMeta == null) {
            return;
        }
        AbstractMetadata metadata = null;
        if (StringUtils.isNotBlank(designEntityMeta.getParentId())) {
            boolean runtime = true;
            if (designEntityMeta.getParentId().equals(designEntityMeta.getMasterId())) {
                runtime = false;
            }
            // The entity parent is cast to EntityMetadata before its items are flagged as
            // inherited.
            metadata = reader.readMeta(designEntityMeta.getParentId(), OrmUtils.getDataEntityType(DesignEntityMeta.class), runtime, true);
            setInherit(((EntityMetadata) metadata).getItems());
        }
        // Resets the locale to zh_CN, because the caller's locale loop left the binder on the last
        // locale it processed.
        xmlSerializer.getBinder().setLCId("zh_CN");
        xmlSerializer.setOnlyLocaleVale(false);
        metadata = (AbstractMetadata) xmlSerializer.deserializeFromString(designEntityMeta.getDataXml(), metadata);

        // 设计多语信息
        List<DesignEntityMetaL> designMetaLs = designerMetas.getDesignEntityMetaL();
        // Entity locale rows are read with locale values only, so they add translations without
        // rebuilding the entity structure.
        xmlSerializer.setOnlyLocaleVale(true);
        LocaleKeyCollection localeCollection = metadata.getLocaleResItems();
        for (DesignMetaL designMetaL : designMetaLs) {
            metadata = deserializeLocaleXml(metadata, xmlSerializer, localeCollection, designMetaL);
        }
        // The entity path, unlike the form path, runs the language item processor after all locale
        // rows have been applied.
        updateMetaLocaleItems(metadata, xmlSerializer.getBinder());
        metadata.convertFromDesignMeta(designEntityMeta);
        ((EntityMetadata) metadata).createIndex(true);

        formMetadata.bindEntityMetadata((EntityMetadata) metadata);
    }

    private void updateMetaLocaleItems(AbstractMetadata metadata, DcBinder binder) {
        String masterId = null;
        // With devType "2" the resources are keyed by the master id; otherwise they are keyed by
        // the metadata's own id.
        if ("2".equals(metadata.getDevType())) {
            masterId = metadata.getMasterId();
        } else {
            masterId = metadata.getId();
        }
        MetaLangItemProcessor langItemProcessor = new MetaLangItemProcessor(binder, metadata.getResBundleName(), masterId);
        langItemProcessor.updateMetaLocaleItems(metadata, metadata.getLocaleResItems());
    }

    /**
     * Handles two formats of locale row. XML is used when isXML accepts the data or when the
     * system property is true. In that case the data is deserialized onto the metadata and the
     * binder's locale items are copied into the collection under prefixed ids. Otherwise the data
     * is read as a JSON map of full resource ids to text.
     */
    private AbstractMetadata deserializeLocaleXml(AbstractMetadata metadata, DcxmlSerializer xmlSerializer, LocaleKeyCollection localeCollection, DesignMetaL designMetaL) {
        String localeXml = designMetaL.getDataXml();
        String localeId = designMetaL.getLocaleId();
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case.
        boolean staticResourceDisable = Boolean.getBoolean("kd.meta_multi_lang.static_resourcing.disable");
        if (isXML(localeXml) || staticResourceDisable) {
            DcBinder binder = xmlSerializer.getBinder();
            // The binder keeps this locale after return. Callers that need a specific locale must
            // set it again.
            xmlSerializer.getBinder().setLCId(localeId);
            metadata = (AbstractMetadata) xmlSerializer.deserializeFromString(localeXml, metadata);
            String masterId = metadata.getMasterId();
            AppInfo appInfo = MetadataDao.getMasterAppInfo(metadata.getBizappId());
            String resPrefix = getResPrefix(appInfo.getNumber(), masterId);
            if (binder instanceof MetadataDcXmlBinder) {
                Map<String, LocaleValue<?>> localeItems = ((MetadataDcXmlBinder) binder).getLocaleItems();
                for (Map.Entry<String, LocaleValue<?>> entry : localeItems.entrySet()) {
                    // Each binder item supplies its text for this locale only, and its key gets
                    // the application and master prefix through getResId.
                    fillXmlLocaleValue(localeCollection, resPrefix, entry.getKey(), localeId, (String) entry.getValue().get(localeId));
                }
            }
        } else {
            if (StringUtils.isNotBlank(localeXml)) {
                // JSON keys are used as resource ids with no prefix or character mapping. A blank
                // row is skipped and leaves the collection unchanged.
                Map<String, String> resMap = SerializationUtils.fromJsonString(localeXml, Map.class);
                for (Map.Entry<String, String> entry : resMap.entrySet()) {
                    fillLocaleValue(localeCollection, entry.getKey(), localeId, entry.getValue());
                }
            }
        }
        return metadata;
    }

    /**
     * Gets or creates the entry for the mapped id, then splits it at the first dot. For prefix
     * "bos.m1." and id "name", resId "bos.m1.name" gives resName "bos" and resourceId "m1.name".
     */
    private void fillXmlLocaleValue(LocaleKeyCollection localeCollection, String resPrefix, String id, String localeId, String value) {
        String resId = getResId(resPrefix, id);
        LocaleString localeValue = (LocaleString) localeCollection.get(resId);
        if (localeValue == null) {
            localeValue = new LocaleString();
            localeCollection.put(resId, localeValue);
        }
        String[] resSegments = resId.split("\\.", 2);
        if (resSegments.length == 2) {
            localeValue.setResName(resSegments[0]);
            localeValue.setResourceId(resSegments[1]);
        }
        // A null text still leaves a created, empty entry in the collection, but no locale value
        // is written.
        if (value != null) {
            localeValue.put(localeId, value);
        }
    }

    private void fillLocaleValue(LocaleKeyCollection localeCollection, String id, String localeId, String value) {
        LocaleString localeValue = (LocaleString) localeCollection.get(id);
        if (localeValue == null) {
            localeValue = new LocaleString();
            localeCollection.put(id, localeValue);
        }
        // An id with no dot keeps the entry's resource name and id unset, but its text is still
        // stored.
        String[] resSegments = id.split("\\.", 2);
        if (resSegments.length == 2) {
            localeValue.setResName(resSegments[0]);
            localeValue.setResourceId(resSegments[1]);
        }
        // Unlike the XML path, a null value is put as given.
        localeValue.put(localeId, value);
    }

    private String getResPrefix(String appNumber, String masterId) {
        // A blank application number falls back to "bos". For example, ("", "M1") gives "bos.M1."
        // and ("app", "") gives "app.".
        String resPrefix = (StringUtils.isBlank(appNumber) ? "bos" : appNumber) + ".";
        if (StringUtils.isNotBlank(masterId)) {
            resPrefix = resPrefix + masterId + ".";
        }
        return resPrefix;
    }

    private String getResId(String resPrefix, String id) {
        // Maps "=", "+" and "/" to "_", "_1_" and "_2_", so "bos.a+b/c=" becomes "bos.a_1_b_2_c_".
        // None of the replacements adds a character that a later replacement matches.
        return (resPrefix + id).replace("=", "_").replace("+", "_1_").replace("/", "_2_");
    }

    /**
     * 将继承元数据的节点设置为true
     *
     * @param items 继承来的元素
     */
    private void setInherit(List<?> items) {
        // Every item is cast to AbstractElement, so a list holding any other type throws
        // ClassCastException. Plugins of FormAp items are flagged too, because they are not
        // elements of the list themselves.
        for (Object item : items) {
            ((AbstractElement) item).setInherit(true);
            if (item instanceof FormAp) {
                List<Plugin> plugins = ((FormAp) item).getPlugins();
                for (Plugin p : plugins) {
                    p.setInherit(true);
                }
            }
        }
    }



    /**
     * Returns null when no library address is found, and also when an address is found but its
     * path is empty; in the second case an error notification is shown.
     */
    private LibAddress checkAddress(String subFNumber){
        LibAddress libAddress = MetadataUtil.getLibAddress(subFNumber);
        if (libAddress!=null&&StringUtils.isEmpty(libAddress.getLibAddress()) ){
           boolean ide_svn_choselibIsDeprecated = true;// ide_svn_choselib 已弃用，下面的选择页面不再弹出
            if (ide_svn_choselibIsDeprecated){
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("“checkAddress”%s失败，“getLibAddress”为空。", "FormDesignerPlugin_4", "bos-designer-plugin", new Object[0]), subFNumber));
                return null;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("ide_svn_choselib");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("subFnumber", subFNumber);
            parameter.setCloseCallBack(new CloseCallBack(this, "setaddresscallback"));
            parameter.setCustomParam("formConfigShowLang", this.getPreviewLang());
            this.getView().showForm(parameter);
            return null;
        }else {
            return libAddress;
        }
    }

    /**
     * Falls back to "Bos" when the page was opened without a "subfnumber" custom parameter.
     */
    private String getSubSystemNumber(){
        String subFNumber = (String) getView().getFormShowParameter().getCustomParam("subFnumber");
        if(StringUtils.isEmpty(subFNumber)){
            subFNumber = "Bos";
        }
        return subFNumber;
    }

    private void exportFile(boolean isShowMessage){
        String id = getPageCache().get("id");
        // "id" is only in the page cache once the metadata has been saved, so export stops with a
        // tip before that.
        if(id == null){
            getView().showTipNotification(ResManager.loadKDString("请先保存。", "FormDesignerPlugin_5", "bos-designer-plugin", new Object[0]));
            return;
        }
        String subFNumber = getSubSystemNumber();
        LibAddress libAddress = checkAddress(subFNumber);
        if(libAddress == null){
            getView().showTipNotification(ResManager.loadKDString("子系统不存在，请检查。", "FormDesignerPlugin_6", "bos-designer-plugin", new Object[0]));
            return;
        }
        try{
            MetadataUtil metadataUtil = new MetadataUtil();
            OperationInfo operationInfo = metadataUtil.expMetadata(id, libAddress);
            // The exported file list is cached as JSON whether or not messages are shown, so
            // silent exports still record what was written.
            getPageCache().put("fileList",SerializationUtils.toJsonString(operationInfo.getFilePath()));
            if(isShowMessage){
                // A partial failure still reports the files that were exported, together with the
                // collected error text.
                if(operationInfo.getErrorMessage().isEmpty()){
                    getView().showSuccessNotification(String.format(ResManager.loadKDString("导出成功，导出文件列表：\r\n%s。", "FormDesignerPlugin_7", "bos-designer-plugin", new Object[0]), operationInfo.getFilePathString()), 3000);
                } else {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("导出失败，导出成功的文件有：%1$s，\r\n失败原因如下：%2$s。", "FormDesignerPlugin_8", "bos-designer-plugin", new Object[0]), operationInfo.getFilePathString(), operationInfo.getErrorMessageString()));
                }
            }
        }
        catch (Exception e){
            getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，%s。", "FormDesignerPlugin_9", "bos-designer-plugin", new Object[0]), e.getMessage()));
        }
    }

    /**
     * PC端列表预览，动态表单没有列表时给出提示。
     */
    private void pcListPreview() {
        // The list is opened by the number of the master, so an extension's id previews the
        // master's list.
        String id = getPageCache().get("id");
        String masterId = DesignerData.getMasterId(id);
        String key = DesignerData.getNumberById(masterId);
        String modelType = getPageCache().get("modelType");
        // A null modelType is treated like a dynamic or widget form and gets the no-list tip.
        if (modelType == null || modelType.equalsIgnoreCase("WidgetFormModel") || modelType.equalsIgnoreCase("DynamicFormModel")) {
            getView().showTipNotification(ResManager.loadKDString("动态表单不存在列表，无法预览。", "FormDesignerPlugin_10", "bos-designer-plugin", new Object[0]));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(key);
        String masterAppId = getAppNumber(id);
        // The app id is set only when one is found; otherwise the list parameter keeps its
        // default.
        if (StringUtils.isNotBlank(masterAppId)) {
            parameter.setAppId(masterAppId);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("formConfigShowLang", this.getPreviewLang());
        // Forwards this page's "newpage" parameter, when present, to the previewed list.
        Object newpagevalue=this.getView().getFormShowParameter().getCustomParam("newpage");
        if(newpagevalue!=null){
            parameter.setCustomParam("newpage",newpagevalue);
        }
        getView().showForm(parameter);
    }

    /**
     * Uses the master's number, like the PC list, but previews it as MobileListModel.
     */
    private void mobListPreview() {
        String id = getPageCache().get("id");
        String masterId = DesignerData.getMasterId(id);
        String key = DesignerData.getNumberById(masterId);
        preview(key, "MobileListModel");
    }

    /**
     * 卡片预览
     *
     * @param formId 表单编码
     * @param meta 表单元数据
     */
    private void cardModelPreview(String formId, FormMetadata meta) {
        // Sends a "showForm" action straight to the client and not through showForm on the view.
        // Width, height and style are added only when set, so the client gets no empty sizing
        // values.
        Map<String, Object> config = new HashMap<>(16);
        config.put("type", "cardform");
        config.put("formId", formId);
        config.put("appId", BizAppServiceHelp.getAppIdByFormNum(formId));
        config.put("pageId", this.getView().getPageId());
        config.put("language", meta.getRootAp().getLanguage());
        if(meta.getRootAp().getWidth()!= null){
            config.put("width", meta.getRootAp().getWidth().toString());
        }
        if(meta.getRootAp().getHeight()!= null) {
            config.put("height", meta.getRootAp().getHeight().toString());
        }
        config.put("backgroundColor", meta.getRootAp().getBackColor());

        Style style = meta.getRootAp().getStyle();
        if (style != null) {
            config.put("style", style.getStyle());
        }

        String mobDomainUrl = UrlService.getMobileDomainContextUrl();
        config.put("ajaxUrl", mobDomainUrl);
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("showForm", config);
    }

    private void printModelPreview(String id) {
        // Returns without feedback when no print metadata exists for the id. A blank preview URL
        // is reported as a possible template binding error.
        PrintMetadata printMeta = (PrintMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        if (printMeta == null) {
            return;
        }

        String formId = DesignerData.getEntityNumberById(printMeta.getEntityId());
        String downloadUrl = getOrCreateDesignService().preview(getView().getPageId(), formId, printMeta.getKey());

        if (StringUtils.isNotBlank(downloadUrl)) {
            getView().openUrl(downloadUrl);
        } else {
            getView().showConfirm(ResManager.loadKDString("打印时发生错误，可能是模板绑定字段已在单据中删除", "FormDesignerPlugin_11", "bos-designer-plugin", new Object[0]), MessageBoxOptions.OK);
        }

    }

    /**
     * Routes by model type and then by designer name. For example, MobileBillFormModel with
     * "MobListMeta" gives the mobile list; any other Mobile* type or MobUserGuideFormModel is
     * previewed as MobileBillFormModel; CardModel gives a card; otherwise ListMeta, MobListMeta
     * and MobMeta pick their previews and the rest use previewForm.
     */
    private void doPreview() {
        String id = getPageCache().get("id");
        String masterId = DesignerData.getMasterId(id);
        // A missing designer name becomes "", because switching on a null String would throw
        // NullPointerException.
        String designerName = getPageCache().get("designer") == null ? "" : getPageCache().get("designer");
        String modelType = getPageCache().get("modelType");
        if (modelType.startsWith("Mobile") || "MobUserGuideFormModel".equals(modelType)) {
            if ("MobileBillFormModel".equals(modelType) && "MobListMeta".equals(designerName)) {
                mobListPreview();
            } else {
                String key = DesignerData.getNumberById(masterId);
                preview(key, "MobileBillFormModel");
            }
        }

        else if ("CardModel".equals(modelType)) {
            String formId = DesignerData.getNumberById(masterId);
            if (StringUtils.isBlank(formId)) {
                return;
            }
            // 卡片预览
            FormMetadata meta = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
            cardModelPreview(formId, meta);
        } else {
            switch (designerName) {
                case "ListMeta": // 列表预览
                    pcListPreview();
                    break;
                case "MobListMeta": // 移动列表预览
                    mobListPreview();
                    break;
                case "MobMeta": // 移动表单预览
                    // A mobile form is previewed under the master's number with the "_mob" suffix
                    // as a MobileBillFormModel.
                    String key = DesignerData.getNumberById(masterId) + "_mob";
                    preview(key, "MobileBillFormModel");
                    break;
                default:
                    String number = DesignerData.getNumberById(masterId);
                    if (StringUtils.isBlank(number)) {
                        return;
                    }
                    previewForm(modelType, id, number);
                    break;
            }
        }
    }
}
