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
import com.alibaba.fastjson.JSONObject;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.LocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.designer.batchedit.ListFieldHandler;
import kd.bos.designer.batchedit.ListFieldSync;
import kd.bos.designer.batchedit.ListFieldSyncInfo;
import kd.bos.designer.bizobjext.BizObjectExtDesignerPlugin;
import kd.bos.designer.bizobjext.DesignerDataUtil;
import kd.bos.designer.bizobjext.ExtDeployDesignerData;
import kd.bos.designer.bizobjext.TempSaveDesignerData;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.dao.GitSaveMetadata;
import kd.bos.designer.dao.LibAddress;
import kd.bos.designer.dao.MetadataUtil;
import kd.bos.designer.dao.OperationInfo;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.plugin.DCSFormDesignerPluginProxy;
import kd.bos.designer.property.BillListCDWDesignerPlugin;
import kd.bos.designer.property.ListDesignerValidator;
import kd.bos.designer.property.MobBillDesignerPlugin;
import kd.bos.devportal.business.devlang.IDevLangMetadataDao;
import kd.bos.devportal.common.FieldsType;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.devportal.common.util.LightExtUtil;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.entity.property.PictureProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.events.NameCombineCreateUIElemntListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.AddElementEvent;
import kd.bos.form.control.events.AddElementListener;
import kd.bos.form.control.events.AfterAddControlEvent;
import kd.bos.form.control.events.AfterAddControlListener;
import kd.bos.form.control.events.BeforeAddControlEvent;
import kd.bos.form.control.events.BeforeAddControlListener;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.CreateOperationUtils;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;
import kd.bos.isv.IsvParamCache;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.DesignerMetas;
import kd.bos.metadata.LocaleKeyCollection;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataDcXmlBinder;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.dao.converter.MetadataConverter;
import kd.bos.metadata.dao.converter.PrintMetadataConverter;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.lang.MetaLangItemProcessor;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.IFormController;
import kd.bos.param.ParameterReader;
import kd.bos.service.IFormDesignService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.servicehelper.util.GitPermissionUtil;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;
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

    /**
     * Opens the XML metadata editor as a modal form only after the permission check and lock
     * succeed. Otherwise it returns with nothing opened or hidden. The current designer content is
     * converted to DesignerMetas and passed as the "metas" custom param. The "xmledit" close
     * callback later shows again the toolbar buttons hidden at the end of this method.
     */
    private void editMetadata() {

        // 检查开发权限以及加锁
        final JSONObject arg = devPermission();
        final boolean verifyPermissionAndLock = verifyPermissionAndLock(arg);
        if (!verifyPermissionAndLock) {
            return;
        }

        final FormDesigner designer = (FormDesigner)this.getView().getControl("formdesigner");

        final Map<String, Object> content = designer.getContent();
        final DesignerMetas metas = new DesignerMetas();

        // When the designer has no content, metas keeps no items and the editor still opens.
        if (content != null) {
            final String localItem = this.getPageCache().get("localeItems");
            if (localItem != null) {
                // Locale items are kept in the page cache as a JSON string and are parsed back
                // into a Map here, so DesignerData reads them as part of the content.
                content.put("localeItems", (Object)SerializationUtils.fromJsonString(localItem, (Class)Map.class));
            }

            final DesignerData designerData = new DesignerData();
            metas.setItems(designerData.getDesignerMeatadata(content));
        }

        final FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_metadataxml");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(false);
        parameter.setCustomParam("metas", (Object)metas.toJsonString());

        final CloseCallBack closeCallBack = new CloseCallBack(this, "xmledit");
        parameter.setCloseCallBack(closeCallBack);
        parameter.setCustomParam("formConfigShowLang", (Object)this.getPreviewLang());
        this.getView().showForm(parameter);
        // 隐藏工具栏按钮
        this.getView().setVisible(false, new String[] { "save", "preview", "export", "btnxml", "publish", "btnlog" });
    }

    /**
     * 点击元数据日志
     */
    private void showMetadataLog() {
        // The ISV checks read the designer content before the permission check, so they run even
        // when the log form is not opened afterwards.
        final FormDesigner designer = (FormDesigner)this.getView().getControl("formdesigner");
        final Map<String, Object> content = designer.getContent();

        final boolean currentIsv = checkCurrentIsv();// 当前ISV是否为空
        final boolean isvIsSame = checkIsvIsSame(content);// 视图是否是本ISV创建的

        // 检查开发权限以及加锁
        final JSONObject arg = devPermission();
        final boolean verifyPermissionAndLock = verifyPermissionAndLock(arg);
        if (!verifyPermissionAndLock) {
            return;
        }

        // A cached "dcsMode" value wins when present. Otherwise DCS mode needs both the custom
        // param "isCustomDev" as a Boolean true and DCSApiHandleUtil.checkDcsEnable(). A missing
        // or non-Boolean param counts as false, so the String "true" does not enable it.
        final String dcsModeCache = this.getPageCache().get("dcsMode");
        final boolean dcsMode;
        if (StringUtils.isNotEmpty(dcsModeCache)) {
            dcsMode = Boolean.parseBoolean(dcsModeCache);
        } else {
            final Object isCustomDevParam = this.getView().getFormShowParameter().getCustomParam("isCustomDev");
            final boolean isCustomDev = isCustomDevParam instanceof Boolean && (boolean)isCustomDevParam;
            dcsMode = isCustomDev && DCSApiHandleUtil.checkDcsEnable();
        }
        final FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_metalog_new");
        final String id = this.getPageCache().get("id");
        parameter.setCustomParam("id", (Object)id);
        parameter.setCustomParam("gray", (Object)AppGroupUtils.isGrayGroup()); // 是否在灰度组内
        // prod is true only in a product environment for a non-print model. A print template in
        // production therefore sends false.
        parameter.setCustomParam("prod", (Object)(EnvTypeHelper.isProductEnv() && !this.isPrintModel())); // 生产环境 且 非打印模板
        parameter.setCustomParam("deploy", (Object)EnvTypeHelper.isCurrentTenantDeploying());
        parameter.setCustomParam("currentIsvIsBank", (Object)currentIsv);
        parameter.setCustomParam("isvIsSame", (Object)isvIsSame);
        parameter.setCustomParam("bizext", this.getView().getFormShowParameter().getCustomParam("bizext"));
        parameter.setCustomParam("designerMetaLog", (Object)"true");
        // isPrintModel is sent as the String "true" or "false", while gray, prod and deploy are
        // sent as Boolean values.
        parameter.setCustomParam("isPrintModel", (Object)String.valueOf(this.isPrintModel()));
        // The "mode" key is only set in DCS mode; otherwise the log form receives no mode at all.
        if (dcsMode) {
            parameter.setCustomParam("mode", (Object)"dcs");
        }
        parameter.setCustomParam("bizOperateKey", (Object)this.getPageCache().get("bizOperateKey"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The log form's result, including a restore outcome, comes back through the
        // "metadataMergeCallBack" branch of closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "metadataMergeCallBack"));
        this.getView().showForm(parameter);
    }

    /**
     * Returns true when the current ISV id is blank (null, empty or whitespace) and false
     * otherwise. The result is sent to the log form as currentIsvIsBank.
     */
    private boolean checkCurrentIsv() {
        final String currentIsv = ISVService.getISVInfo().getId();
        return StringUtils.isBlank(currentIsv);
    }

    /**
     * Decides whether the open metadata counts as the current ISV's. The content is converted with
     * a print converter when formmeta.ModelType is "PrintModel" and with a form converter
     * otherwise, only to read the metadata's isv.
     */
    private boolean checkIsvIsSame(final Map<String, Object> content) {
        final String currentIsv = ISVService.getISVInfo().getId();
        final Map<String, Object> formMeta = (Map<String, Object>)content.get("formmeta");
        final String modelType = (String)formMeta.get("ModelType");
        final AbstractMetadata meta = ((MetadataConverter)(("PrintModel".equals(modelType)) ? new PrintMetadataConverter() : new FormMetadataConverter())).convertTo(content);
        String metadataIsv = meta.getIsv();

        // A blank metadata isv is treated as the current ISV only when the current id equals this
        // fixed id, ignoring case. For any other current id, a blank metadata isv never matches.
        if ("kingdee".equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)) {
            metadataIsv = currentIsv;
        }

        final Boolean isDeveloper = (Boolean)content.get("isDeveloper");

        // An isDeveloper flag that is explicitly false short-circuits to true; null or true falls
        // through to the string comparison. For example, current "a" and metadata "b" give true
        // only when isDeveloper is Boolean.FALSE.
        return (null != isDeveloper && !isDeveloper) || StringUtils.equals(currentIsv, metadataIsv);
    }

    /**
     * Opens the named sub-designer from the main designer's current content.
     */
    private void changeView(final String subDesignerName) {
        this.changeView(subDesignerName, null);
    }

    /**
     * Builds the PropertyEvent that opens a sub-designer ("ListMeta", "MobListMeta" or "MobMeta")
     * for the first form item. designer_key is set first, so code reading it afterwards targets
     * "subformdesigner". A null designerMetadata falls back to the main designer's content.
     */
    private void changeView(final String subDesignerName, final Map<String, Object> designerMetadata) {
        this.getView().getPageCache().put("designer_key", "subformdesigner");
        final FormDesigner designer = (FormDesigner)this.getView().getControl("formdesigner");
        Map<String, Object> content = designerMetadata;
        if (content == null) {
            content = designer.getContent();
        }

        // List metadata first has its fields synced into content, so the sub-designer starts from
        // the current field set.
        if ("ListMeta".equals(subDesignerName)) {
            this.syncListField(content);
        }

        final Map<String, Object> formMeta = (Map<String, Object>)content.get("formmeta");
        final Map<String, Object> entityMeta = (Map<String, Object>)content.get("entitymeta");
        List<Map<String, Object>> items = (List<Map<String, Object>>)formMeta.get("Items");
        // Assumes formmeta.Items holds at least one entry. Index 0 supplies the event's item id,
        // and its property named subDesignerName supplies the sub-designer's value.
        final Map<String, Object> formAp = (Map<String, Object>)items.get(0);

        final String itemId = (String)formAp.get("Id");
        final Map<String, Object> param = new HashMap<String, Object>(2);
        param.put("value", formAp.get(subDesignerName));
        param.put("language", (Object)content.get("language"));

        // Mobile metadata gets a two-element context: form items first, then entity items. Every
        // other sub-designer gets the entity items alone.
        if ("MobMeta".equals(subDesignerName)) {
            final List<Object> context = new ArrayList<Object>(2);
            items = (List<Map<String, Object>>)formMeta.get("Items");
            context.add((Object)items);
            context.add((Object)entityMeta.get("Items"));
            param.put("context", (Object)context);
        }
        else {
            // When a list sub-designer has no saved value yet, the first entity item takes the
            // form item's Name, so a new list starts with the form's name. This changes the
            // content map in place.
            if (("ListMeta".equals(subDesignerName) || "MobListMeta".equals(subDesignerName)) && formAp.get(subDesignerName) == null) {
                final List<Map<String, Object>> entityItems = (List<Map<String, Object>>)entityMeta.get("Items");
                if (entityItems != null && !entityItems.isEmpty()) {
                    entityItems.get(0).put("Name", formAp.get("Name"));
                }
            }
            param.put("context", entityMeta.get("Items"));
        }

        // The event carries the main designer as source, "formmeta" as meta type and
        // subDesignerName as property name; openSubDesigner renders the sub-designer from param.
        final PropertyEvent e = new PropertyEvent(designer, itemId, "formmeta", subDesignerName, (Map)param);
        this.openSubDesigner(e);
    }

    /**
     * Resets the sub-designer side bar on tab change according to the cached "designer" value.
     * List designers get the entity tree and outline, and the mobile designer also gets the
     * toolbox. Any other value, including the empty string written by switchToMainDesigner, leaves
     * the side bar alone.
     */
    public void tabSelected(final TabSelectEvent e) {
        final String designerName = (String)this.getPageCache().get("designer");
        if ("ListMeta".equals(designerName) || "MobListMeta".equals(designerName)) {
            final FormDesigner designer = (FormDesigner)this.getView().getControl("subformdesigner");
            designer.resetSideBar(new String[] { "entitytree", "outline" });
        }
        else if ("MobMeta".equals(designerName)) {
            final FormDesigner designer = (FormDesigner)this.getView().getControl("subformdesigner");
            designer.resetSideBar(new String[] { "entitytree", "outline", "toolbox" });
        }
    }

    /**
     * Returns to the main designer only after the sub-designer's data commits; a failed commit
     * leaves the sub-designer open. The cached modelType decides the rest: the mobile bill and
     * mobile form models show btnjsmob and others show btnjs, and only the mobile bill model shows
     * userguide.
     */
    private void back() {
        if (this.commitSubDesignerData()) {
            this.switchToMainDesigner();
            final String modelType = this.getPageCache().get("modelType");
            this.getView().getPageCache().put("open_modelType", modelType);
            if ("MobileBillFormModel".equals(modelType) || "MobileFormModel".equals(modelType)) {
                this.showJSBtn("btnjsmob");
            }
            else {
                this.showJSBtn("btnjs");
            }
            if ("MobileBillFormModel".equals(modelType)) {
                this.getView().setVisible(Boolean.TRUE, new String[] { "userguide" });
            }
            else {
                this.getView().setVisible(Boolean.FALSE, new String[] { "userguide" });
            }
        }
    }

    /**
     * Writes the realtime metadata snapshot before activating the main tab, then clears "designer"
     * and "designer_key", so later code reading those keys finds no active sub-designer.
     */
    public void switchToMainDesigner() {
        final Tab tab = (Tab)this.getControl("tabdesigners");
        this.setRealtimeMetadataPageCache();
        tab.activeTab("tabpagedesigner");
        this.getPageCache().put("designer", "");
        this.getPageCache().put("designer_key", "");
    }

    /**
     * Copies the sub-designer's formmeta into the main designer content, under the sub-designer's
     * key on the first form item, and then caches the whole content as JSON under
     * "realtimemetadata". The copy changes the map returned by getContent directly.
     */
    private void setRealtimeMetadataPageCache() {
        final FormDesigner subDesigner = (FormDesigner)this.getView().getControl("subformdesigner");
        final FormDesigner formDesigner = (FormDesigner)this.getView().getControl("formdesigner");
        final Map<String, Object> content = formDesigner.getContent();
        if (subDesigner.getContent() != null) {
            final String designerKey = (String)subDesigner.getContent().get("designer");
            final Map<String, Object> formMeta = (Map<String, Object>)content.get("formmeta");
            final List<Map<String, Object>> items = (List<Map<String, Object>>)formMeta.get("Items");
            final Map<String, Object> formAp = (Map<String, Object>)items.get(0);
            formAp.put(designerKey, subDesigner.getContent().get("formmeta"));
        }
        // Only the JSON snapshot is guarded by a null check on the main content.
        if (content != null) {
            this.getPageCache().put("realtimemetadata", SerializationUtils.toJsonString((Object)content));
        }
    }

    /**
     * Maps a sub-designer name to its plugin. Both list designers share BillListCDWDesignerPlugin
     * and "MobMeta" uses MobBillDesignerPlugin. Any other name yields null, which
     * commitSubDesignerData treats as nothing to commit.
     */
    private ISubDesginer getISubDesigner(final String metaType) {
        ISubDesginer plugin = null;
        if ("ListMeta".equals(metaType) || "MobListMeta".equals(metaType)) {
            plugin = new BillListCDWDesignerPlugin();
        }
        else if ("MobMeta".equals(metaType)) {
            plugin = new MobBillDesignerPlugin();
        }
        return plugin;
    }

    /**
     * Returns true when there is nothing to commit (no sub-designer content, a blank designer name
     * or no plugin). It also returns true when the plugin returns a property map, which is then
     * applied to the active designer. It returns false for a Boolean false or for any String.
     */
    protected boolean commitSubDesignerData() {
        final FormDesigner subdesigner = (FormDesigner)this.getView().getControl("subformdesigner");
        final Map<String, Object> tmap = subdesigner.getContent();
        if (tmap == null) {
            return true;
        }
        final String designerName = (String)tmap.get("designer");
        if (StringUtils.isBlank((CharSequence)designerName)) {
            return true;
        }
        final ISubDesginer plugin = this.getISubDesigner(designerName);
        if (plugin == null) {
            return true;
        }
        // A plugin that is also a form plugin gets this view, without a model listener, before
        // getReturnData runs.
        if (plugin instanceof IFormPlugin) {
            ((IFormPlugin)plugin).setViewNoModelListener(this.getView());
        }
        final Map<String, Object> params = (Map<String, Object>)tmap.get("designerparams");
        // The designer name is written into the stored designerparams map, so getReturnData
        // receives it as propertyName.
        params.put("propertyName", designerName);
        final Object v = plugin.getReturnData(subdesigner, (Map)params);
        if (v instanceof Boolean && !(boolean)v) {
            return false;
        }
        // A non-blank String is shown as a tip before failing; an empty String fails without a
        // message.
        if (v instanceof String) {
            if (StringUtils.isNotBlank(v)) {
                this.getView().showTipNotification((String)v);
            }
            return false;
        }
        // The result goes to the designer named by getDesignerKey, which is not necessarily
        // "formdesigner".
        final FormDesigner designer = (FormDesigner)this.getView().getControl(this.getDesignerKey());
        final Map<String, Object> propValue = (Map<String, Object>)v;
        designer.setProperty((Map)propValue);
        return true;
    }

    /**
     * A change of the "designertype" field first commits the sub-designer. If the commit fails,
     * the field is redrawn with updateView and the post-back is cancelled, so the client value
     * matches the unchanged server state.
     */
    @Override
    public void beforeFieldPostBack(final BeforeFieldPostBackEvent e) {
        final String key = e.getKey();
        if ("designertype".equals(key)) {
            final boolean v = this.commitSubDesignerData();
            if (!v) {
                this.getView().updateView("designertype");
                e.setCancel(true);
            }
        }
    }

    /**
     * Shows exactly one of btnjs and btnjsmob, the one equal to btnKey. Any other btnKey hides
     * both, and in business object extension mode both stay hidden.
     */
    private void showJSBtn(final String btnKey) {
        if (this.isBizObjExt()) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "btnjs", "btnjsmob" });
            return;
        }
        final String jsBtnStr = "btnjs_btnjsmob";
        final String[] keys = jsBtnStr.split("_");
        for (final String key : keys) {
            if (key.equals(btnKey)) {
                this.getView().setVisible(true, new String[] { key });
            }
            else {
                this.getView().setVisible(false, new String[] { key });
            }
        }
    }

    /**
     * Calls the client method showJSScriptEditor on the active designer control, with an empty
     * list argument. It falls back to "formdesigner" when designer_key is blank, as it is after
     * switchToMainDesigner.
     */
    private void showJSScriptEditor() {
        final IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService((Class)IClientViewProxy.class);
        String designerKey = (String)this.getView().getPageCache().get("designer_key");
        if (StringUtils.isBlank((CharSequence)designerKey)) {
            designerKey = "formdesigner";
        }
        clientViewProxy.invokeControlMethod(designerKey, "showJSScriptEditor", new Object[] { new ArrayList() });
    }

    /**
     * Dispatches every dialog result by its action id. Most branches ignore a null result, which
     * occurs when a dialog closes without returning data.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        final String actionId = e.getActionId();
        final Object returnData = e.getReturnData();
        if ("setaddresscallback".equals(actionId)) {
            if (returnData != null) {
                final String libAddress = (String)returnData;
                // The library address is stored in the session rather than the page cache, so it
                // outlives this page.
                SessionManager.getCurrent().put("libaddress", (Object)libAddress);
            }
        } else if ("xmledit".equals(actionId)) {
            if (returnData != null) {
                this.updateXmlToDesigner((DesignerMetas)returnData);
            }
            // The view is rebuilt after the XML editor closes whether or not data came back. The
            // buttons editMetadata hid are shown again, and publish is visible only for model
            // types starting with "ParameterFormModel".
            final String modelType = (String)this.getPageCache().get("modelType");
            final String formId = (String)this.getPageCache().get("openformid");
            this.initDesignerView(formId, modelType, null);
            this.getView().setVisible(modelType.startsWith("ParameterFormModel"), new String[] { "publish" });
            this.getView().setVisible(true, new String[] { "btnxml", "preview", "save", "btnlog" });
        } else if ("metadataMergeCallBack".equals(actionId)) { // 元数据合并回调
            if (returnData != null) {
                final Map<String, Object> res = (Map<String, Object>) returnData;
                final String action = (String) res.get("action");
                // Only "restore" results are handled. Success refreshes the whole client page
                // through f5Refresh, and any other status shows the returned message in a
                // localized error.
                if (StringUtils.equals("restore", action)) {
                    final String status = (String) res.get("status");
                    if (StringUtils.equals("success", status)) {
                        final IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                        proxy.addAction("f5Refresh", null);
                    } else {
                        final String message = (String) res.get("message");
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("还原失败：%s。",
                                "FormDesignerPlugin_42", "bos-designer-plugin", new Object[0]), message));
                    }
                }
            }
        } else if ("propertyEdit".equalsIgnoreCase(actionId)) {
            // Property editor results are either a list of property changes or a single map. For
            // each list entry whose propertyName is "RefField", a pending deletion cached under
            // "delref" is applied only when its ItemId matches the entry's itemId. That cache
            // entry is removed either way, so it is consumed once.
            if (returnData != null) {
                final FormDesigner designer = (FormDesigner)this.getView().getControl(this.getDesignerKey());
                if (returnData instanceof List) {
                    final List<Map<String, Object>> returnList = (List<Map<String, Object>>)returnData;
                    for (final Object ele : returnList) {
                        if (ele instanceof Map && "RefField".equals(((Map<?, ?>)ele).get("propertyName"))) {
                            final String delRefStr = this.getPageCache().get("delref");
                            if (StringUtils.isNotBlank(delRefStr)) {
                                final String itemId = (String)((Map)ele).get("itemId");
                                final Map<String, Object> paramMap = (Map<String, Object>)SerializationUtils.fromJsonString(delRefStr, (Class)Map.class);
                                if (itemId.equals(paramMap.get("ItemId"))) {
                                    final PropertyEvent propertyEvent = new PropertyEvent(this, itemId, (String)paramMap.get("MetaType"), (String)null, (Map<String, Object>) paramMap);
                                    this.deleteRefField(propertyEvent);
                                }
                                this.getPageCache().remove("delref");
                            }
                            // cacheRefField receives the whole list and runs once for each
                            // matching RefField entry, before the list is applied to the designer.
                            this.cacheRefField(returnList);
                        }
                    }
                    designer.setProperty((List)returnList);
                }
                else {
                    designer.setProperty((Map)returnData);
                }
                // Cached property-event params are cleared after every non-null result.
                PropertyEditHelper.clearPropEventParamCache(this.getView());
            }
        } else if ("dopublish".equalsIgnoreCase(actionId)) {
            if (returnData instanceof Map) {
                final Map<String, Object> map = (Map<String, Object>)returnData;
                // Success is judged only by the presence of the "success" key, whatever its value.
                // The content cached as "deploydata" before publishing replaces the designer
                // content and is then saved through ExtDeployDesignerData.
                if (map.containsKey("success")) {
                    final FormDesigner designer = (FormDesigner)this.getView().getControl("formdesigner");
                    final Map<String, Object> deplydata = (Map<String, Object>)SerializationUtils.fromJsonString(this.getPageCache().get("deploydata"), (Class)Map.class);
                    designer.setContent((Map)deplydata);
                    this.getPageCache().remove("deploydata");
                    this.saveData((content, oldContent) -> {
                        DesignerData designerData = new ExtDeployDesignerData();
                        return designerData.save(content, oldContent);
                    });
                }
            }
        } else if ("setExtensible".equals(actionId)) {
            // Rebuilds the main designer from the extensible-setting result. It starts from the
            // content cached before the change and replaces formmeta and entitymeta. The UI
            // controls and entity tree are regenerated from the deserialized metadata, and locale
            // items are restored from cache.
            if (returnData instanceof Map) {
                final Map<String, Object> map2 = (Map<String, Object>)returnData;
                final FormDesigner formDesigner = (FormDesigner)this.getControl("formdesigner");
                final Map<String, Object> content = (Map<String, Object>)SerializationUtils.fromJsonString(this.getPageCache().get("beforeSetExtensible_content"), (Class)Map.class);
                content.put("formmeta", map2.get("formMeta"));
                content.put("entitymeta", map2.get("entityMeta"));
                final String modelType = (String)map2.get("modelType");
                final MetadataSerializer template = new MetadataSerializer(modelType);
                final FormMetadata formMetadata = (FormMetadata)template.deserializeFromMap((Map)map2.get("formMeta"), null);
                final Map<String, Object> ui = formMetadata.builderDesgnerControls();
                content.put("ui", ui);
                final String localItem = this.getPageCache().get("localeItems");
                if (localItem != null) {
                    content.put("localeItems", SerializationUtils.fromJsonString(localItem, (Class)Map.class));
                }
                final String clientLocaleItems = this.getPageCache().get("clientLocaleItems_cache");
                if (StringUtils.isNotBlank(clientLocaleItems)) {
                    content.put("clientLocaleItems", SerializationUtils.fromJsonString(clientLocaleItems, (Class)Map.class));
                }
                // The entity tree is only rebuilt when entity metadata deserializes; otherwise the
                // cached tree stays in content.
                final EntityMetadata entityMetadata = (EntityMetadata)template.deserializeFromMap((Map)map2.get("entityMeta"), null);
                if (entityMetadata != null) {
                    content.put("entitytree", entityMetadata.buildDesgnerTree());
                }
                // openMetaVersion is reset to the current millisecond time on every rebuild before
                // the designer is reopened.
                content.put("openMetaVersion", System.currentTimeMillis());
                formDesigner.open(modelType, content);
                this.lockFields((String)content.get("id"));
                formDesigner.setContent(content);
                this.switchToMainDesigner();
                this.initDesignerView((String)this.getPageCache().get("openformid"), modelType, null);
            }
        }
        else if ("dcsGitLoginCallback".equals(actionId)) { // DCS授权登录回调
            // DCS callbacks are handed to a proxy around this plugin, one handler per action id.
            DCSFormDesignerPluginProxy.proxy((FormDesignerPlugin)this).handleDcsGitLoginCallback(e);
        }
        else if ("dcsCheckInCallback".equals(actionId)) { // DCS签入回调
            DCSFormDesignerPluginProxy.proxy((FormDesignerPlugin)this).handleDcsCheckInCallback(e);
        }
        else if ("dcsPullCallback".equals(actionId)) { // DCS拉取回调
            DCSFormDesignerPluginProxy.proxy((FormDesignerPlugin)this).handPullCallback(e);
        }
        else if ("dcsPushCallback".equals(actionId)) { // DCS推送回调
            DCSFormDesignerPluginProxy.proxy((FormDesignerPlugin)this).handPushCallback(e);
        }
        else if ("pushPullSelectCallback".equals(actionId)) {
            DCSFormDesignerPluginProxy.proxy((FormDesignerPlugin)this).handPullPushSelectCallback(e);
        }
        else if ("showBatchEdit".equals(actionId)) {
            // Batch edit passes its result through the page cache rather than returnData. A blank
            // value means nothing came back, and the method returns before the before-edit
            // snapshot is cleared.
            final String dataStr = this.getView().getPageCache().get("DesignerBatchEditPlugin_returnData");
            if (StringUtils.isBlank(dataStr)) {
                return;
            }
            final String metaStr = this.getPageCache().get("showBatchEdit_beforeMeta");
            // Both cache entries are removed before parsing, so a later callback cannot reuse
            // them.
            this.getPageCache().remove("DesignerBatchEditPlugin_returnData");
            this.getPageCache().remove("showBatchEdit_beforeMeta");

            // The content snapshot taken before batch edit is the base; formmeta and entitymeta
            // from the result replace its copies, and the UI and entity tree are regenerated as in
            // the setExtensible branch.
            final Map<String, Object> content2 = (Map<String, Object>)SerializationUtils.fromJsonString(metaStr, (Class)Map.class);
            final Map<String, Object> data = (Map<String, Object>)SerializationUtils.fromJsonString(dataStr, (Class)Map.class);
            final Map<String, Object> formMetaMap = (Map<String, Object>)data.get("formmeta");
            final Map<String, Object> entityMetaMap = (Map<String, Object>)data.get("entitymeta");
            final String modelType2 = (String)data.get("modelType");
            final MetadataSerializer template2 = new MetadataSerializer(modelType2);
            final FormMetadata formMetadata2 = (FormMetadata)template2.deserializeFromMap((Map)formMetaMap, null);
            final EntityMetadata entityMetadata2 = (EntityMetadata)template2.deserializeFromMap((Map)entityMetaMap, null);
            content2.put("formmeta", formMetaMap);
            content2.put("entitymeta", entityMetaMap);
            final Map<String, Object> ui2 = formMetadata2.builderDesgnerControls();
            content2.put("ui", ui2);
            final String localItem2 = (String)this.getPageCache().get("localeItems");
            if (localItem2 != null) {
                content2.put("localeItems", SerializationUtils.fromJsonString(localItem2, Map.class));
            }
            final String clientLocaleItems2 = (String)this.getPageCache().get("clientLocaleItems_cache");
            if (StringUtils.isNotBlank(clientLocaleItems2)) {
                content2.put("clientLocaleItems", SerializationUtils.fromJsonString(clientLocaleItems2, Map.class));
            }
            if (entityMetadata2 != null) {
                content2.put("entitytree", entityMetadata2.buildDesgnerTree());
            }
            content2.put("openMetaVersion", System.currentTimeMillis());
            final FormDesigner formDesigner2 = (FormDesigner)this.getControl("formdesigner");
            formDesigner2.open(modelType2, content2);
            // In this branch setContent runs before lockFields, whereas the setExtensible branch
            // locks fields first.
            formDesigner2.setContent(content2);
            this.lockFields((String)content2.get("id"));
            this.switchToMainDesigner();
            this.initDesignerView((String)this.getPageCache().get("openformid"), modelType2, null);
        } else if ("beforeAddControl_callBack".equals(actionId)) {
            // The returned field data is forwarded to the active designer's client method
            // designerAddField; a null result adds nothing.
            final Map<String, Object> data = (Map<String, Object>) e.getReturnData();
            if (data != null) {
                final IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                proxy.invokeControlMethod(getDesignerKey(), "designerAddField", new Object[]{data});
            }
        }
    }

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

    /**
     * Builds the argument map that verifyPermissionAndLock reads, with bizappid and biznumber. The
     * number is copied from the page cache as it is and may be null.
     */
    private JSONObject devPermission(){
        String appId = (String) this.getPageCache().get("bizappid");
        String id = (String) this.getPageCache().get("id");
        // A null or blank cached app id is resolved from the cached metadata id through
        // GitPermissionUtil, so bizappid is filled even on pages opened without it.
        if(appId == null || StringUtils.isBlank(appId)){
            appId = GitPermissionUtil.getBizAppId(id);
        }
        String number = (String) this.getPageCache().get("number");
        JSONObject arg = new JSONObject();
        arg.put("bizappid",appId);
        arg.put("biznumber",number);
        return arg;
    }

    /**
     * Returns true only when both checks pass. The permission check runs first, so a user without
     * rights gets the permission tip and never reaches the lock lookup or learns who holds the
     * lock. Each failure shows a tip notification before returning false.
     */
    private boolean verifyPermissionAndLock(JSONObject arg){
        //校验权限
        String bizAppId = arg.getString("bizappid");
        boolean isPermission = DevVerifyServiceHelper.verifyPermission(null, bizAppId);
        if (!isPermission) {
            String tip = ResManager.loadKDString("您没有开发平台上该应用的权限，请联系管理员。",
                "FormDesignerPlugin_34", "bos-designer-plugin");
            this.getView().showTipNotification(tip);
            return false;
        }
        //校验是否锁定
        String bizNumber = arg.getString("biznumber");
        Map<String,Object> lockInfo = DevVerifyServiceHelper.verifyLock(null, bizNumber);
        // A true result means another user holds the lock, and the username from the same map is
        // put into the message through its %s placeholder.
        if ((Boolean)lockInfo.get("result")) {
            String userName =(String) lockInfo.get("username");
            String tip = String.format(ResManager.loadKDString("该页面已被【%s】锁定。",
                "FormDesignerPlugin_35", "bos-designer-plugin"),userName);
            this.getView().showTipNotification(tip);
            return  false;
        }
        return true;
    }

    /**
     * Applies the outcome of a save and returns the result's success flag, which must be present
     * as a Boolean. On success the steps run in order: field mapping, ISV check against the cached
     * originMetadata, cache refresh, logging, the Git push and then the notification. On failure
     * only the error display runs.
     */
    private boolean analyseSaveResult(Map<String, Object> content, Map<String, Object> result) {
        FormDesigner designer = this.getView().getControl("formdesigner");
        boolean success = (boolean) result.get("success");
        if(success){
            //保存设计字段配置
            if(!"3".equals(FieldsType.getFieldCreateWay())){
                saveFieldsMap(designer);
            }
            String originMetaCache = (String) this.getPageCache().get("originMetadata");
            // ISV相关check
            MetaIsvCheck.check(getView(), content, originMetaCache);
            // Stores the just-saved content, serialized to JSON, as the new oldmetadata snapshot.
            this.getPageCache().put("oldmetadata", SerializationUtils.toJsonString(content));
            // The formmeta Key is the form number. If a save renamed it, for example from bill_a
            // to bill_b, the cache first takes the new key and then bill types still pointing at
            // bill_a are moved through updateBillTypeFormId(new, old).
            String openformId = (String)((Map)content.get("formmeta")).get("Key");
            String oldKey = (String) this.getPageCache().get("openformid");
            if(!openformId.equals(oldKey)){
                this.getPageCache().put("openformid", openformId);
                BillTypeServiceHelper.updateBillTypeFormId(openformId, oldKey);
            }
            // Refreshes id and number from the saved formmeta in one put, so
            // saveMetadataToRepository and later permission lookups use the saved identifiers.
            // number and openformid both come from Key.
            Map<String, Object> contentMap = (Map)content.get("formmeta");
            Map<String, String> cacheValues = new HashMap(3);
            cacheValues.put("openformid", openformId);
            cacheValues.put("id", (String)contentMap.get("Id"));
            cacheValues.put("number", (String)contentMap.get("Key"));
            this.getPageCache().put(cacheValues);

            // The realtime metadata snapshot is dropped once the content has been saved.
            this.getPageCache().remove("realtimemetadata");

            //构建日志信息
            buildLogInfo(openformId);
            //写日志信息
            writeLog((String)contentMap.get("Id"), openformId);

            //将元数据保存到Git仓库
            saveMetadataToRepository();

            // Only Boolean.TRUE counts as a warning. A missing or false flag falls through to the
            // success notification that carries the result message.
            if (Boolean.TRUE.equals(result.get("warning"))) {
                if (StringUtils.isNotBlank((String) result.get("message"))) {
                    this.getView().showTipNotification((String) result.get("message"));
                }
                if (StringUtils.isNotBlank((String) result.get("showMessageType"))) {
                    this.getView().showMessage((String) result.get("showMessageType"));
                }
            } else {
                this.getView().showSuccessNotification((String) result.get("message"));
            }
        }else{
            // The ErrorInfo list goes to JSON and back so that designer.showErrors receives plain
            // maps, while the notification text is built from the original objects.
            List<ErrorInfo> errorList = (List)result.get("errors");
            String strError = SerializationUtils.toJsonString(errorList);
            List<Map<String, Object>> errorMaps = SerializationUtils.fromJsonStringToList(strError, Map.class);
            designer.showErrors(errorMaps);
            this.getView().showErrorNotification(buildErrMsg(errorList));
        }
        return success;
    }

    /**
     * 将元数据保存到Git仓库，失败时只记录日志
     */
    private void saveMetadataToRepository() {
        try {
            GitSaveMetadata saveMetadata = new GitSaveMetadata();
            String gitSessionId = (String) this.getPageCache().get("gitSessionId");
            String id = (String) this.getPageCache().get("id");
            String bizAppId = (String) this.getPageCache().get("bizappid");
            saveMetadata.saveMetadataToRepository(gitSessionId, bizAppId, id, "page");
        } catch (Exception e) {
            log.info("git save metadata error", e);
        }
    }

    /**
     * A null list gives an empty string. With fewer than two errors the separator has no effect,
     * while two or more are joined with line breaks, for example errors "A" and "B" give "A\nB".
     */
    private String buildErrMsg(List<ErrorInfo> errorList){
        if(errorList == null){
            return "";
        }
        List<String> list = new ArrayList(10);
        for (ErrorInfo error : errorList) {
            list.add(error.getError());
        }
        if (list.size() < 2) {
            return String.join(" ",list);
        }
        return String.join("\n", list);
    }

    /**
     * Returns false to stop the commit and true to continue. Outside QueryListModel, a sub
     * designer with no content or no designer name has nothing to merge. ListMeta and MobListMeta
     * use BillListCDWDesignerPlugin, MobMeta uses MobBillDesignerPlugin, and any other name merges
     * nothing. In QueryListModel the entitymeta Items are validated instead, and a non-blank
     * message aborts the commit.
     */
    public boolean commitSubDesignerData(Map<String, Object> content) {
        FormDesigner subdesigner = this.getView().getControl("subformdesigner");
        String modelType = (String)this.getPageCache().get("modelType");
        if (!"QueryListModel".equals(modelType)) {
            Map<String, Object> tmap = subdesigner.getContent();
            if (tmap == null) {
                return true;
            }
            String designerName = (String)tmap.get("designer");

            if (StringUtils.isBlank(designerName)) {
                return true;
            } else {
                ISubDesginer plugin = null;
                if (!"ListMeta".equals(designerName) && !"MobListMeta".equals(designerName)) {
                    if ("MobMeta".equals(designerName)) {
                        plugin = new MobBillDesignerPlugin();
                    }
                } else {
                    plugin = new BillListCDWDesignerPlugin();
                }

                if (plugin != null) {
                    if (plugin instanceof IFormPlugin) {
                        ((AbstractFormDesignerPlugin)plugin).setViewNoModelListener(this.getView());
                    }

                    // The designer name is put into the sub designer's params as propertyName
                    // before getReturnData reads them.
                    Map<String, Object> params = (Map)tmap.get("designerparams");
                    params.put("propertyName", designerName);
                    Object v = plugin.getReturnData(subdesigner, params);
                    // A String return signals a validation failure. A blank string still aborts,
                    // but without showing a tip.
                    if (v instanceof String) {
                        if (StringUtils.isNotBlank(v)) {
                            this.getView().showTipNotification((String)v);
                        }

                        return false;
                    }

                    // A map return must carry propertyName and value. The value is written onto
                    // the first element of formmeta Items, so that list must not be empty.
                    Map<String, Object> formMeta = (Map)content.get("formmeta");
                    List<Map<String, Object>> items = (List)formMeta.get("Items");
                    Map<String, Object> formAp = (Map)items.get(0);
                    Map<String, Object> value = (Map)v;
                    formAp.put((String)value.get("propertyName"), value.get("value"));
                }
            }
        } else {

            ListDesignerValidator listDesignerValidator = new ListDesignerValidator();
            String validate = listDesignerValidator.validate(content, null, (List)((Map)content.get("entitymeta")).get("Items"));
            if (StringUtils.isNotBlank(validate)) {
                this.getView().showErrorNotification(validate);
                return false;
            }
        }

        return true;
    }

    /**
     * Opens ide_parapublishconsole as a modal child of the current form. The app id comes from the
     * custom params, or from the runtime form metadata of the id param when it is blank. modelType
     * decides paramType: "public" for public parameters and the app id for application parameters.
     * Cloud parameters only show a message and return without opening the console, and every other
     * type shows an error.
     */
    private void doPublish() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_parapublishconsole");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String appId = (String)params.get("bizappid");
        if (StringUtils.isBlank(appId)) {
            String id = (String)params.get("id");
            AbstractMetadata formMetadata = MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
            appId = formMetadata.getBizappId();
        }

        String modelType = (String)this.getPageCache().get("modelType");
        DynamicObject cloudObj = BizCloudServiceHelp.getBizCloudByAppID(appId);
        switch (modelType) {
            case "ParameterFormModel_public":
                parameter.setCustomParam("paramType", "public");
                break;
            case "ParameterFormModel_cloud":
                parameter.setCustomParam("paramType", cloudObj.getString("id"));
                this.getView().showMessage(ResManager.loadKDString("暂不支持云参数发布。", "FormDesignerPlugin_26", "bos-designer-plugin"));
                return;
            case "ParameterFormModel_application":
                parameter.setCustomParam("paramType", appId);
                break;
            default:
                this.getView().showErrorNotification(ResManager.loadKDString("只支持公共参数、云产品参数、应用参数的发布", "FormDesignerPlugin_20", "bos-designer-plugin"));
                return;
        }

        // The console gets the designer's current preview language, so it shows text in the same
        // language.
        parameter.setCustomParam("formConfigShowLang", this.getPreviewLang());
        this.getView().showForm(parameter);
    }

    /**
     * Reacts only to the Language property. It rebuilds the metadata in the chosen language from
     * the current designer content plus the cached locale items, then reopens the designer with it
     * and locks fields by id. The rebuilt clientLocaleItems and localeItems are removed from the
     * map after the designer opens: the first goes to the client, and the second is cached for the
     * next switch.
     */
    public void afterSetProperty(PropertyEvent e) {
        String propertyName = e.getPropertName();
        if ("Language".equals(propertyName)) {
            FormDesigner designer = this.getView().getControl("formdesigner");
            Map<String, Object> content = designer.getContent();
            String lang = (String)e.getParam().get("value");
            content.put("localeItems", SerializationUtils.fromJsonString((String)this.getPageCache().get("localeItems"), Map.class));
            DesignerData designerData = new DesignerData();
            Map<String, Object> tMap = designerData.getMeatadata(content, lang);
            Map<String, Object> formmeta = (Map)tMap.get("formmeta");
            // An Isv value of kdprod in formmeta is kept. Every other case takes the id of the
            // current ISV.
            if (formmeta != null && "kdprod".equals((String)formmeta.get("Isv"))) {
                tMap.put("isv", formmeta.get("Isv"));
            } else {
                tMap.put("isv", ISVService.getISVInfo().getId());
            }

            String modelType = (String)tMap.get("modelType");
            fillInheritProperty(tMap, lang);
            switchPreviewLang(lang);
            designer.open(modelType, tMap);
            lockFields((String)tMap.get("id"));
            designer.sendMulLangProperty((Map)tMap.remove("clientLocaleItems"));
            this.getPageCache().put("localeItems", SerializationUtils.toJsonString(tMap.remove("localeItems")));
        }

    }

    /**
     * Rebuilt metadata may lose the Inherit flags, so they are copied back by item Id from the
     * stored designer metadata for the same id and language. A missing map, a blank id or no
     * stored metadata leaves designMeta unchanged.
     */
    private void fillInheritProperty(Map<String, Object> designMeta, String lang) {
        if (null == designMeta) {
            return;
        }

        String id = (String)designMeta.get("id");
        if (StringUtils.isBlank(id)) {
            return;
        }
        Map<String, Object> originDesignMeta = MetadataDao.loadDesignerMetadata(id, lang);
        if (null == originDesignMeta) {
            return;
        }

        Map<String, Object> originFormMeta = (Map)originDesignMeta.get("formmeta");
        Map<String, Object> originEntityMeta = (Map)originDesignMeta.get("entitymeta");
        Map<String, Boolean> originControlInheritMap = getMetaInheritMap(originFormMeta);
        Map<String, Boolean> originEntityInheritMap = getMetaInheritMap(originEntityMeta);
        Map<String, Object> formMeta = (Map)designMeta.get("formmeta");
        Map<String, Object> entityMeta = (Map)designMeta.get("entitymeta");
        fillInherit(formMeta, originControlInheritMap);
        fillInherit(entityMeta, originEntityInheritMap);
    }

    /**
     * Overwrites Inherit only on items with a non-blank Id that exists in the map. Other items
     * keep whatever Inherit they already have.
     */
    private void fillInherit(Map<String, Object> meta, Map<String, Boolean> inheritMap) {
        if (null == meta) {
            return;
        }

        List<Map<String, Object>> items = (List)meta.get("Items");
        if (null == items) {
            return;
        }

        for (Map<String, Object> item : items) {
            String id = (String)item.get("Id");
            if (StringUtils.isNotBlank(id)) {
                Object idValue = inheritMap.get(id);
                if (idValue != null) {
                    item.put("Inherit", idValue);
                }
            }
        }
    }

    /**
     * Maps item Id to its Inherit flag and skips items lacking either one. For example, [{Id:a,
     * Inherit:true}, {Id:b}] gives {a=true}. With duplicate Ids the later item wins.
     */
    private Map<String, Boolean> getMetaInheritMap(Map<String, Object> meta) {
        Map<String, Boolean> inheritMap = new HashMap();
        if (null == meta) {
            return inheritMap;
        }

        List<Map<String, Object>> items = (List)meta.get("Items");
        if (null == items) {
            return inheritMap;
        }

        for (Map<String, Object> item : items) {
            String id = (String)item.get("Id");
            Boolean inherit = (Boolean)item.get("Inherit");
            if (StringUtils.isNotBlank(id) && null != inherit) {
                inheritMap.put(id, inherit);
            }
        }
        return inheritMap;
    }

    /**
     * Dispatches client custom events by key, and unknown keys are ignored.
     */
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        long userID = 0L;
        long themeID = 0L;
        String userIDStr = null;
        String themeIDStr = null;
        //调用前端相关js函数类
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        switch (key) {
            case "getUserTheme":
                // A user id that does not parse as a long ends the event silently, with no reply
                // to the client.
                userIDStr = RequestContext.get().getUserId();
                try {
                    userID = Long.parseLong(userIDStr);
                } catch (Exception ex) {
                    return;
                }
                Map<String,Object> theme = UserServiceHelper.getUserTheme(userID);
                clientViewProxy.invokeControlMethod(this.getView().getPageId(),"getUserTheme",new Object[]{theme});
                break;
            case "setUserTheme":
                userIDStr = RequestContext.get().getUserId();
                // The event args hold the theme id. A numeric nonzero value uses the long
                // overload, for example "12" gives setUserTheme(uid, 12L). A non-numeric value
                // such as "abc", or "0", falls back to the string overload.
                themeIDStr = e.getEventArgs();
                try {
                    userID = Long.parseLong(userIDStr);
                } catch (Exception ex) {
                    return ;
                }
                try {
                    themeID = Long.parseLong(themeIDStr);
                }catch (Exception ex){
                    themeID = 0;
                }
                if (themeID == 0L){
                    UserServiceHelper.setUserTheme(userID, themeIDStr);
                }else {
                    UserServiceHelper.setUserTheme(userID, themeID);
                }
                Map<String,Object> result = new HashMap<>();
                result.put("themeNum",themeIDStr);
                // Caches the raw theme argument as JSON {"themeNum": ...} in the bos AppCache
                // under "theme" followed by the user id.
                AppCache.get("bos").put("theme"+userID, SerializationUtils.toJsonString(result));
                break;
            case "getThemeCSS":
                String themeNum = themeIDStr = e.getEventArgs();
                // An empty theme number sends an error message back to the client and skips the
                // CSS lookup.
                if (StringUtils.isEmpty(themeNum)) {
                    String errorMessage = ResManager.loadKDString("参数解析异常：不存在参数“themeNum”。", "FormDesignerPlugin_21", "bos-designer-plugin");
                    clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getThemeCSS", new Object[]{errorMessage});
                    return;
                }
                String css = UserServiceHelper.getThemeCSS(themeNum);
                clientViewProxy.invokeControlMethod(this.getView().getPageId(),"getThemeCSS",new Object[]{css});
                break;
            case "showMobileCtrl":
                preview("cos_component", "MobileBillFormModel");
                break;
            default:
                break;
        }
    }

    /**
     * Ctrl together with key code 83 saves the designer data, and all other key combinations are
     * ignored.
     */
    public void keyDown(KeyPressArgs keys) {

        if (keys.isCtrlKey() && keys.getKeyCode() == 83) {
            this.saveData();
        }

    }

    /**
     * Does nothing unless the params carry both operations and data lists. Only data entries whose
     * controlType is CardEntryAp (case-insensitive), with a non-blank rootId and entryId and a
     * non-empty setAttr, are processed. Other types keep a blank entryId and are skipped. The same
     * ops list is passed for every entry, so operations created for one entry are visible to the
     * next.
     */
    public void afterAddControl(AfterAddControlEvent event) {
        // operationParams: {operations: operations, data: [{controlType:'', entryId, rootId, 'setAttr': {type: '', prop: '', id: ''}]}
        Map<String, Object> params = event.getParams();
        List<Map<String, Object>> ops = new ArrayList(10);
        List<Map<String, Object>> dataList = new ArrayList(10);
        if (params.get("operations") != null && params.get("data") != null) {

            ops = (List)params.get("operations");
            dataList = (List)params.get("data");
        } else {
            return;
        }
        if (!ops.isEmpty()&& !dataList.isEmpty()) {
            String rootId = "";
            for (Map<String, Object> data : dataList) {
                rootId = (String)data.get("rootId");
                String entryId = "";
                if ("CardEntryAp".equalsIgnoreCase((String)data.get("controlType"))) {
                    entryId = (String)data.get("entryId");
                }
                if (!StringUtils.isBlank(rootId) && !StringUtils.isBlank(entryId)) {
                    Map<String, Object> attributes = (Map)data.get("setAttr");
                    if (attributes != null && !attributes.isEmpty()) {
                        List<Map<String, Object>> formDataList = new ArrayList(10);
                        Map<String, Object> entityOpData = handleOperationData(attributes, formDataList, ops, entryId, rootId);
                        setOperationAndContent(entityOpData, formDataList);
                    }
                }
            }

        }
    }

    /**
     * For each operation type in the attribute's type list, it reuses an operation of that type
     * whose Parameter EntryId matches the entry, or else creates one and appends it to the
     * caller's ops list. The returned map sets the root entity's Operations to the whole ops list.
     * Form-side updates are added to formDataList only for OperationKey or CardOperationBar. An
     * invalid attribute returns an empty map.
     */
    private Map<String, Object> handleOperationData(Map<String, Object> attribute, List<Map<String, Object>> formDataList,
        List<Map<String, Object>> ops, String entryId, String rootId) {

        Map<String, Object> entityOpData = new HashMap(5);
        String itemId = (String)attribute.get("id");
        String propName = (String)attribute.get("prop");
        String opName = "";
        String opKey = "";
        List<String> opTypes = (List)attribute.get("type");
        if (!StringUtils.isBlank(itemId) && !StringUtils.isBlank(propName) && opTypes != null && !opTypes.isEmpty()) {
            List<Map<String, Object>> addOps = new ArrayList(10);
            for (String opType : opTypes) {
                Map<String, Object> addOp = new HashMap(6);
                boolean existOp = false;
                // 查找分录上已存在的同类型操作
                for (Map<String, Object> op : ops) {
                    if (op != null && opType.equalsIgnoreCase((String)op.get("OperationType"))) {
                        Map<String, Object> par = (Map)op.get("Parameter");
                        if (par != null && entryId.equalsIgnoreCase((String)par.get("EntryId"))) {
                            addOp = op;
                            existOp = true;
                            break;
                        }
                    }
                }

                // A new operation is also created when the matching one has no Id.
                if (addOp.get("Id") == null || !existOp) {
                    addOp = CreateOperationUtils.createOperationByTypeAndId(opType, entryId);
                }

                // These are overwritten on each pass, so with types [a, b] the form receives the
                // key and name of b's operation.
                opName = (String)addOp.get("Name");
                opKey = (String)addOp.get("Key");
                addOps.add(addOp);
                if (!existOp) {
                    ops.add(addOp);
                }
            }

            if (entityOpData.get("value") == null) {
                entityOpData.put("alias", getOperationAlias(ops));
                entityOpData.put("itemId", rootId);
                entityOpData.put("metaType", "entitymeta");
                entityOpData.put("propertyName", "Operations");
                entityOpData.put("value", ops);
            }

            Map<String, Object> formData = new HashMap(6);
            formData.put("itemId", itemId);
            formData.put("metaType", "formmeta");
            // OperationKey yields two updates on the same item: the operation key itself, and the
            // item's Name set to the operation name.
            if ("OperationKey".equalsIgnoreCase(propName)) {
                formData.put("propertyName", propName);
                formData.put("opName", opName);
                formData.put("operations", entityOpData);
                formData.put("value", opKey);
                formDataList.add(formData);
                Map<String, Object> formData1 = new HashMap(6);
                formData1.put("itemId", itemId);
                formData1.put("metaType", "formmeta");
                formData1.put("propertyName", "Name");
                formData1.put("value", opName);
                formDataList.add(formData1);
            } else if ("CardOperationBar".equalsIgnoreCase(propName)) {
                formData.put("alias", getOperationAlias(addOps));
                formData.put("propertyName", propName);
                List<Map<String, Object>> valueList = new ArrayList(10);
                // Bar items are numbered from 1 in type order, so two operations get Index 1 and
                // 2. Each gets a fresh Uuid16 id and the fixed visibility list.
                int index = 1;

                for (Map<String, Object> op : addOps) {
                    Map<String, Object> value1 = new HashMap(5);
                    value1.put("Id", Uuid16.create().toString());
                    value1.put("Key", op.get("Key"));
                    value1.put("Name", op.get("Name"));
                    value1.put("Index", index++);
                    value1.put("Visible", "init,new,edit,view,submit,audit");
                    value1.put("OpKey", op.get("Key"));
                    valueList.add(value1);
                }

                formData.put("value", valueList);
                formDataList.add(formData);
            }

            return entityOpData;
        } else {
            return entityOpData;
        }
    }

    /**
     * Applies the entity operation update before the form updates, to the main designer and then
     * to the sub designer. A designer that is not found is skipped.
     */
    private void setOperationAndContent(Map<String, Object> entityOpData, List<Map<String, Object>> formDataList) {
        IFormView formView = this.getView();
        FormDesigner designer = formView.getControl("formdesigner");
        FormDesigner subDesigner = formView.getControl("subformdesigner");
        if (designer != null) {
            designer.setProperty(entityOpData);
            designer.setProperty(formDataList);
        }

        if (subDesigner != null) {
            subDesigner.setProperty(entityOpData);
            subDesigner.setProperty(formDataList);
        }

    }

    /**
     * Joins the Name of each non-null operation with commas, for example Save and Submit give
     * "Save,Submit". A null or empty list gives an empty string.
     */
    private String getOperationAlias(List<Map<String, Object>> ops) {
        StringBuilder alias = new StringBuilder();
        if (ops != null && !ops.isEmpty()) {
            for (Map<String, Object> op : ops) {
                if (op != null) {
                    alias.append((alias.length() == 0) ? "" : ",").append(op.get("Name"));
                }
            }
        }
        return alias.toString();
    }

    /**
     * Builds the save record with doBuildLogInfo and passes it to the operation log service; the
     * record is always marked as a successful save.
     */
    protected void buildLogInfo(String formId) {
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        OpLogAppInfo logInfo = doBuildLogInfo(formId);
        logService.addLog(logInfo);
    }

    /**
     * Fills an operation-log record from the current request context (user, org, client type,
     * login IP) and the app id looked up for app number "ide". The form id serves as both the
     * business object and the keyword, and the operation name and description are multilingual
     * resources.
     */
    private OpLogAppInfo doBuildLogInfo(String formId) {
        OpLogAppInfo logInfo = new OpLogAppInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber("ide"));
        logInfo.setBizObjID(formId);
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        MultiLangEnumBridge formDesignerSave = new MultiLangEnumBridge("保存表单元数据", "FormDesignerPlugin_48", "bos-designer-plugin");
        MultiLangEnumBridge desc = new MultiLangEnumBridge("表单元数据保存成功", "FormDesignerPlugin_22", "bos-designer-plugin");
        logInfo.setOpName("saveFormMeta", formDesignerSave);
        // Status "1" is set unconditionally; no path here builds a failure record.
        logInfo.setStatus("1");
        logInfo.setKeyWord(formId);
        logInfo.setOpDesc(desc);
        return logInfo;
    }

    /**
     * Writes a metadata change log under a fresh global id. Extension forms are logged only when
     * page cache key "bizOperateKey" is "testsave" or "testdeploy"; any other value writes
     * nothing. Other forms are always logged as form design. Errors are logged and swallowed, so a
     * logging failure never propagates.
     */
    private void writeLog(String formId,String formNumber){
        try {
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            if(isBizObjExt()){
                String bizOperateKey = getPageCache().get("bizOperateKey");
                if("testsave".equals(bizOperateKey)){
                    logService.addMetaLog(formId, formNumber, MetaLogType.BizObjExtSave.getValue(),
                            fid, MetaType.Form.getValue());
                }else if("testdeploy".equals(bizOperateKey)) {
                    logService.addMetaLog(formId, formNumber, MetaLogType.BizObjExtDeploy.getValue(),
                            fid, MetaType.Form.getValue());
                }
            } else {
                logService.addMetaLog(formId, formNumber, MetaLogType.FormDesign.getValue(),
                        fid, MetaType.Form.getValue());
            }
        }catch (Exception e){
            log.error("保存元数据日志失败，err："+ ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Derives an extension number. It lower-cases the input and prefixes the ISV id plus an
     * underscore when that id is non-blank, is not the excluded id and is not already the prefix.
     * It then appends "_ext" and caps the result at 25 characters. Example: ISV "abc" and
     * "Demo_Bill" give "abc_demo_bill_ext" (17 chars).
     */
    public String autoExtendedNumber(String number) {

        String isv = ISVService.getISVInfo().getId();
        // Locale.ENGLISH keeps case folding independent of the server locale, and the prefix test
        // below compares against the lower-cased ISV id for the same reason.
        number = number.toLowerCase(Locale.ENGLISH);

        if(!"kingdee".equalsIgnoreCase(isv) && StringUtils.isNotBlank(isv) && !number.startsWith(isv.toLowerCase() + "_")) {
            number = isv.toLowerCase() + "_" + number;
        }

        number = number + "_ext";

        // Truncation keeps the start of the number, including any ISV prefix, and drops its end so
        // the tag survives. For example, a 30-character result becomes its first 21 characters
        // plus "_ext", exactly 25.
        if(number.length() > 25){
            int tag_len = "_ext".length();
            number = number.substring(0, 25-tag_len) + "_ext";
        }
        return number;
    }

    //自动生成扩展表单编码
    public String autoFormNumber(String formNumber,String tag,String formId,String masterId){
        // 如果form的masterId为空，则取formID的值作为统计扩展表单个数的ID
        int formCounts = getExtFormCounts(formId,masterId);
        // 编码超过 25 位时截断并补上 tag
        if (formNumber.length() <= 25)
        {
            // Numbers of up to 25 characters only get the indicator appended, so the result can
            // exceed 25; e.g. "bill" with a value of 1 becomes "bill1".
            if(formCounts > 0){
                formNumber =  formNumber+ formCounts;
            }
        }
        else
        {
            // Over 25 characters, the number is cut to 25 minus the tag length and the tag is
            // appended; with a nonzero value it is cut again to leave room for the digits. With
            // tag "_ext" and a 30-char number this gives 21 chars plus "_ext" = 25, and with value
            // 1 it gives 20 chars + "_ext" + "1" = 25.
            int tag_len = tag.length();
            formNumber = formNumber.substring(0, 25 - tag_len) + tag;
            if(formCounts > 0){
                int i_len = String.valueOf(formCounts).length();
                // This substring works on the already-truncated number, whose first 25 - tag_len
                // characters are unchanged, so the result equals cutting the original.
                formNumber = formNumber.substring(0, 25 - tag_len -i_len) + tag  + formCounts;
            }
        }
        return formNumber;
    }

    /**
     * Looks up T_META_FORMDESIGN rows whose FMASTERID equals masterId, or formId when masterId is
     * blank. The query counts the matching rows and returns that count, which is 0 when no row
     * matches.
     */
    public int getExtFormCounts(String formId, String masterId){
        String sql = String.format("select count(1) from %s where FMASTERID = ? ","T_META_FORMDESIGN");
        SqlParameter[] params = new SqlParameter[1];
        if(StringUtils.isBlank(masterId)){
            params[0] = new SqlParameter(":FMASTERID", java.sql.Types.VARCHAR, formId);
        }else{
            params[0] = new SqlParameter(":FMASTERID", java.sql.Types.VARCHAR, masterId);
        }

        return (Integer)DB.query(DBRoute.meta, sql,params,new ResultSetHandler<Integer>() {
            // The value starts at 0, so an empty result set yields 0.
            public Integer handle(ResultSet rs) throws SQLException { int isvcount = 0;
                if (rs.next())
                { isvcount = rs.getInt(1); }

                return Integer.valueOf(isvcount); }
        });
    }

    /**
     * Tells whether the page edits a print model by reading "modelType" from the page cache. When
     * that is blank, it falls back to the modeltype column of the bos_formmeta record loaded by
     * the "id" custom show parameter. Any exception, such as a missing id or record, is logged and
     * the answer is false.
     */
    private boolean isPrintModel()
    {
        boolean isPrint = false;
        try{
            String modelType = (String)getPageCache().get("modelType");

            if(StringUtils.isBlank(modelType)){
                FormShowParameter showParameter = getView().getFormShowParameter();
                String id = (String) showParameter.getCustomParam("id");

                // The loaded value is not written back to the page cache, so every call with an
                // empty cache loads it again.
                modelType = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_formmeta", "modeltype").getString("modeltype");

            }

            if("PrintModel".equals(modelType)){
                isPrint = true;
            }
        }catch (Exception e){
            log.error("旧打印设计器判断是否是打印模型出现异常:",e);
        }
        return isPrint;
    }

    /**
     * 校验各实体配置的主键与数据库表中已存在的主键一致
     * */
    @SuppressWarnings("unchecked")
    private boolean validateEntryPrimaryKey(Map<String,Object> content){
        // Empty content and missing "entitymeta" or "Items" pass the check. Otherwise each item
        // with a table name has its primary key compared with the table's real first key column,
        // and the first mismatch shows an error and returns false.
        if(content.isEmpty()){
            return true;
        }
        Map<String,Object>  formMeta= (Map<String, Object>) content.get("entitymeta");
        if(formMeta==null || formMeta.size()==0){
            return true;
        }
        List<Map<String,Object>> items = (List<Map<String,Object>>)formMeta.get("Items");
        if(items==null || items.size()==0){
            return true;
        }
        // routeKey lives outside the loop, so a dbRoute seen on one item, or the "log" route set
        // for a log entity, carries over to later items that have none.
        String routeKey = "";
        for(Map<String,Object> item : items){
            Object dbRoute = item.get("dbRoute");
            if(dbRoute!=null){
                routeKey = (String)dbRoute;
            }
            String tableName = (String)item.get("TableName");
            if(StringUtils.isEmpty(tableName)){
                continue;
            }
            String entryEntity = (String)item.get("Key");
            String primaryKey = "";
            String type = (String)item.get("_Type_");
            if("LogBillEntity".equals(type)){
                routeKey = "log";
            }
            Object pkkFieldName = item.get("PkFieldName");
            Object entryPkFieldName = item.get("EntryPkFieldName");
            Object subEntryPkFieldName = item.get("SubEntryPkFieldName");
            // Explicit key names are taken in this order: PkFieldName, EntryPkFieldName, then
            // SubEntryPkFieldName. Otherwise a default is chosen by type: "EntryEntity" gives
            // "FEntryId", "SubEntryEntity" gives "FDetailID" and any other entity type gives
            // "FId".
            if(pkkFieldName!=null){
                primaryKey = (String)pkkFieldName;
            }else if(entryPkFieldName!=null){
                primaryKey = (String)entryPkFieldName;
            }else if(subEntryPkFieldName!=null){
                primaryKey = (String)subEntryPkFieldName;
            }else{
                // Items with no type, or whose type contains "Field", describe fields rather than
                // tables and are skipped.
                if (StringUtils.isEmpty(type) || type.contains("Field")) {
                    continue;
                }
                switch (type) {
                    case "EntryEntity":
                    case "TreeEntryEntity":
                        primaryKey="FEntryId";
                        break;
                    case "EmbedSubEntryEntity":
                    case "TreeSubEntryEntity":
                    case "SubEntryEntity":
                        primaryKey="FDetailID";
                        break;
                    default:
                        primaryKey="FId";
                }
            }
            // Reached only when an explicit key name is an empty string, since every default
            // branch sets a value.
            if(StringUtils.isEmpty(primaryKey)){
                getView().showErrorNotification(String.format(ResManager.
                        loadKDString("请填写%1$s的主键。",
                                "FormDesignerPlugin_40",
                                "bos-designer-plugin", new Object[0]),
                        entryEntity));
                return false;
            }
            if(StringUtils.isEmpty(routeKey)){
                getView().showErrorNotification(ResManager.loadKDString(
                        "本单的路由为空，请给本单所在应用指定数据库。",
                        "FormDesignerPlugin_39",
                        "bos-designer-plugin", new Object[0]));
                return false;
            }
            List<String> primaryFields = DB.getPrimaryKeys(DBRoute.of(routeKey),tableName);
            // Tables reporting no primary key are skipped, so only tables that already have keys
            // are checked.
            if(primaryFields==null || primaryFields.size()==0){
                continue;
            }
            // The comparison ignores case and uses only the first key column. Entry-type entities
            // get the entry message naming the entity key; everything else gets the main-table
            // message.
            if(StringUtils.isNotEmpty(primaryKey)&&!primaryKey.equalsIgnoreCase(primaryFields.get(0))){
                if("EntryEntity".equals(type) || "TreeEntryEntity".equals(type) || "SubEntryEntity".equalsIgnoreCase(type)
                        || "TreeSubEntryEntity".equalsIgnoreCase(type) || "EmbedSubEntryEntity".equalsIgnoreCase(type)){
                    getView().showErrorNotification(String.format(ResManager.
                            loadKDString("保存失败，单据体%1$s中，表%2$s已存在主键%3$s，请勿修改。",
                                    "FormDesignerPlugin_37",
                                    "bos-designer-plugin", new Object[0]),
                            entryEntity,tableName,primaryFields.get(0)));
                }else{
                    getView().showErrorNotification(String.format(ResManager.
                            loadKDString("保存失败，主表%1$s中，已存在主键%2$s，请勿修改。",
                                    "FormDesignerPlugin_38",
                                    "bos-designer-plugin", new Object[0]),
                            tableName,primaryFields.get(0)));
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Records that the designed entity uses each reference field in the designer's "entitymeta"
     * Items. The bos_devpn_field record named by the Id in the RefField JSON gets an "R" row for
     * this entity unless one exists. The method first calls saveDeleteField2Db with the first
     * item's Key and clears the three staging keys from the page cache at the end. Exceptions are
     * logged by message only and not rethrown.
     */
    @SuppressWarnings("unchecked")
    private void saveFieldsMap(FormDesigner designer) {

        try {
            if(designer == null){
                return;
            }
            Map<String, Object> designerContent = designer.getContent();
            if(designerContent == null || designerContent.size() == 0){
                return;
            }
            Object entityMetaObject = designerContent.get("entitymeta");
            if(entityMetaObject == null){
                return;
            }
            Object items = ((Map<String,Object>)entityMetaObject).get("Items");
            if(items == null){
                return;
            }
            ArrayList<Map> itemsList = (ArrayList<Map>)items;
            MainEntityType type = EntityMetadataCache.getDataEntityType("bos_devpn_field");
            // The first item is treated as the main entity, and its Key is the entity number.
            String entityNumber = (String) (itemsList.get(0)).get("Key");
            saveDeleteField2Db(entityNumber);
            final MainEntityType entity;
            final String entityId ;
            // devType "2" resolves the entity through the MasterId in entitymeta and writes that
            // entity's name into relation rows; otherwise the first item's Key serves as both
            // lookup and id.
            if("2".equalsIgnoreCase((String)designerContent.get("devType"))){
                String masterId = (String)((Map<String,Object>)entityMetaObject).get("MasterId");
                entity = EntityMetadataCache.getDataEntityTypeById(masterId);
                entityId = entity.getName();
            } else {
                entity = EntityMetadataCache.getDataEntityType(entityNumber);
                entityId = entityNumber;
            }
            for(int i = 0; i < itemsList.size(); i++){
                Map<String,Object> item = itemsList.get(i);
                // Only items whose _Type_ is a key of FieldsType.FIELD_TYPE_MAPPER and that carry
                // a RefField value are processed.
                if(FieldsType.FIELD_TYPE_MAPPER.containsKey(item.get("_Type_"))){
                    Object refField = item.get("RefField");
                    if(StringUtils.isNotBlank(refField)){
                        Map<String,Object> refFieldMap = (Map<String, Object>) SerializationUtils.fromJsonString((String)refField,Map.class);
                        Object id = refFieldMap.get("Id");
                        DynamicObject fieldData = (DynamicObject) BusinessDataReader.loadSingle(id, type);
                        DynamicObjectCollection entryRows = fieldData.getDynamicObjectCollection("entryentity");
                        boolean refContainCurrentEntity = false;
                        String relationType = "R";
                        // Scans the existing relation rows and skips those whose entityId is not a
                        // loaded object. An "R" row for this entity ends the scan, and "A" rows
                        // met before that are set back to "R" in memory.
                        for(DynamicObject row : entryRows){
                            Object entryentity = row.get("entityId");
                            if(!(entryentity instanceof DynamicObject)){
                                continue;
                            }
                            relationType = (String) row.get("type");
                            if(entityId.equalsIgnoreCase(((String)((DynamicObject) entryentity).get("number")))
                                && "R".equalsIgnoreCase(relationType)){
                                refContainCurrentEntity = true;
                                break;
                            }
                            //将类型为 A 的关联关系改回 R
                            if("A".equalsIgnoreCase(relationType)){
                                row.set("type","R");
                            }
                        }
                        // relationType holds the type read from the last scanned row, or the
                        // initial "R" when none qualified. "R" adds a row for this entity and
                        // saves; any other value only updates the record, persisting the "A" to
                        // "R" changes.
                        if(!refContainCurrentEntity){
                            if("R".equalsIgnoreCase(relationType)){
                                // The new row's seq is the row count before adding, e.g. 3
                                // existing rows give seq 3.
                                int startSeq = entryRows.size();
                                long[] ids = ID.genLongIds(1);
                                String fieldnumber = (String) item.get("Key");
                                IDataEntityProperty property = entity.getAllFields().get(fieldnumber);
                                // A field key missing from the entity returns from the whole
                                // method, so later items are not processed and the page-cache keys
                                // below stay in place.
                                if(property == null){
                                    log.info("FormDesignerPlugin.saveFieldsMap property is null, refFieldKey is {}",fieldnumber);
                                    return;
                                }
                                DynamicObject newRow = entryRows.addNew();
                                newRow.set("type", "R");
                                newRow.set("fieldkey", property.getName());
                                newRow.set("entityid_id",entityId);
                                newRow.set("fieldcaption", property.getDisplayName());
                                newRow.set("seq",startSeq++);
                                newRow.set("id",ids[0]);
                                BusinessDataWriter.save(type,new Object[] {fieldData});
                            } else {
                                BusinessDataWriter.update(type,new Object[] {fieldData});
                            }
                        }
                    }
                }
            }
            // Clearing these keys ends the staging that cacheRefField and deleteRefField built up
            // during editing.
            getPageCache().remove("cacherefields");
            getPageCache().remove("deleterefieldids");
            getPageCache().remove("deletefiledkey");
        }catch (Exception e){
            log.error("EntityDesignerPlugin.saveFieldsMap throw excption : {}",e.getMessage());
        }
    }

    /**
     * For each property change named "RefField" (case-insensitive), stages the old relation rows
     * for deletion and the new referenced field for addition. When "refEntityFieldKey" is in the
     * page cache, it collects the fids of t_meta_fieldsentry rows matching the entitymeta Key and
     * that field key, and adds them to the delete set.
     */
    @SuppressWarnings("unchecked")
    private void cacheRefField(List<Map<String, Object>> cacheProperty) {
        for(int i = 0; i < cacheProperty.size(); i++) {
            Map<String, Object> prop = cacheProperty.get(i);
            if ("RefField".equalsIgnoreCase((String) prop.get("propertyName"))) {

                String refEntityFieldKey = (String) getPageCache().get("refEntityFieldKey");
                if(StringUtils.isNotBlank(refEntityFieldKey)){
                    FormDesigner designer = (FormDesigner) this.getView().getControl("formdesigner");
                    Map<String,Object> designerContent = designer.getContent();
                    if(designerContent != null && designerContent.size() > 0) {
                        Object entityMetaObject = designerContent.get("entitymeta");
                        if (entityMetaObject instanceof Map) {
                            String entityNumber = (String) ((Map) entityMetaObject).get("Key");
                            if (StringUtils.isNotBlank(entityNumber)) {
                                SqlBuilder sql = new SqlBuilder();
                                sql.append("select fid from t_meta_fieldsentry",new Object[0]);
                                sql.appendIn("where fentityid",new String[]{entityNumber});
                                // ffieldkey is bound as a parameter, and fentityid goes through an
                                // IN condition with a single value.
                                sql.append(" and ffieldkey = ?",new Object[] {new kd.bos.db.SqlParameter(":ffieldkey", java.sql.Types.VARCHAR,refEntityFieldKey)});
                                Set<Object> fieldsIds = DB.query(DBRoute.meta,sql,(rs) -> {
                                    Set<Object> fids = new HashSet<Object>(10);
                                    while (rs.next()) {
                                        fids.add(rs.getObject("fid"));
                                    }
                                    return fids;
                                });
                                if(fieldsIds.size() > 0){
                                    addFieldId2DeleteFieldCache(fieldsIds);
                                }
                            }
                        }
                    }
                }
                // The new value must be RefField JSON carrying a numeric Id; that id keys the
                // staged entry.
                String refFieldValue = (String) prop.get("value");
                Map<String,Object> refFieldMap = (Map<String, Object>) SerializationUtils.fromJsonString(refFieldValue,Map.class);
                long fieldId = (long)refFieldMap.get("Id");
                addFieldId2CacheRefFieldCache(fieldId,refFieldMap);
            }
        }
    }

    /**
     * Merges one reference field into the JSON map under "cacherefields", keyed by the id as a
     * decimal string, so an entry with the same id is replaced. The page cache holds strings, so
     * the map is parsed and re-serialised on every call.
     */
    @SuppressWarnings("unchecked")
    private void addFieldId2CacheRefFieldCache(long fieldId,Map<String,Object> refFieldMap){
        String cacheRefFields = (String) getPageCache().get("cacherefields");
        Map<String, Map<String,Object>> cacheRefFieldMap;
        if (StringUtils.isBlank(cacheRefFields)) {
            cacheRefFieldMap = new HashMap<>();
        } else {
            cacheRefFieldMap = (Map<String, Map<String,Object>>)  SerializationUtils.fromJsonString(cacheRefFields, Map.class);
        }
        cacheRefFieldMap.put(Long.toString(fieldId),refFieldMap);
        getPageCache().put("cacherefields", SerializationUtils.toJsonString(cacheRefFieldMap));
    }

    /**
     * Clears the RefField property of the edited item in the designer and decides whether the
     * removal must reach the database. If the removed field's id is in "cacherefields", it was
     * staged only in this session, so the entry is simply dropped from that map.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void deleteRefField(PropertyEvent e) {
        boolean deleteRefFieldFromDb = true;
        long deleteFieldId = 0L;
        String cacheRefFields = (String) getPageCache().get("cacherefields");
        if(StringUtils.isNotBlank(cacheRefFields)) {
            Map<String, Map<String, Object>> cacheRefFieldMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(cacheRefFields, Map.class);
            String refFieldValue = (String) e.getParam().get("RefField");
            if(StringUtils.isNotBlank(refFieldValue)) {
                Map<String, Object> refFieldMap = (Map<String, Object>) SerializationUtils.fromJsonString(refFieldValue, Map.class);
                if (refFieldMap != null && refFieldMap.size() >0 ) {
                    deleteFieldId = (long) refFieldMap.get("Id");
                    if (cacheRefFieldMap.containsKey(Long.toString(deleteFieldId))) {
                        // 删除的字段id在缓存里，直接删除缓存
                        deleteRefFieldFromDb = false;
                        cacheRefFieldMap.remove(Long.toString(deleteFieldId));
                        getPageCache().put("cacherefields", SerializationUtils.toJsonString(cacheRefFieldMap));
                    }
                }
            }
        }
        // The property is reset to an empty value whichever branch ran above.
        Map<String,Object> propMap = new HashMap<>();
        propMap.put("itemId",e.getItemId());
        propMap.put("metaType",e.getMetaType());
        propMap.put("propertyName","RefField");
        propMap.put("value","");
        FormDesigner designer = (FormDesigner) this.getView().getControl(getDesignerKey());
        designer.setProperty(propMap);
        // Runs whenever the removed field was not staged in this session. Only when no id was
        // resolved above is the value parsed again here, and the "\"\"" test skips a serialised
        // empty string. The resulting id, or 0 when nothing parsed, is added to the delete set.
        if(deleteRefFieldFromDb){
            Object refFieldObject = e.getParam().get("RefField");
            if(deleteFieldId == 0L && refFieldObject instanceof String && StringUtils.isNotBlank(refFieldObject) && !"\"\"".equals(refFieldObject)){
                Map<String,Object> refFieldMap = (Map<String, Object>) SerializationUtils.fromJsonString((String)refFieldObject,Map.class);
                if(refFieldMap!=null && refFieldMap.size()>0){
                    deleteFieldId = (long) refFieldMap.get("Id");
                }
            }
            Set<Object> deleteFields = new HashSet<>();
            deleteFields.add(deleteFieldId);
            addFieldId2DeleteFieldCache(deleteFields);
        }
    }

    /**
     * Unions the given ids into the JSON set under "deleterefieldids", starting a new set when the
     * entry is blank; duplicate ids collapse in the set.
     */
    @SuppressWarnings("unchecked")
    private void addFieldId2DeleteFieldCache(Set<Object> deleteFieldId){
        String deleteRefFieldStr = (String) getPageCache().get("deleterefieldids");
        Set<Object> deleteIdsCache;
        if (StringUtils.isBlank(deleteRefFieldStr)) {
            deleteIdsCache = new HashSet<>();
        } else {
            deleteIdsCache = (Set<Object>)  SerializationUtils.fromJsonString(deleteRefFieldStr, Set.class);
        }
        deleteIdsCache.addAll(deleteFieldId);
        getPageCache().put("deleterefieldids", SerializationUtils.toJsonString(deleteIdsCache));
    }

  /**
   * Runs up to two independent deletes on t_meta_fieldsentry through the meta route, each limited
   * to the given entity. A blank entity number skips both. The first delete removes rows of type
   * 'R' whose fid is in the cached "deleterefieldids" set. The second removes rows whose field key
   * is in the cached "deletefiledkey" set.
   */
  private void saveDeleteField2Db(String entityNumber) {
    if (StringUtils.isNotBlank(entityNumber)) {
      String deleteRefFieldStr = (String)getPageCache().get("deleterefieldids");
      if (StringUtils.isNotBlank(deleteRefFieldStr)) {
        List<Object> fids = new ArrayList();
        // Deserialized ids may come back as strings or numbers. String ids are parsed to Long, so
        // "1024" becomes 1024L before reaching the IN list. A non-numeric string throws
        // NumberFormatException, and that exception propagates.
        Set<Object> deleteIdsCache = (Set)SerializationUtils.fromJsonString(deleteRefFieldStr, Set.class);
        for (Object id : deleteIdsCache) {
          if ((id instanceof String)) {
            fids.add(Long.valueOf((String)id));
          } else
          {
            fids.add(id);
          }
        }
        // Guards against issuing a delete when the cached set yields no ids.
        if (fids.size() > 0) {
          SqlBuilder sql = new SqlBuilder();
          sql.append("delete from t_meta_fieldsentry ", new Object[0]).appendIn("where fid", fids).appendIn(" and fentityid", new String[] { entityNumber }).append(" and ftype= 'R'", new Object[0]);
          DB.execute(DBRoute.meta, sql);
        }
      }
      String deleteFieldStr = (String)getPageCache().get("deletefiledkey");
      if (StringUtils.isNotBlank(deleteFieldStr)) {
        List<Object> fieldsNumbers = new ArrayList();
        Set<Object> cacheDeletField = (Set)SerializationUtils.fromJsonString(deleteFieldStr, Set.class);
        for (Object fieldNum : cacheDeletField) {
          // Non-string entries are dropped, so only string field keys reach the IN clause.
          if ((fieldNum instanceof String)) {
            fieldsNumbers.add(fieldNum);
          }
        }
        // If every cached entry was a non-string, the second delete is skipped entirely.
        if (fieldsNumbers.size() > 0) {
          SqlBuilder sql = new SqlBuilder();
          sql.append("delete from t_meta_fieldsentry ", new Object[0]).appendIn("where fentityid", new String[] { entityNumber }).appendIn("and ffieldkey", fieldsNumbers);
          DB.execute(DBRoute.meta, sql);
        }
      }
    }
  }

  /**
   * Replaces the combo items for the given mode, selects a default value and refreshes the
   * control. "mobile" defaults to btnmobile; every other known mode defaults to btnpc. An
   * unrecognised type changes nothing, and a null type throws from the string switch.
   */
  private void initDesignerTypeCombo(String type, ComboEdit designerType) {
    switch (type) {
      case "pc":
        designerType.setComboItems(buildTypeCombo("pc"));
        getModel().setValue("designertype", "btnpc");
        getView().updateView("designertype");
        break;
      case "mobile":
        designerType.setComboItems(buildTypeCombo("mobile"));
        getModel().setValue("designertype", "btnmobile");
        getView().updateView("designertype");
        break;
      case "all":
        designerType.setComboItems(buildTypeCombo("all"));
        getModel().setValue("designertype", "btnpc");
        getView().updateView("designertype");
        break;
      case "special":
        designerType.setComboItems(buildTypeCombo("special"));
        getModel().setValue("designertype", "btnpc");
        getView().updateView("designertype");
        break;
      case "onlybill":
        designerType.setComboItems(buildTypeCombo("onlybill"));
        getModel().setValue("designertype", "btnpc");
        getView().updateView("designertype");
        break;
    }
  }

  /**
   * Items are always added in the same order, so the first item is the default view. For example,
   * "special" yields only the form item (btnpc) and the mobile list item (btnmobilelist). An
   * unknown type yields an empty list.
   */
  private List<ComboItem> buildTypeCombo(String designerType) {
    List<ComboItem> comboItems = new ArrayList(4);
    ComboItem pcForm = new ComboItem(ResManager.getLocaleString("表单", "FormDesignerPlugin_50", "bos-designer-plugin"), "btnpc");
    ComboItem pcList = new ComboItem(ResManager.getLocaleString("列表", "FormDesignerPlugin_51", "bos-designer-plugin"), "btnpclist");
    ComboItem mobileForm = new ComboItem(ResManager.getLocaleString("移动表单", "FormDesignerPlugin_52", "bos-designer-plugin"), "btnmobile");
    ComboItem mobileList = new ComboItem(ResManager.getLocaleString("移动列表", "FormDesignerPlugin_53", "bos-designer-plugin"), "btnmobilelist");
    if ("all".equals(designerType)) {
      comboItems.add(pcForm);
      comboItems.add(pcList);
      comboItems.add(mobileForm);
      comboItems.add(mobileList);
    } else if ("mobile".equals(designerType)) {
      comboItems.add(mobileForm);
      comboItems.add(mobileList);
    } else if ("pc".equals(designerType)) {
      comboItems.add(pcForm);
      comboItems.add(pcList);
    } else if ("special".equals(designerType)) {
      comboItems.add(pcForm);
      comboItems.add(mobileList);
    } else if ("onlybill".equals(designerType)) {
      comboItems.add(pcForm);
    }
    return comboItems;
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    // Only a change to the designertype field switches views; all other properties are handled by
    // the superclass alone.
    if ("designertype".equalsIgnoreCase(e.getProperty().getName())) {
      String designerType = (String)getModel().getValue("designertype");
      switch (designerType) {
        case "btnpc":
          // btnpc calls back() unconditionally. The other modes first commit the current
          // sub-designer and switch only if that commit returns true, so a failed commit leaves
          // the current view in place.
          back();
          break;
        case "btnpclist":
          if (commitSubDesignerData()) {
            changeView("ListMeta");
            // The PC list view uses the "btnjs" script button and hides the user guide. Both
            // mobile views use "btnjsmob" and show the user guide.
            showJSBtn("btnjs");
            getView().setVisible(Boolean.FALSE, new String[] { "userguide" });
          }
          break;
        case "btnmobile":
          if (commitSubDesignerData()) {
            changeView("MobMeta");
            showJSBtn("btnjsmob");
            getView().setVisible(Boolean.TRUE, new String[] { "userguide" });
          }
          break;
        case "btnmobilelist":
          if (commitSubDesignerData()) {
            changeView("MobListMeta");
            showJSBtn("btnjsmob");

            getView().setVisible(Boolean.TRUE, new String[] { "userguide" });
          }
          break;
      }

    }
  }

  /**
   * Returns true when the first non-space character is '<'; for example, "  <root/>" stops at
   * index 2 and returns true. Only the ' ' character is skipped, so a leading tab or newline makes
   * the result false.
   */
  private boolean isXML(String localeXml) {
    if (StringUtils.isBlank(localeXml)) return false;
    int index;
    // The loop body is empty on purpose; the loop only advances index past leading spaces.
    for (index = 0; index < localeXml.length() && localeXml.charAt(index) == ' '; index++);


    return (localeXml.charAt(index) == '<');
  }

  public void afterAddElement(AddElementEvent event) {
    try {
      // The flag is stored as the string "true". A missing value or any other value skips
      // list-field handling.
      String supportBatchEdit = (String)getPageCache().get("isSupportBatchEdit");
      if (!"true".equals(supportBatchEdit)) {
        return;
      }
      Map<String, Object> params = event.getEntityParams();
      ListFieldHandler handler = new ListFieldHandler(params, getView());
      handler.handleListField();
    } catch (Exception e) {
      log.error("add element error", e);
    }
  }

  /**
   * Uses the same batch-edit gate as afterAddElement. It also returns when no sync info is cached,
   * or when both the grid-field and scheme-filter maps are empty. This way ListFieldSync is built
   * only when there is something to sync.
   */
  private void syncListField(Map<String, Object> content) {
    String supportBatchEdit = (String)getPageCache().get("isSupportBatchEdit");
    if (!"true".equals(supportBatchEdit)) {
      return;
    }
    ListFieldSyncInfo listFieldSyncInfo = getListFieldSyncInfo();
    if ((listFieldSyncInfo == null) || ((listFieldSyncInfo.getListGridFieldIdMap().isEmpty()) &&
      (listFieldSyncInfo.getListSchemeFilterFieldIdMap().isEmpty())))
      return;
    ListFieldSync listFieldSync = new ListFieldSync(content, listFieldSyncInfo);
    listFieldSync.syncField();
  }

  /**
   * Returns null when the cache holds no entry; otherwise deserializes the cached JSON into a new
   * object.
   */
  private ListFieldSyncInfo getListFieldSyncInfo() {
    String listFieldSyncInfo = (String)getPageCache().get("listFieldSyncInfo");
    if (StringUtils.isBlank(listFieldSyncInfo)) {
      return null;
    }
    return (ListFieldSyncInfo)SerializationUtils.fromJsonString(listFieldSyncInfo, ListFieldSyncInfo.class);
  }

  /**
   * When adding fields is locked, only the tip is shown and no dialog opens. Otherwise the modal
   * form receives the field type, the cached model type and the designer's "entitymeta" serialized
   * as JSON. That JSON is an empty string when the content or the entry is absent.
   */
  public void beforeAddControl(BeforeAddControlEvent event)
  {
    if (checkLockAddField()) {
      return;
    }
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("custom_addentityfield");
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    parameter.setCustomParam("fieldType", event.getFieldType());
    parameter.setCustomParam("modelType", getPageCache().get("modelType"));
    FormDesigner designer = (FormDesigner)event.getSource();
    Map<String, Object> designerContent = designer.getContent();
    String entityContextJson = "";
    if (designerContent != null) {
      Object entityContextObj = designerContent.get("entitymeta");
      if (entityContextObj != null) {
        entityContextJson = SerializationUtils.toJsonString(entityContextObj);
      }
    }
    parameter.setCustomParam("entityContext", entityContextJson);
    // The dialog's result returns to this plugin under the action key "beforeAddControl_callBack".
    CloseCallBack closeCallBack = new CloseCallBack(this, "beforeAddControl_callBack");
    parameter.setCloseCallBack(closeCallBack);
    getView().showForm(parameter);
  }

  /**
   * Loads entity metadata by the cached id and reads the "AddField" lock under "OtherConfig" for
   * the cached model type. It returns true, after showing the tip, only when the lock type is
   * lock; any other lock type allows adding.
   */
  private boolean checkLockAddField() {
    EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta((String)getPageCache().get("id"), MetaCategory.Entity);
    ExtLockTypeEnum addFieldLockType = ExtensibleDao.getExtOtherConfigLockType(entityMetadata, "OtherConfig", (String)getPageCache().get("modelType"), "AddField");
    if (ExtLockTypeEnum.lock.equals(addFieldLockType)) {
      getView().showTipNotification(ResManager.getKDString("CusDevDesignerPlugin_32", "bos-custom-devportal-plugin", new Object[0]));
      return true;
    }
    return false;
  }
}
