/*
 * Drives the form designer page. After binding, it opens existing designer metadata when the page
 * cache holds an "id", or builds a blank or print template from the "newParam" show parameter, and
 * opens the result in the designer control. It then stores state in the page cache, decides which
 * buttons and designer-type options to show from the model type, checks permissions, sets the
 * browser caption and switches to a sub-designer when asked. click() routes toolbar buttons to
 * save, test save, test deploy, preview, publish and similar actions. Batch edit and extensibility
 * first commit any active sub-designer's data into the content, back it up in the page cache, then
 * open a modal form whose close callback returns to this plugin.
 */
package kd.bos.designer;

import com.alibaba.fastjson.JSONObject;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.designer.bizobjext.BizObjectExtDesignerPlugin;
import kd.bos.designer.bizobjext.DesignerDataUtil;
import kd.bos.designer.bizobjext.TempSaveDesignerData;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.dcs.plugin.DCSFormDesignerPluginProxy;
import kd.bos.devportal.business.devlang.IDevLangMetadataDao;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.devportal.common.util.LightExtUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.AddElementListener;
import kd.bos.form.control.events.AfterAddControlListener;
import kd.bos.form.control.events.BeforeAddControlListener;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * Listens for tab selection, shortcut keys and control or element additions on the designer. It
 * forwards afterBindData to a business-object-extension helper once its own setup is done.
 */
