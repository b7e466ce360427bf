/*
 * Sets up a form designer page and registers its listeners. initialize copies launch parameters
 * into the page cache. registerListener wires the main designer control, the toolbar buttons, the
 * designer tab and a sub-designer, and setView keeps a business-object extension plugin on the
 * same view. openSubDesigner loads list or mobile metadata into the sub-designer and records its
 * kind under the "designer" cache key, which attachSubDesigner reads during listener registration
 * to choose its plugin. afterCreateNewData adjusts the save button and shows prompts based on the
 * environment, the developer qualification, print-template ownership and whether the stored
 * metadata is an extension.
 */
package kd.bos.designer;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.bizobjext.BizObjectExtDesignerPlugin;
import kd.bos.designer.property.BillListCDWDesignerPlugin;
import kd.bos.designer.property.MobBillDesignerPlugin;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.events.NameCombineCreateUIElemntListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.AddElementListener;
import kd.bos.form.control.events.AfterAddControlListener;
import kd.bos.form.control.events.BeforeAddControlListener;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.isv.ISVService;
import kd.bos.isv.IsvParamCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.service.IFormDesignService;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class FormDesignerPlugin extends
        AbstractFormDesignerPlugin implements TabSelectListener, ShortCutKeyListener, AfterAddControlListener,
    AddElementListener, BeforeAddControlListener {

    private static final Log log = LogFactory.getLog(FormDesignerPlugin.class);

    public static final String CALLBACK_DOPUBLISH = "dopublish";

    private static IFormDesignService formDesignService;

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String MODE_TYPE = "modelType";
    private static final String CONTEXT = "context";
    private static final String VALUE = "value";
    private static final String LANGUAGE = "language";
    private static final String DESIGNER_PARAMS = "designerparams";
    private static final String FORM_ID = "formId";
    private static final String FORM_META = "formmeta";
    private static final String BIZ_APPID = "bizappid";
    private static final String OPEN_FORM_ID = "openformid";
    private static final String LOCALE_ITEMS = "localeItems";
    private static final String ENTITY_TREE = "entitytree";
    private static final String OUTLINE = "outline";
    private static final String OLD_METADATA = "oldmetadata";
    private static final String REALTIME_METADATA = "realtimemetadata";
    private static final String MODIFY_DATE = "modifyDate";
    private static final String IS_OLD_VIEW = "isOldView";
    private static final String ITEMS = "Items";
    private static final String ENTITY_META = "entitymeta";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String ZH_CN = "zh_CN";
    private static final String PARAM_TYPE = "paramType";
    private static final String GET_USER_THEME = "getUserTheme";
    private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
    private static final String BIZ_UNIT = "bizunit";
    public static final String NUMBER = "number";
    public static final String PREVIEW = "preview";
    public static final String EXPORT = "export";
    public static final String LIST_PREVIEW = "listpreview";
    public static final String PUBLISH = "publish";
    public static final String SAVE = "save";
    public static final String TEST_SAVE = "testsave";
    public static final String TEST_DEPLOY = "testdeploy";
    public static final String BTN_PC = "btnpc";
    public static final String BTN_MOBILE = "btnmobile";
    public static final String BTN_PC_LIST = "btnpclist";
    public static final String BTN_MOBILE_LIST = "btnmobilelist";
    private static final String BTN_JS = "btnjs";
    private static final String BTN_JS_MOB = "btnjsmob";
    public static final String BTN_XML = "btnxml";
    public static final String BTN_LOG = "btnlog";
    public static final String BTN_USER = "btnuser";
    public static final String LIST_META = "ListMeta";
    public static final String MOB_META = "MobMeta";
    public static final String MOB_LIST_META = "MobListMeta";
    public static final String FORM_DESIGNER = "formdesigner";
    public static final String SUB_FORM_DESIGNER = "subformdesigner";
    public static final String TAB_DESIGNERS = "tabdesigners";
    public static final String DESIGNER = "designer";
    public static final String DESIGNER_KEY = "designer_key";
    public static final String SUPERADMIN_DEFAULT_ICON = "/icons/pc/other/superAdministrators_38_38.png";
    public static final String ISV_KINGDEE = "kingdee";
    public static final String FORM_EXT = "_ext";
    private static final String MERGE_VERSION = "mergeVersion";
    private static final String SHOW_FORM_LANG_PARAM = "formConfigShowLang";
    private static final String GITMSG = "gitmsg";
    protected static final String DO_DELETE = "doDelete";
    protected static final String DELETE_FILED_REFERENCED_LIST = "deleteReferencedList";
    protected static final String DELETE_FILED_REFERENCED_LIST_LIST_META = "deleteReferencedList_ListMeta";
    protected static final String DELETE_FILED_REFERENCED_LIST_MOB_META = "deleteReferencedList_MobMeta";
    protected static final String DELETE_FILED_REFERENCED_LIST_MOB_LIST_META = "deleteReferencedList_MobListMeta";
    private static final String METADATA_MERGE_CALL_BACK = "metadataMergeCallBack";
    private static final boolean BOOLEAN_TRUE = true;
    private static final boolean BOOLEAN_FALSE = false;
    private static final String BIZ_OPERATE_KEY = "bizOperateKey";
    private static final String COMBO_PC = "pc";
    private static final String COMBO_MOBILE = "mobile";
    private static final String COMBO_ALL = "all";
    private static final String COMBO_SPECIAL = "special";
    private static final String COMBO_ONLY_BILL = "onlybill";
    private static final String DESIGNER_TYPE_EDIT = "designertype";
    private static final String USER_GUIDER = "userguide";
    private static final String EXTENSIBLE = "extensible";
    private static final String BATCH_EDIT = "batchedit";
    private static final String IS_SUPPORT_BATCH_EDIT = "isSupportBatchEdit";
    private static final String TRUE = "true";

    /**
     * 初始化：将页面参数中的id、bizappid、number放入页面缓存
     */
    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // "id" is cached only when supplied; isExtendForm later reads this cached value to look up
        // the metadata type.
        String id = (String)showParameter.getCustomParam("id");
        if (id != null) {
            this.getPageCache().put("id", id);
        }
        String bizAppId = (String)showParameter.getCustomParam(BIZ_APPID);
        // Unlike id and number, bizappid is put into the cache even when the custom parameter is
        // absent.
        this.getPageCache().put(BIZ_APPID, bizAppId);
        String number = (String)showParameter.getCustomParam("number");
        if (number != null) {
            this.getPageCache().put("number", number);
        }
    }

    /**
     * 注册监听方法
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // modelType is read from the page cache, not the show parameter, so it must be cached
        // before listener registration to select the query-list branch.
        String modeltype = this.getPageCache().get(MODE_TYPE);
        FormDesigner designer = (FormDesigner) this.getView().getControl(getDesignerKey());
        // The name-combine element listener is attached in both branches, ahead of any
        // branch-specific element listener.
        designer.addCreateUIElemntListener(new NameCombineCreateUIElemntListener(this.getView()));
        //QueryListModel（查询方案模型）
        if ("QueryListModel".equals(modeltype)) {
            //为设计器注册查询方案添加元素事件
            designer.addCreateUIElemntListener(new ListCreateUIElemntListener(this.getView()));
            // In the query-list branch the base class registration is skipped, and a
            // QueryListDesigner bound to this view answers property button clicks instead.
            AbstractFormDesignerPlugin plugin = new QueryListDesigner();
            plugin.setView(this.getView());
            designer.addPropertyButtonClickListener(plugin);
        } else {
            super.registerListener(e);
        }
        // Every listed key, whether written as a literal or a constant, routes its clicks to this
        // plugin.
        this.addClickListeners("save","preview","export","publish","btnxml","btnuser", "btnlog", "testsave","testdeploy",
                BTN_JS, BTN_JS_MOB, EXTENSIBLE, "dcscheckin","dcscheckout", BATCH_EDIT);
        Tab tab = this.getControl(TAB_DESIGNERS);
        tab.addTabSelectListener(this);
        // attachSubDesigner depends on the "designer" cache entry that openSubDesigner writes;
        // when the entry is absent no sub-designer plugin is attached.
        attachSubDesigner();

        // This plugin receives the designer's shortcut keys plus the before-add and after-add
        // control and element events through the listener interfaces it implements.
        designer.addShortCutKeyListener(this);
        designer.addAfterAddControlListener(this);
        //注册待添加控件事件的监听
        designer.addBeforeAddControlListener(this);
        // The exchange-rate group listener is registered after the other element listeners on the
        // main designer.
        designer.addCreateUIElemntListener(new ExchangeRateGroupCreateUIElemntListener());
        //注册添加控件完成事件的监听
        designer.addAfterAddElementListener(this);
        // 注册业务对象扩展事件监听器
        bizObjectExtDesignerPlugin.registerListener(e);
    }

    /**
     * The field initializer runs at construction, so the extension plugin exists when setView and
     * registerListener forward to it.
     */
    private BizObjectExtDesignerPlugin bizObjectExtDesignerPlugin = new BizObjectExtDesignerPlugin();
    @Override
    public void setView(IFormView formView) {
        // Both this plugin and the extension plugin must be bound to the same view before
        // registerListener forwards the event.
        super.setView(formView);
        bizObjectExtDesignerPlugin.setView(formView);
    }

    /**
     *   designer 缓存值决定附加的设计器的元数据类型，并对应加载对应的组件
     */
    private void attachSubDesigner() {
        String designerName = getPageCache().get(DESIGNER);
        AbstractFormDesignerPlugin plugin = null;
        FormDesigner designer = (FormDesigner) this.getView().getControl(SUB_FORM_DESIGNER);
        // Example: "ListMeta" selects the list plugin with the mobile flag off, "MobListMeta"
        // selects it with the flag on, "MobMeta" selects the mobile bill plugin, and any other
        // value, including null, attaches nothing.
        if (LIST_META.equals(designerName) || MOB_LIST_META.equals(designerName)) {
            plugin = new BillListCDWDesignerPlugin();
            ListCreateUIElemntListener listCreateUIElemntListener = new ListCreateUIElemntListener(this.getView());
            listCreateUIElemntListener.setMobList(MOB_LIST_META.equals(designerName));
            designer.addCreateUIElemntListener(listCreateUIElemntListener);
        } else if (MOB_META.equals(designerName)) {
            plugin = new MobBillDesignerPlugin();
        }
        // The property button, control combination and after-add-control listeners are added only
        // when both the sub-designer control and a plugin are present.
        if (designer != null && plugin != null) {
            plugin.setView(this.getView());
            designer.addPropertyButtonClickListener(plugin);
            //注册控件组合事件的监听
            designer.addMetaCtrlCombListener(plugin);

            // This plugin also handles after-add-control events coming from the sub-designer, not
            // just from the main one.
            designer.addAfterAddControlListener(this);
        }
    }

    public void openSubDesigner(PropertyEvent e) {
        FormDesigner designer = (FormDesigner) this.getView().getControl(SUB_FORM_DESIGNER);
        // fromDesigner and formmetaId record in the cache that the sub-designer was opened from
        // this designer and which item it shows.
        this.getPageCache().put("fromDesigner","true");
        this.getPageCache().put("formmetaId",e.getItemId());
        Map<String, Object> tMap;
        // Only the literal "MobMeta" takes the mobile path; every other property name, including
        // "ListMeta" and "MobListMeta", is loaded by the list plugin.
        if ("MobMeta".equals(e.getPropertName())) {
            MobBillDesignerPlugin plugin = new MobBillDesignerPlugin();
            // The loading plugin is bound to the view but never registered as a listener here; it
            // is used only to call loadData.
            plugin.setViewNoModelListener(this.getView());
            // loadData receives the sub-designer control, the event's context, property name,
            // value and language parameters, and returns the map that is extended below.
            tMap = plugin.loadData(designer, e.getParam().get(CONTEXT), e.getPropertName(),
                e.getParam().get(VALUE), (String)e.getParam().get(LANGUAGE));
        } else {
            BillListCDWDesignerPlugin plugin = new BillListCDWDesignerPlugin();
            plugin.setViewNoModelListener(this.getView());
            tMap = plugin.loadData(designer, e.getParam().get(CONTEXT), e.getPropertName(),
                e.getParam().get(VALUE), (String)e.getParam().get(LANGUAGE));
        }

        //激活子设计器页签
        Tab tab = this.getControl(TAB_DESIGNERS);
        // Switching the tab after loading brings the sub-designer into view.
        tab.activeTab("tabpagesubdesigner");

        // 保存当前的展示的designer和参数
        Map<String,Object> params = new HashMap<>(3);
        params.put("itemId",e.getItemId());
        params.put("metaType",e.getMetaType());

        tMap.put(DESIGNER_PARAMS,params);
        tMap.put(DESIGNER, e.getPropertName());
        // Caching the property name lets attachSubDesigner pick the matching plugin the next time
        // listeners are registered.
        this.getPageCache().put(DESIGNER, e.getPropertName());
    }

    private boolean isBizObjExt() {
        // The parameter counts only when it equals the String "true"; a Boolean true does not
        // match.
        return "true".equals(this.getView().getFormShowParameter().getCustomParam("bizext"));
    }

    /**
     * 检查开发商信息是否有效，无效时禁用保存并提示
     * true : 开发商信息无效
     * false ：开发商信息有效
     */
    private boolean isInValidIsv() {
        try {
            // The ISV parameter flag is set before the lookup, and the catch block removes it when
            // the lookup fails.
            IsvParamCache.setIsvParam(true);
            // Only the exception matters here; the id itself is discarded.
            ISVService.getISVInfo().getId();
            return false;
        } catch (KDException kde) {
            log.error(kde);
            IsvParamCache.remove();
            // On failure save is disabled, and the notification appends the request to re-import
            // the developer qualification file to the exception message.
            this.getView().setEnable(false, SAVE);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s，请重新导入开发商资质文件。",
                "MainPlugin_13", "bos-devportal-plugin"), kde.getMessage()));
            return true;
        }
    }

    /**
     * 生产环境开关，生产环境不能保存，套打除外
     */
    private boolean isProductEnv(){
        // Example: in production with no plmstart parameter and no bizext flag this returns true;
        // supplying either one makes it false.
        return EnvTypeHelper.isProductEnv() &&
            this.getView().getFormShowParameter().getCustomParam("plmstart") == null &&
                !isBizObjExt();
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        Object isCustomDev = this.getView().getFormShowParameter().getCustomParam("isCustomDev");
        // The custom logo is applied only when isCustomDev is present and true.
        if (isCustomDev != null && ((Boolean)isCustomDev).booleanValue()) {// 定制版
            IImage image = (IImage) this.getControl("imageap");
            image.setUrl("/images/pc/other/custom_platform_white_logo_385_56.png");// 定制版平台图片
            Map<String, Object> data = new HashMap<>(1);
            // The image control's width metadata is overridden to 190px so that it fits the custom
            // logo.
            data.put("w", new LocaleString("190px"));
            this.getView().updateControlMetadata("imageap", data);
        }
        // Short-circuit order matters: when production applies and the form is not a print model,
        // save is hidden and isInValidIsv is never called, so its disabling and notification only
        // happen otherwise.
        if ((isProductEnv() && !isPrintModel()) || isInValidIsv()) {
            this.getView().setVisible(false, SAVE);
        }
        //生产环境平台版本
        if (isProductEnv() && isExtendForm()) {
            // 打开补丁引导页面
            FormShowParameter parameter = new FormShowParameter();
            // The guide is opened as a modal window on top of the designer.
            parameter.setFormId("ide_secdev_patch_guide");
            parameter.getOpenStyle().setShowType(ShowType.Modal);

            this.getView().showForm(parameter);
        }
        // During a tenant deployment only a message is shown for non-extension forms; save stays
        // available.
        if (!isExtendForm() && EnvTypeHelper.isCurrentTenantDeploying()) {
            String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "FormDesignerPlugin_31", "bos-designer-plugin");
            this.getView().showMessage(msg);
        }
        if (isPrintModel()) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            // For print models the cached "id" parameter is treated as the template id.
            String tplId = (String)showParameter.getCustomParam("id");
            // When the design service reports that the template cannot be edited, save is disabled
            // and a notification says the template's creating organization differs from the
            // current one.
            if (!getOrCreateDesignService().isCanEditTpl(tplId)) {
                this.getView().setEnable(false, SAVE);
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，套打模板的创建组织和当前组织不一致。",
                    "FormDesignerPlugin_33", "bos-designer-plugin"));
            }
        }
        // Lightweight business-object extension shows an error unless isProductEnvIgnoreKingDeeIsv
        // reports true.
        if (isBizObjExt() && !EnvTypeHelper.isProductEnvIgnoreKingDeeIsv()) {
            this.getView().showErrorNotification(ResManager
                .loadKDString("仅支持在生产环境使用轻扩展。", "FormDesignerPlugin_49", "bos-designer-plugin"));
        }
    }

    private String getAppIdByFormId(String id) {
        String sql = "select fbizappid from t_meta_formdesign where fid = ?";
        // Only the first row is read; when no row matches an empty string is returned rather than
        // null.
        return DB.query(DBRoute.meta, sql, new Object[] { id }, rs -> {
            String id1 = "";
            if (rs.next()) {
                id1 = rs.getString(1);
            }

            return id1;
        });
    }

    /**
     * 根据元数据id的type是否为2，判断是否扩展元数据
     * @return true为扩展元数据
     */
    private boolean isExtendForm() {
        // The id is read from the page cache written by initialize, so it reflects the launch
        // parameter.
        String id = getPageCache().get("id");
        String sql = "select ftype from t_meta_formdesign where fid = ?";
        String type = DB.query(DBRoute.meta, sql, new Object[] { id }, rs -> {
            String ftype = "";
            if (rs.next()) {
                ftype = rs.getString(1);
            }

            return ftype;
        });
        // Only a type of "2" means extension metadata; any other value, or an empty result when no
        // row matches, gives false.
        return "2".equals(type);
    }

}