@SdkPublic
public class FormDesignerPlugin extends AbstractFormDesignerPlugin implements TabSelectListener, ShortCutKeyListener,
    AfterAddControlListener, AddElementListener, BeforeAddControlListener {

    /**
     * Used in the shown code only to log failures of the non-Chinese multilingual metadata
     * conversion, which are not rethrown.
     */
    private static final Log log = LogFactory.getLog(FormDesignerPlugin.class);

    /**
     * One helper per plugin instance; afterBindData calls its afterBindData last in the binding
     * flow, before the DCS initialisation.
     */
    private BizObjectExtDesignerPlugin bizObjectExtDesignerPlugin = new BizObjectExtDesignerPlugin();

    /**
     * Runs once data is bound. Every step acts on the local designerMetadata map, and that same
     * map is later serialized into the "oldmetadata" and "originMetadata" snapshots. So removing
     * keys from it, such as the locale items, also keeps them out of those snapshots.
     */
    @Override
    public void afterBindData(EventObject e) {

        ComboEdit designerType = (ComboEdit)this.getView().getControl("designertype");
        // Only languages other than simplified and traditional Chinese get an English logo. A
        // missing "isCustomDev" parameter counts as false and selects the designer-platform image.
        if (RequestContext.get().getLang() != Lang.zh_CN && RequestContext.get().getLang() != Lang.zh_TW) {
            Image image = (Image)this.getControl("imageap");
            Object isCustomDev = this.getView().getFormShowParameter().getCustomParam("isCustomDev");
            if (isCustomDev != null && (Boolean)isCustomDev) {
                image.setUrl("/images/pc/other/custom_platform_white_en_332_56.png");
            } else {
                image.setUrl("/images/pc/other/designer_platform_white_en_346_56.png");
            }
        }
        // Read early but used only near the end: the value "yes" switches the page to the mobile
        // designer.
        String hideFormListButton = (String)this.getView().getFormShowParameter().getCustomParam("hideFormListButton");
        // Export starts hidden for every model type; only the print-model branches below hide it
        // again.
        this.getView().setVisible(false, new String[] {"export"});
        // Only the exact string "true" hides the metadata XML button; a Boolean true does not
        // equal the string, so it leaves the button visible.
        if ("true".equals(this.getView().getFormShowParameter().getCustomParam("ext"))) {
            this.getView().setVisible(false, new String[] {"btnxml"});
        }
        FormDesigner designer = (FormDesigner)this.getView().getControl(this.getDesignerKey());
        // A non-null cached id means an existing form is being edited; null means the new-template
        // branch below is taken.
        String id = this.getPageCache().get("id");
        // Stays empty on the new-template path, and it is cached as "openformid" only when an id
        // exists.
        String openFormId = "";
        String modelType = "";
        Map<String, Object> designerMetadata = null;
        if (id != null) {
            IDevLangMetadataDao iMetadataDao = IDevLangMetadataDao.create(id);
            // Metadata is loaded for the request's language, so the captions and locale items
            // returned follow the user's language.
            designerMetadata = iMetadataDao.loadDesignerMetadata2(id, RequestContext.get().getLang().toString());
            if (designerMetadata != null) {
                // Stores the metadata's modifyDate in the page cache as epoch milliseconds, using
                // 0 when the date is absent.
                this.recordTimeAndAquireMutex(openFormId, designerMetadata);
                this.getPageCache().put("mergeVersion", (String)designerMetadata.get("mergeVersion"));
                // 非中文环境下处理多语元数据
                try {
                    // If the conversion throws, the earlier assignment never happens, so the
                    // unconverted map loaded above is still used.
                    if (Lang.get() != Lang.zh_CN) {
                        DesignerData designerDataDao = new DesignerData();
                        designerMetadata = designerDataDao.getMeatadata(designerMetadata, Lang.get().toString());
                    }
                } catch (Exception ex) {
                    log.error(ex);
                }

                // The form's Key is later handed to initDesignerView, which resolves it to a
                // metadata id through MetadataDao.getIdByNumber.
                openFormId = (String)((Map)designerMetadata.get("formmeta")).get("Key");
                this.initializeJsPluginForOldMeta(designerMetadata);
                modelType = (String)designerMetadata.get("modelType");
                designerMetadata.put("subSystem", 1);
                Map<String, Object> formmeta = (Map)designerMetadata.get("formmeta");
                // ISV 为 kdprod 的表单保留原 ISV，否则使用当前 ISV
                if (formmeta != null && "kdprod".equals(formmeta.get("Isv"))) {
                    designerMetadata.put("isv", formmeta.get("Isv"));
                } else {
                    designerMetadata.put("isv", ISVService.getISVInfo().getId());
                }
                // 优先使用页面参数传入的业务应用id
                String bizappId =
                    (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
                // Falls back to looking up the owning app from the form id when the page did not
                // pass a blank-free bizappid.
                if (StringUtils.isBlank(bizappId)) {
                    bizappId = this.getAppIdByFormId(id);
                }
                // Publish is hidden here, but the next statement sets its visibility again from
                // the model type. For print models it stays hidden because they do not start with
                // "ParameterFormModel".
                if ("PrintModel".equals(modelType)) {
                    this.getView().setVisible(false, new String[] {"listpreview", "publish", "export"});
                }
                // 仅参数表单显示发布按钮
                this.getView().setVisible(modelType.startsWith("ParameterFormModel"), new String[] {"publish"});
                // 传入应用编码及应用id
                designerMetadata.put("appNum", AppReader.getAppNumberById(bizappId));
                designerMetadata.put("bizappid", bizappId);
                Map<String, Object> options = new HashMap<>(3);
                // String.valueOf turns a missing EntityId into "null", which never equals the id.
                // So a bill or base form without EntityId is also barred from pasting entities.
                // Example: id "A" with EntityId "B" sets the flag.
                if (formmeta != null && !StringUtils.equals(String.valueOf(formmeta.get("EntityId")), id)
                    && ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType))) {
                    // 非主实体的单据、基础资料表单不允许粘贴实体
                    options.put("isNotAllowPasteEntity", true);
                }
                // The options map is always attached, empty when none of the rules apply.
                designerMetadata.put("options", options);
                // The designer is opened before the language and field locks and the locale items
                // are sent to it.
                designer.open(modelType, designerMetadata);
                // 锁定语言及字段属性
                this.lockFields(id);
                // 下发多语词条
                Map<String, Map<String, Object>> clientLocaleItems =
                    (Map<String, Map<String, Object>>)designerMetadata.remove("clientLocaleItems");
                if (clientLocaleItems != null) {
                    this.getPageCache().put("clientLocaleItems_cache", SerializationUtils.toJsonString(clientLocaleItems));
                }
                designer.sendMulLangProperty(clientLocaleItems);
            }
        } else {
            // New-form branch: nothing is loaded; a template is built from the "newParam" map
            // passed by the opener.
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Map<String, Object> newParam = (Map<String, Object>)showParameter.getCustomParam("newParam");
            if (newParam != null) {
                modelType = (String)newParam.get("modelType");
                // If template creation returns null, id stays null, and designer.open and
                // lockFields still run with those null values.
                designerMetadata = this.createBlackTemplate(newParam);
                if (designerMetadata != null)
                    id = (String)designerMetadata.get("id");
                designer.open(modelType, designerMetadata);
                // 锁定语言及字段属性
                this.lockFields(id);
            }
        }
        // openFormId is still empty on the new-template path, so an empty string is cached there.
        if (StringUtils.isNotBlank(id)) {
            this.getPageCache().put("openformid", openFormId);
        }
        this.getPageCache().put("modelType", modelType);
        if (designerMetadata != null) {
            this.getPageCache().put("localeItems",
                SerializationUtils.toJsonString(designerMetadata.remove("localeItems")));
        }
        // Chooses the designer-type combo options and the JS editor button from the model type;
        // see initDesignerView.
        this.initDesignerView(openFormId, modelType, designerMetadata);
        this.getView().setVisible(false, new String[] {"back"});
        // Clears sub-designer keys left from an earlier load. With "designer_key" blank,
        // showBatchEdit and showExtensible treat the main designer as active and skip the
        // sub-designer commit.
        this.getPageCache().remove("realtimemetadata");
        this.getPageCache().remove("designer");
        this.getPageCache().remove("designer_key");
        if ("QueryListModel".equals(modelType)) {
            designer.resetSideBar(new String[] {"entitytree", "outline"});
        }
        // Both snapshots start identical: one records the old state and the other the origin state
        // at open time.
        this.getPageCache().put("oldmetadata", SerializationUtils.toJsonString(designerMetadata));
        this.getPageCache().put("originMetadata", SerializationUtils.toJsonString(designerMetadata));
        // Permission, resource and caption handling run only when metadata exists and is
        // non-empty.
        if (null != designerMetadata && !designerMetadata.isEmpty()) {
            // 打印模版不走lock、检查权限逻辑
            if (!this.isPrintModel()) {
                // 校验菜单权限
                if (!AppUtils.checkPagePermission("bos_devportal_bizpagelist", "4715a0df000000ac")) {
                    this.getView().showErrorNotification(
                        ResManager.getKDString("FormDesignerPlugin_55", "bos-designer-plugin", new Object[0]));
                } else {
                    // Developer permission info is fetched first and then passed to the lock step,
                    // so the lock decision uses those rights.
                    JSONObject arg = this.devPermission();
                    this.verifyPermissionAndLock(arg);
                }
            }
            // The resource-check warning is shown only when the check returns true, the
            // environment is production and the form is not a print model.
            boolean checkResult = this.resourceCheck(designerMetadata);
            if (checkResult && this.isProductEnv() && !this.isPrintModel()) {
                this.getView().showErrorNotification(
                    ResManager.getKDString("FormDesignerPlugin_54", "bos-designer-plugin", new Object[0]));
            }
            // Caption fallback chain. Example: a blank caption with fullLocaleCaption {zh_CN:"",
            // en_US:"Order"} whose string form is blank yields "Order", the first non-blank value;
            // if every value is blank, the title is "".
            String browerTitle = (String)designerMetadata.get("caption");
            if (StringUtils.isBlank(browerTitle)) {
                Map<String, String> fullCaption = (Map<String, String>)designerMetadata.get("fullLocaleCaption");
                LocaleString localeCaption = fullCaption == null ? new LocaleString("") : LocaleString.fromMap(fullCaption);
                browerTitle = localeCaption.toString();
                if (StringUtils.isBlank(browerTitle) && localeCaption.size() > 0) {
                    browerTitle = localeCaption.values().stream().filter(t -> StringUtils.isNotBlank(t)).findFirst()
                        .orElseGet(() -> "");
                }
            }
            this.getView().executeClientCommand("setCaption", new Object[] {browerTitle});
        }

        // Preview starts in the request language.
        this.switchPreviewLang(RequestContext.get().getLang().toString());

        // The commit runs only when hideFormListButton is "yes", because && short-circuits. On
        // success the page switches to the mobile sub-designer with its user guide shown.
        if ("yes".equals(hideFormListButton) && this.commitSubDesignerData()) {
            this.initDesignerTypeCombo("mobile", designerType);
            this.getView().setVisible(Boolean.TRUE, new String[] {"userguide"});
            this.changeView("MobMeta", designerMetadata);
        }

        // 按页面参数 tabKey 切换到对应的子设计器
        if (this.commitSubDesignerData()) {
            String tabKey = (String)this.getView().getFormShowParameter().getCustomParam("tabKey");
            if ("listmeta".equals(tabKey)) {
                changeView("ListMeta", designerMetadata);
            } else if ("mobmeta".equals(tabKey)) {
                changeView("MobMeta", designerMetadata);
            } else if ("moblistmeta".equals(tabKey)) {
                changeView("MobListMeta", designerMetadata);
            }
        }
        // git 管理模式下读取客户端缓存的 git 信息
        this.getGitSessionId();
        // 下发编码解码器相关的编码元素
        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // Sends the encoding elements for the "formdesigner" control to the client through the
        // view proxy.
        DecodeHandlerFactory.sendDesignerEncodingElements("formdesigner", clientViewProxy);
        // Runs after the main setup so the extension helper sees the page cache and designer
        // already initialised.
        bizObjectExtDesignerPlugin.afterBindData(e);

        // 注册 gpt 信息的客户端回调
        this.getView().addClientCallBack("gptInfo", 1000);

        // 非中文环境下隐藏元数据编辑按钮
        Lang lang = RequestContext.getOrCreate().getLang();
        // A second, stricter hide than the one above: only zh_CN keeps the metadata XML button, so
        // zh_TW also loses it.
        if (Lang.zh_CN != lang) {
            this.getView().setVisible(false, new String[] {"btnxml"});
        }

        // 设计器类型为空时，按仅单据处理并隐藏设计器类型下拉框
        String type = (String)this.getModel().getValue("designertype");
        // A blank designer type means none of the combo setups above assigned one; the combo is
        // reset to "onlybill" and then hidden.
        if (StringUtils.isBlank(type)) {
            this.initDesignerTypeCombo("onlybill", designerType);
            this.getView().setVisible(Boolean.FALSE, new String[] {"designertype"});
        }
        // 主实体的单据、基础资料表单显示批量编辑，同一 ISV 且非业务对象扩展时显示扩展性配置
        if (designerMetadata != null) {
            Map<String, Object> formmeta = (Map<String, Object>)designerMetadata.get("formmeta");
            String formId = (String)formmeta.get("Id");
            String entityId = (String)formmeta.get("EntityId");
            String formIsv = (String)formmeta.get("Isv");
            String currentIsv = ISVService.getISVInfo().getId();
            if ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType)) {
                // A form is the main entity when its Id equals its EntityId. Only then are batch
                // edit and the "isSupportBatchEdit" cache flag enabled.
                if (StringUtils.equals(formId, entityId)) {
                    this.getView().setVisible(Boolean.TRUE, new String[] {"batchedit"});
                    // 标记支持批量字段操作
                    this.getPageCache().put("isSupportBatchEdit", "true");
                    // Extensibility setup additionally needs the form's ISV to match the current
                    // ISV and the page not to be a business-object extension.
                    if (StringUtils.equals(currentIsv, formIsv) && !this.isBizObjExt()) {
                        this.getView().setVisible(Boolean.TRUE, new String[] {"extensible"});
                    }
                }
            }
        }

        // DCS
        DCSFormDesignerPluginProxy.proxy(this).dcsModeInit(true);
    }

    /**
     * Locks the language settings and sends the field property locks for the given form id; both
     * calls act on the designer control named by getDesignerKey().
     */
    private void lockFields(String id) {
        FormDesigner designer = (FormDesigner)this.getView().getControl(this.getDesignerKey());
        IDevLangMetadataDao iDevLangMetadataDao = IDevLangMetadataDao.create(id);
        iDevLangMetadataDao.lockLanguage(designer, id);
        designer.sendFieldProsLock(DesignerUtils.getSpecialPropsExtensible(id, this.getView()));
    }

    /**
     * Requests the cached "gitmsg" entry from the client's local storage only when git management
     * mode is on; nothing is returned from here.
     */
    private void getGitSessionId() {
        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        boolean type = DevportalCommonUtil.isGitManageType();
        if (type) {
            clientViewProxy.getClientLocalStorage("gitmsg");
        }
    }

    /**
     * Returns null when newParam is null. An "isprint" value of true builds a print model and
     * hides list preview, publish and export. Any other value, including a missing one, marks
     * "resetTableName" on the caller's map before building a blank model, so the caller's newParam
     * is changed.
     */
    private Map<String, Object> createBlackTemplate(Map<String, Object> newParam) {
        Map<String, Object> designerMetadata = null;
        if (newParam != null) {
            DesignerData designerData = new DesignerData();
            boolean isPrint = false;
            Object printObj = newParam.get("isprint");
            if (printObj != null) {
                isPrint = (Boolean)printObj;
            }
            if (isPrint) {
                designerMetadata = designerData.createPrintModel(newParam);
                this.getView().setVisible(false, new String[] {"listpreview", "publish", "export"});
            } else {
                newParam.put("resetTableName", true);
                designerMetadata = designerData.createBlankModel(newParam);
            }
        }
        return designerMetadata;
    }

    /**
     * Stores the metadata's modify time as milliseconds. Example: a missing modifyDate caches "0";
     * a Date yields the String form of getTime().
     */
    private void recordTimeAndAquireMutex(String formId, Map<String, Object> designerMetadata) {
        // 记录元数据修改时间到PageCache
        Date date = (Date)designerMetadata.get("modifyDate");
        long modifyDate = date == null ? 0L : date.getTime();
        this.getPageCache().put("modifyDate", String.valueOf(modifyDate));
    }

    /**
     * Maps a model type to designer-type combo options and a JS editor button. Bill, base, KM and
     * wide-table models branch on isOldView and on whether the form is its own main entity.
     * Balance and log-bill models get "pc". The mobile user-guide model only shows the user guide.
     * Any other type falls to the final branch.
     */
    private void initDesignerView(String formId, String modelType, Map<String, Object> metaData) {
        ComboEdit designerType = (ComboEdit)this.getView().getControl("designertype");
        if (modelType.equals("BillFormModel") || modelType.equals("BaseFormModel") || modelType.equals("KMModel")
            || "WideTableBillFormModel".equals(modelType)  || "WideTableBaseFormModel".equals(modelType) ) {
            if (!this.isOldView(metaData)) {
                // formId is a form number, so it is first resolved to a metadata id and then read
                // as Form metadata to compare its entity and form ids.
                FormMetadata formMetadata = (FormMetadata)MetadataDao.readMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
                // 非主实体表单
                if (!StringUtils.equals(formMetadata.getEntityId(), formMetadata.getId())) {
                    this.initDesignerTypeCombo("pc", designerType);
                    this.showJSBtn("btnjs");
                } else {
                    // A KM model stays PC-only even as a main entity; the other main-entity models
                    // get every designer type.
                    if (modelType.equals("KMModel"))
                        this.initDesignerTypeCombo("pc", designerType);
                    else
                        this.initDesignerTypeCombo("all", designerType);
                    this.showJSBtn("btnjs");
                }
            } else {
                String hideFormListButton = (String)this.getView().getFormShowParameter().getCustomParam("hideFormListButton");
                // Old-view forms opened with hideFormListButton "yes" go straight to the mobile
                // designer with the mobile JS editor.
                if ("yes".equals(hideFormListButton)) {
                    this.initDesignerTypeCombo("mobile", designerType);
                    this.getView().setVisible(Boolean.TRUE, new String[] {"userguide"});
                    this.showJSBtn("btnjsmob");
                } else {
                    this.initDesignerTypeCombo("all", designerType);
                    this.showJSBtn("btnjs");
                }
            }
        } else if (modelType.equals("BalanceModel")) {
            this.initDesignerTypeCombo("pc", designerType);
            this.showJSBtn("btnjs");
        } else if (modelType.equals("LogBillFormModel")) { // 日志单据只有PC端
            this.initDesignerTypeCombo("pc", designerType);
            this.showJSBtn("btnjs");
        } else if (modelType.equals("MobUserGuideFormModel"))
            this.getView().setVisible(Boolean.TRUE, new String[] {"userguide"});
        else {
            // Only mobile bill models get the "special" combo; plain mobile forms keep whatever
            // the combo already holds.
            if (modelType.equals("MobileBillFormModel")) {
                this.initDesignerTypeCombo("special", designerType);
            }
            boolean isMobile = modelType.equals("MobileBillFormModel") || modelType.equals("MobileFormModel");
            // startsWith covers every ParameterFormModel variant. Model types matching neither
            // flag get no JS button.
            boolean showBtnJs = modelType.equals("DynamicFormModel") || modelType.equals("WidgetFormModel")
                || modelType.equals("ReportFormModel") || modelType.startsWith("ParameterFormModel")
                || modelType.equals("QueryListModel");
            if (isMobile) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"userguide"});
                this.showJSBtn("btnjsmob");
            } else if (showBtnJs)
                this.showJSBtn("btnjs");
        }
    }

    /**
     * With metadata, it inspects the first entry of formmeta Items: a MobMeta or MobListMeta key
     * means an old view, and the result is cached. With null metadata, it reads the cached flag,
     * and a missing flag means false.
     */
    protected boolean isOldView(Map<String, Object> metaData) {
        boolean isOldView = false;
        if (metaData == null) {
            isOldView = this.getPageCache().get("isOldView") != null
                && Boolean.parseBoolean(this.getPageCache().get("isOldView"));
        } else {
            Map<String, Object> designerItems =
                (Map<String, Object>)((List<Map<String, Object>>)((Map)metaData.get("formmeta")).get("Items")).get(0);
            isOldView = designerItems.containsKey("MobMeta") || designerItems.containsKey("MobListMeta");
            this.getPageCache().put("isOldView", Boolean.toString(isOldView));
        }
        return isOldView;
    }

    @Override
    public void click(EventObject evt) {
        // Routes on the clicked button's key; keys without a case are ignored.
        Button btn = (Button)evt.getSource();
        switch (btn.getKey()) {
            case "save":
                // 保存前校验
                DCSFormDesignerPluginProxy.proxy(this).checkBeforeSave();
                saveData();
                break;
            case "testsave":
                // Test save and test deploy are allowed only when the environment helper returns
                // true; otherwise a light-extension tip is shown and nothing is saved.
                if (!EnvTypeHelper.isProductEnvIgnoreKingDeeIsv()) {
                    this.getView().showErrorNotification(LightExtUtil.getTipsInLightExt());
                    return;
                }

                // 开发态/轻量环境，点“测试保存”
                this.getPageCache().put("bizOperateKey", "testsave");

                // Passes a save function so the content is stored through the temporary-save data
                // object instead of the default save path.
                this.saveData((content, oldContent) -> {
                    DesignerData designerData = new TempSaveDesignerData();
                    return designerData.save(content, oldContent);
                });

                break;
            case "testdeploy":
                if (!EnvTypeHelper.isProductEnvIgnoreKingDeeIsv()) {
                    this.getView().showErrorNotification(LightExtUtil.getTipsInLightExt());
                    return;
                }
                // A missing light-extension permission for the page's check-right app stops the
                // deploy before any content is read.
                boolean permission =
                    DesignerDataUtil.isLightExtOperationPermission(this.getView().getFormShowParameter()
                        .getCheckRightAppId(), "1CAAHEJOTG0U");
                if (!permission) {
                    getView().showErrorNotification(
                        ResManager.loadKDString("无“轻扩展”的“发布”权限，请联系管理员。", "MyBizObjExtListOperatePlugin_16",
                            "bos-devportal-plugin", new Object[0]));
                    return;
                }

                // 开发态/轻量环境，点“测试部署”
                this.getPageCache().put("bizOperateKey", "testdeploy");

                FormDesigner designer = (FormDesigner)this.getView().getControl("formdesigner");
                Map<String, Object> content = designer.getContent();
                // Sub-designer edits are merged into content first; a failed commit or empty
                // content aborts the deploy silently.
                boolean isCommit = this.commitSubDesignerData(content);
                if (!isCommit || content.isEmpty()) {
                    return;
                }
                // The serialized content is cached as "deploydata" before the deploy form is set
                // up with the content id and "dopublish".
                this.getPageCache().put("deploydata", SerializationUtils.toJsonString(content));
                DesignerDataUtil.createDeployShowParameter(this, (String)content.get("id"), "dopublish");
                break;
            case "preview":
                this.doPreview();
                break;
            case "export":
                this.exportFile(true);
                break;
            case "publish":
                this.doPublish();
                break;
            case "back":
                this.back();
                break;
            case "btnxml":
                this.editMetadata();
                break;
            case "btnlog":
                this.showMetadataLog();
                break;
            case "btnjs":
            // Both the PC and mobile JS buttons open the same script editor.
            case "btnjsmob":
                this.showJSScriptEditor();
                break;
            // 扩展性配置
            case "extensible":
                this.showExtensible();
                break;
            case "dcscheckin":
                DCSFormDesignerPluginProxy.proxy(this).checkBeforeSave();
                // The check-in dialog opens only when saveData reports success.
                if (this.saveData()) {
                    DCSFormDesignerPluginProxy.proxy(this).showCheckIn();
                }
                break;
            case "dcscheckout":
                DCSFormDesignerPluginProxy.proxy(this).checkOut();
                break;
            case "batchedit":
                this.showBatchEdit();
                break;
        }
    }

    /**
     * Opens the modal batch-edit form on the current designer content. A null content shows a
     * plain error and stops; a failed sub-designer commit or empty content also stops without a
     * message.
     */
    private void showBatchEdit() {
        FormDesigner designer = (FormDesigner)this.getView().getControl("formdesigner");
        Map<String, Object> content = designer.getContent();

        if (content == null) {
            this.getView().showErrorNotification("meta is null,please contact the administrator.");
            return;
        }
        // 提交数据
        if (StringUtils.isNotBlank(this.getPageCache().get("designer_key"))
            && !"formdesigner".equals(this.getPageCache().get("designer_key"))) {
            boolean isCommit = this.commitSubDesignerData(content);
            if (!isCommit || content.isEmpty()) {
                return;
            }
        }
        // 同步列表字段
        syncListField(content);

        Map<String, Object> formMeta = (Map<String, Object>)content.get("formmeta");
        Map<String, Object> entityMeta = (Map<String, Object>)content.get("entitymeta");
        String modelType = (String)content.get("modelType");

        // 保存批量编辑前的元数据
        this.getPageCache().put("showBatchEdit_beforeMeta", SerializationUtils.toJsonString(content));

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_designerbatchedit");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("formmeta", formMeta);
        parameter.setCustomParam("entitymeta", entityMeta);
        parameter.setCustomParam("modelType", modelType);
        // The cached id of the opened form is passed as the entity id.
        parameter.setCustomParam("entityId", this.getPageCache().get("id"));

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        parameter.setCustomParam("bizappid", showParameter.getCustomParam("bizappid"));
        // The designer's page id goes with the request so the batch-edit form can address this
        // designer page.
        parameter.setCustomParam("designerPageId", this.getView().getPageId());

        // The "showBatchEdit" action id lets this plugin recognise the batch-edit form's close.
        CloseCallBack closeCallBack = new CloseCallBack(this, "showBatchEdit");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);

    }

    /**
     * Opens the modal extensibility form. Unlike batch edit, the backup is taken before the
     * sub-designer commit, so it holds the content as the main designer last saw it.
     */
    private void showExtensible() {

        /*
        *  扩展性配置
        */
        FormDesigner designer = (FormDesigner)this.getView().getControl("formdesigner");

        Map<String, Object> content = designer.getContent();
        // 备份设置扩展性前的元数据
        this.getPageCache().put("beforeSetExtensible_content", SerializationUtils.toJsonString(content));
        
        // Same rule as batch edit: commit only when a non-main sub-designer is active, and stop on
        // failure or empty content.
        if (StringUtils.isNotBlank(this.getPageCache().get("designer_key"))
            && !"formdesigner".equals(this.getPageCache().get("designer_key"))) {
            boolean isCommit = this.commitSubDesignerData(content);
            if (!isCommit || content.isEmpty()) {
                return;
            }
        }
        
        // Defaults used when content is null: empty maps and an empty model type are sent instead.
        Map<String, Object> formMeta = new HashMap<>(16);
        Map<String, Object> entityMeta = new HashMap<>(16);
        String modelType = "";
        if (content != null) {
            formMeta = (Map<String, Object>)content.get("formmeta");
            entityMeta = (Map<String, Object>)content.get("entitymeta");
            modelType = (String)content.get("modelType");
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("devpn_extensibility");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(false);
        parameter.setCustomParam("formmeta", formMeta);
        parameter.setCustomParam("entitymeta", entityMeta);
        parameter.setCustomParam("modelType", modelType);
        parameter.setCustomParam("entityId", this.getPageCache().get("id"));
        // The "oldDesigner" entrance tells the extensibility form which designer opened it.
        parameter.setCustomParam("entrance", "oldDesigner");
        // The "setExtensible" action id marks the extensibility form's close for this plugin.
        CloseCallBack closeCallBack = new CloseCallBack(this, "setExtensible");
        parameter.setCloseCallBack(closeCallBack);
        // The current preview language is passed so the extensibility form shows configuration in
        // that language.
        parameter.setCustomParam("formConfigShowLang", this.getPreviewLang());
        this.getView().showForm(parameter);
    }

}
