/*
 * Copies a designer form together with its entity metadata into a new form, and tidies the copy so
 * it shares nothing the source owned. copyMeta drives the work. It reads the source form and
 * entity metadata through MetadataDao and gives the form a new id. It then re-keys or creates the
 * JS plugins, copying their scripts through SaveServiceHelper. Next it applies the app's dbroute,
 * ISV and region, and strips non-inherited plugins, table names and link settings. It returns the
 * built design map. A static block holds the system template numbers and a number-check flag that
 * is re-read when the configuration changes.
 */
package kd.bos.designer.dao;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.devportal.business.devlang.IDevLangMetadataDao;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.kflow.api.IFlowDesignService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.MetaBuildContext;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.dao.converter.IMetadataConverter;
import kd.bos.metadata.dao.converter.PrintMetadataConverter;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.LinkSet;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * Public designer data access for metadata copy. localeId, an instance field defaulting to zh_CN,
 * names plain-string copies and selects the locale for buildDesignMeta.
 */
@SdkPublic
public class DesignerData {
    private static final Log logger = LogFactory.getLog(DesignerData.class);
    // 本地化id
    private String localeId = "zh_CN";

    /**
     * The %s receives a table name, and the two ? parameters bind the app id and then the form id,
     * in that order.
     */
    private static final String UPDATE_SQL = "update %s set  fbizappid = ? where fformid = ?";
    private static final String TABLENAME = "t_meta_bizunitrelform";
    private static final String[] NUMBERS = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    protected static final String MODEL_TYPE = "modelType";
    private static final String BIZ_APPID = "bizappid";
    private static final String ENTITY_ID = "entityId";
    private static final String DB_ROUTE = "dbroute";
    protected static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String DESIGNER_DATA_1 = "DesignerData_1";
    protected static final String FORM_META = "formmeta";
    private static final String MODEL_TYPE_1 = "ModelType";
    private static final String SUCCESS = "success";
    private static final String ERRORS = "errors";
    private static final String TABLE_NAME = "TableName";
    protected static final String FIELD_KEY = "FieldKey";
    private static final String BOS_METADATA = "bos-metadata";
    private static final String BASE_FORM_MODEL = "BaseFormModel";
    private static final String FIELD_NAME = "FieldName";
    private static final String FID = "fid";

    private static final Log log = LogFactory.getLog(DesignerData.class);

    /**
     * Numbers of the built-in system templates, filled once in the static block.
     * changeHiddenToInvisible compares a parent template's number against this list.
     */
    private static final List<String> SYS_TPL_LIST = new ArrayList<>();

    /**
     * Weak interner, so equal strings resolve to one canonical instance that can still be
     * garbage-collected once no caller holds it.
     */
    static final Interner<String> METALOCK = Interners.newWeakInterner();
    private static String checkNumber = "designer.save.ignorechecknumber";
    /**
     * Written by the static block and by the change listener, and read nowhere in this class.
     */
    private static boolean ignoreCheckNumber = false;

    static {
        SYS_TPL_LIST.add("bos_basegrouporgtpl");// 分类树单据
        SYS_TPL_LIST.add("bos_basegrouptpl");// 卡片树分组
        SYS_TPL_LIST.add("bos_baseorgtpl");// 卡片树组织
        SYS_TPL_LIST.add("bos_basetpl");// 基础资料单据
        SYS_TPL_LIST.add("bos_basetreeorgtpl");// 树形节点组织
        SYS_TPL_LIST.add("bos_basetreetpl");// 树形单据
        SYS_TPL_LIST.add("bos_billorgtpl");// 业务单据-组织隔离
        SYS_TPL_LIST.add("bos_billtpl");// 业务单据

        SYS_TPL_LIST.add("bos_appparametertpl"); // 应用级自定义参数
        SYS_TPL_LIST.add("bos_billparametertpl");// 单据级自定义参数
        SYS_TPL_LIST.add("bos_billtypeparametertpl");// 单据类型级自定义参数
        SYS_TPL_LIST.add("bos_cloudparametertpl"); // 云级自定义参数
        SYS_TPL_LIST.add("bos_listoptiontpl");// 列表通用选项
        SYS_TPL_LIST.add("bos_orgoptiontpl"); // 组织级选项
        SYS_TPL_LIST.add("bos_useroptiontpl"); // 用户级选项

        // 报表
        SYS_TPL_LIST.add("bos_commfilterrpttpl"); // 经典报表过滤条件
        SYS_TPL_LIST.add("bos_grouprpttpl"); // 经典报表分组
        SYS_TPL_LIST.add("bos_rptqingtpl"); // 轻应用报表
        SYS_TPL_LIST.add("bos_rpttpl"); // 经典报表

        SYS_TPL_LIST.add("bos_card_template_new");
        SYS_TPL_LIST.add("bos_dialogtpl"); // 对话框
        SYS_TPL_LIST.add("bos_dialogtpl_middle"); // 通用对话框模板
        SYS_TPL_LIST.add("bos_portal_apphome_grid");// 通用首页
        SYS_TPL_LIST.add("bos_portal_gridcontainer");
        SYS_TPL_LIST.add("bos_wizardtpl"); // 向导

        SYS_TPL_LIST.add("bos_mobiletpl"); // 移动端基础单据
        SYS_TPL_LIST.add("bos_personalinfotpl");// 我的模板

        SYS_TPL_LIST.add("bos_reimbursetpl"); // 业务中台费用申请单据
        SYS_TPL_LIST.add("bos_logbilltpl"); // 审计追踪

        // A missing or non-"true" property parses to false, so the number check is kept unless the
        // property is exactly true, ignoring case.
        ignoreCheckNumber = Boolean.parseBoolean(System.getProperty(checkNumber));
        // 配置变更时重新读取是否忽略编码校验
        ConfigurationUtil.observeChange(checkNumber, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // The listener ignores newValue and parses the system property again, so the flag
                // reflects whatever the property holds when the change fires.
                DesignerData.ignoreCheckNumber = Boolean.parseBoolean(System.getProperty(DesignerData.checkNumber));
            }
        });
    }

    /**
     * Filled lazily by getKFlowService and reused by later calls on the same instance.
     */
    private IFlowDesignService flowService = null;

    private IMetadataConverter getMetadataConverter(String modeType, Map<String, Object> content) {
        // Overload that never restores language-difference versions.
        return getMetadataConverter(modeType, content, false);
    }

    // restoreDiff：是否还原语言差异版本
    private IMetadataConverter getMetadataConverter(String modeType, Map<String, Object> content, boolean restoreDiff) {
        IMetadataConverter converter;
        // A null modeType throws NullPointerException here. "PrintModel" gets the print converter,
        // and every other type gets the converter supplied by the dev-language metadata DAO for
        // this content.
        if (modeType.equals("PrintModel")) {
            // 打印模板元数据转换器
            converter = new PrintMetadataConverter();
        } else {
            // 表单元数据转换器
            IDevLangMetadataDao devLangMetadataDao = IDevLangMetadataDao.create(content);
            // The next line casts this converter to FormMetadataConverter, so the DAO must return
            // that type or a ClassCastException follows. restoreDiff only takes effect on this
            // branch.
            converter = devLangMetadataDao.getFormMetadataConverter();

            ((FormMetadataConverter) converter).setRestoreDiffLang(restoreDiff);
        }

        return converter;
    }

    private IFlowDesignService getKFlowService() {

        // Looks the service up only on the first call, then caches it in flowService.
        if (this.flowService == null) {
            this.flowService = (IFlowDesignService) ServiceFactory.getService(IFlowDesignService.class);
        }

        return this.flowService;
    }

    /* 复制单据元数据 */
    public Map<String, Object> copyMeta(Map<String, Object> parameters) {
        // Expects the keys modelType, id (the new form key), name, srcFormId, bizappid, parentId
        // and optionally mobListEntityId.
        String modelType = (String)parameters.get("modelType");
        String key = (String)parameters.get("id");
        Object objName = parameters.get("name");
        LocaleString name = null;
        // Normalises the name to a LocaleString. For example, an OrmLocaleValue holding zh_CN and
        // en_US is copied entry by entry into a map. Any other object is cast to String and stored
        // under localeId, so a different type throws ClassCastException.
        if (objName instanceof LocaleString) {
            name = (LocaleString) objName;
        } else if (objName instanceof OrmLocaleValue) {
            Map<String, String> localNameMap = new HashMap<>(16);
            for (String loId : ((OrmLocaleValue) objName).keySet()) {
                localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
            }
            name = LocaleString.fromMap(localNameMap);
        } else {
            name = new LocaleString(localeId, (String) objName);
        }
        String srcFormId = (String)parameters.get("srcFormId");
        String bizappid = (String)parameters.get("bizappid");
        String parentId = (String)parameters.get("parentId");
        // The cast assumes the source id resolves to FormMetadata.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(srcFormId, MetaCategory.Form);

        // Only forms whose id equals their entity id can be copied; any other source form is
        // rejected before anything changes.
        if (!StringUtils.equals(formMeta.getId(), formMeta.getEntityId())) {
            throw new KDException(BosErrorCode.bOS,  String.format("Error:%s", ResManager.loadKDString("该类型单据不支持复制。", "DesignerData_89", "bos-designer-plugin")));
        }

        // The new id, key and name must be set before repairJsPluginForCopyMeta runs, because that
        // method builds plugin class names and script numbers from them.
        formMeta.setId(DBServiceHelper.genStringId());
        formMeta.setModelType(modelType);
        formMeta.setParentId(parentId);
        formMeta.setKey(key);
        formMeta.setName(name);
        repairJsPluginForCopyMeta(formMeta, bizappid);
        String entityId = formMeta.getEntityId();
        // The entity is still read with the source entity id. Its id is then switched to the new
        // form id, which the following reassignment of entityId mirrors.
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao
                .readMeta(entityId, MetaCategory.Entity);
        entityMeta.setId(formMeta.getId());
        entityMeta.setModelType(modelType);
        // 不再作为模板
        entityMeta.getRootEntity().setTemplate(false);
        // 设置默认页面配置
        if (entityMeta.getRootEntity() instanceof BillEntity) {
            ((BillEntity) entityMeta.getRootEntity()).setDefaultPageSetting("{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
        }
        entityId = formMeta.getId();
        // 关联mobListEntityId实体
        String mobListEntityId = (String)parameters.get("mobListEntityId");
        if (StringUtils.isNotBlank(mobListEntityId)) {
            // Links the list control to the given mobile list entity only when the form contains
            // this item.
            BillListAp billListAp = (BillListAp) formMeta.getItem("1DRUs1sCNW");
            if (billListAp != null) {
                billListAp.setEntityId(mobListEntityId);
            }
        }
        DynamicObject bizappObj = null;
        // A blank bizappid leaves bizappObj null, and the method then throws. By that point,
        // repairJsPluginForCopyMeta may already have saved copied JS scripts.
        if (StringUtils.isNotBlank(bizappid)) {
            bizappObj = BusinessDataServiceHelper.loadSingle(bizappid,
                    "bos_devportal_bizapp", "industry,dbroute");
        }
        entityMeta.setKey(key);
        entityMeta.setName(name);
        entityMeta.getRootEntity().setKey(key);
        // 特殊处理审计追踪路由
        if (bizappObj != null){
            String dbRoute = bizappObj.getString(DB_ROUTE);
            if ("LogBillFormModel".equals(modelType)) {
                if (StringUtils.isEmpty(entityMeta.getRootEntity().getdbRoute())) {
                    entityMeta.getRootEntity().setdbRoute(dbRoute);
                }
            } else {
                entityMeta.getRootEntity().setdbRoute(dbRoute);
            }
        } else {
            throw new KDException(BosErrorCode.bOS,  String.format("Error:%s", ResManager.loadKDString("bizappid为空。", "DesignerData_0", "bos-designer-plugin")));
        }
        formMeta.setBizappId(bizappid);
        entityMeta.setBizappId(bizappid);
        // Binding happens only after the entity's id, key, name, route and app are final.
        // setEntityId then points the form at the new id.
        formMeta.bindEntityMetadata(entityMeta);
        formMeta.setEntityId(entityId);
        // 标记为页面复制场景
        MetaBuildContext context = new MetaBuildContext();
        // Marks the build as a page copy rather than a new page, so the metadata build can tell
        // the two apart.
        context.setNewPage(false);
        context.setCopyPage(true);
        formMeta.setBuildContext(context);

        // The copy requires a registered ISV on the data centre; a blank ISV id aborts the copy.
        // The same id is stamped on both metadata objects.
        String currentIsv = ISVService.getISVInfo().getId();
        if (StringUtils.isBlank(currentIsv)) {
            throw new KDException(BosErrorCode.bOS, new Object[]{ResManager.loadKDString(
                    ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。", "DesignerData_105", "bos-designer-plugin"),
                    DESIGNER_DATA_1, "bos-designer-plugin")});
        }

        entityMeta.setIsv(currentIsv);
        formMeta.setIsv(currentIsv);

        // One region value is generated and shared by the entity and the form, so both carry the
        // same region.
        String envRegion = DevportalCommonUtil.genEnvRegion();
        entityMeta.setEnvRegion(envRegion);
        formMeta.setEnvRegion(envRegion);

        // 部分不支持复制的属性做特别处理
        removeNotSupportCopyProperties(formMeta);
        // 表单属性默认不允许继承和被继承
        if (AppUtils.acctIsvIsKingdee(false) && formMeta.getRootAp() != null) {
            // Only applies when the AppUtils account/ISV check passes and the form has a root AP.
            formMeta.getRootAp().setEnableExtendProperty(false);
            formMeta.getRootAp().setEnableInheritProperty(false);
        }

        // Nothing is saved here; the caller receives the design map built in localeId.
        Map<String, Object> buildDesignMeta = formMeta.buildDesignMeta(localeId);
        return buildDesignMeta;
    }

    /**
     * Run after the entity has been bound, because all three helpers reach the entity metadata
     * through the form.
     */
    private void removeNotSupportCopyProperties(FormMetadata formMetadata) {
        removePluginProperty(formMetadata);
        removeTableProperty(formMetadata.getEntityMetadata());
        removeLinkSetProperty(formMetadata.getEntityMetadata());
    }

    /**
     * Casts the root AP to FormAp, so every copied form must have one.
     */
    private void removePluginProperty(FormMetadata formMetadata) {
        FormAp rootAp = (FormAp) formMetadata.getRootAp();
        // Keeps inherited plugins and drops the form's own ones. JS plugins are a separate list
        // that repairJsPluginForCopyMeta has already handled.
        rootAp.getPlugins().removeIf(plugin -> !plugin.isInherit());
        if (rootAp instanceof BillFormAp) {
            // 引入的子元模型移除插件列表
            FormMetadata listMeta = ((BillFormAp) rootAp).getListMeta();
            if (listMeta != null && listMeta.getRootAp() != null) {
                listMeta.getRootAp().getPlugins().removeIf(plugin -> !plugin.isInherit());
            }
            FormMetadata mobMeta = ((BillFormAp) rootAp).getMobMeta();
            if (mobMeta != null && mobMeta.getRootAp() != null) {
                mobMeta.getRootAp().getPlugins().removeIf(plugin -> !plugin.isInherit());
            }
            FormMetadata mobListMeta = ((BillFormAp) rootAp).getMobListMeta();
            if (mobListMeta != null && mobListMeta.getRootAp() != null) {
                mobListMeta.getRootAp().getPlugins().removeIf(plugin -> !plugin.isInherit());
            }
        }
        EntityMetadata entityMetadata =  formMetadata.getEntityMetadata();
        MainEntity rootEntity = entityMetadata.getRootEntity();
        // Operation plugins follow the same rule: only inherited ones survive.
        List<Operation> operations = rootEntity.getOperations();
        for (Operation operation : operations) {
            operation.getPlugins().removeIf(plugin -> !plugin.isInherit());
        }

        // Basedata controllers exist only on BaseEntity roots and are filtered like plugins.
        if (rootEntity instanceof BaseEntity) {
            ((BaseEntity)rootEntity).getBasedataControllers().removeIf(plugin -> !plugin.isInherit());
        }
    }

    /**
     * Clears the table name of the main entity, every entry entity and every multi-basedata field,
     * so the copy does not keep the source's table names.
     */
    private void removeTableProperty(EntityMetadata entityMetadata) {
        List<EntityItem<?>> items = entityMetadata.getItems();
        for (EntityItem<?> item: items) {
            if (item instanceof MainEntity) {
                ((MainEntity)item).setTableName(null);
            } else if (item instanceof EntryEntity) {
                ((EntryEntity)item).setTableName(null);
            } else if (item instanceof MulBasedataField){
                ((MulBasedataField)item).setTableName(null);
            }
        }
    }

    /**
     * Bill entities get an empty LinkSet, dropping all link settings copied from the source. Other
     * root types are left unchanged.
     */
    private void removeLinkSetProperty(EntityMetadata entityMetadata) {
        MainEntity rootEntity = entityMetadata.getRootEntity();
        if (rootEntity instanceof BillEntity) {
            ((BillEntity)rootEntity).setLinkSet(new LinkSet());
        }
    }

    /**
     * Reads the already-updated id, key and name. For a form with id abc and key demo_bill, the
     * class prefix is abc_ and the script number demo_bill. A mobile root gives abc_mob_ and
     * demo_bill_mob instead.
     */
    private void repairJsPluginForCopyMeta(FormMetadata formMetadata, String bizAppId) {
        FormAp rootAp = (FormAp)formMetadata.getRootAp();
        String formId = formMetadata.getId();
        String formNumber = formMetadata.getKey();
        LocaleString formName = formMetadata.getName();
        String classNamePrefix = formId + "_";
        String scriptNumber = formNumber;
        if (rootAp instanceof MobileFormAp || rootAp instanceof  MobileBillFormAp) {
            classNamePrefix = formId + "_mob_";
            scriptNumber = formNumber + "_mob";
        }
        checkJsPlugin(rootAp, classNamePrefix, scriptNumber, formName, bizAppId);

        // A bill form also carries mobile, list and mobile-list sub-metas. Each one gets its own
        // suffix, so their class names and script numbers never collide with the main form's.
        if (rootAp instanceof BillFormAp) {
            BillFormAp billFormAp = (BillFormAp) rootAp;
            repairItemMetaJsPlugin(billFormAp.getMobMeta(), formId + "_mob_", formNumber + "_mob", formName, bizAppId);
            repairItemMetaJsPlugin(billFormAp.getListMeta(), formId + "_list_", formNumber + "_list", formName, bizAppId);
            repairItemMetaJsPlugin(billFormAp.getMobListMeta(), formId + "_moblist_", formNumber + "_moblist", formName, bizAppId);
        }
    }

    /**
     * A null sub-meta, an empty item list or a first item that is not a FormAp leaves the sub-meta
     * untouched.
     */
    private void repairItemMetaJsPlugin(FormMetadata itemMeta, String classNamePrefix, String scriptNumber, LocaleString formName, String bizAppId) {
        if (itemMeta != null) {
            List<ControlAp<?>> items =  itemMeta.getItems();
            if (!CollectionUtils.isEmpty(items) && items.get(0) instanceof FormAp) {
                FormAp formAp =  (FormAp)items.get(0);
                checkJsPlugin(formAp, classNamePrefix, scriptNumber, formName, bizAppId);
            }
        }
    }

    /**
     * Gives the form one JS plugin of its own. Either the first non-inherited plugin is re-keyed,
     * or a fresh one is appended when none exists.
     */
    private void checkJsPlugin(FormAp formAp, String classNamePrefix, String scriptNumber, LocaleString formName, String bizAppId) {
        List<Plugin> jsPlugins = formAp.getJsPlugins();
        // Stays false when the list is empty or holds only inherited plugins, which triggers the
        // append branch.
        boolean hasSelfJsPlugin = false;
        if (!CollectionUtils.isEmpty(jsPlugins)) {
            // 只处理第一个非继承的js插件
            for (Plugin jsPlugin: jsPlugins) {
                // 继承js插件不做处理
                if (jsPlugin.isInherit()) {
                    continue;
                }
                hasSelfJsPlugin = true;
                // The source key is kept so the source script record can be loaded after the
                // plugin takes its new random key.
                String sourcePk = jsPlugin.getFpk();
                String targetPk = Uuid8.generateShortUuid();
                // 随机生成id，替换引用插件关联
                jsPlugin.setFpk(targetPk);
                // For example, prefix abc_ and key k1 give the class name abc_k1; the same key
                // becomes the id of the copied script record.
                String className = classNamePrefix + targetPk;
                jsPlugin.setClassName(className);
                jsPlugin.setSourceName(formName);
                jsPlugin.setSourceNumber(scriptNumber);
                // 复制源JS脚本
                DynamicObject sourceJsPlugin = BusinessDataServiceHelper.loadSingleFromCache(sourcePk, "ide_pluginscript");
                // When no script exists for the source key, the plugin is still re-keyed but no
                // script record is written.
                if (sourceJsPlugin != null) {
                    copyJsPlugin(targetPk, sourceJsPlugin, scriptNumber, className, bizAppId);
                }
                // Later non-inherited plugins keep their source keys and class names.
                break;
            }
        }
        if (!hasSelfJsPlugin) {
            Plugin initialJsPlugin = new Plugin();
            // The row key equals the current list size. For example, a list holding two inherited
            // plugins gives the new plugin row key 2.
            initialJsPlugin.setRowKey(formAp.getJsPlugins().size());
            initialJsPlugin.setEnabled(true);
            String fpk = Uuid8.generateShortUuid();
            initialJsPlugin.setFpk(fpk);
            String className = classNamePrefix + initialJsPlugin.getFpk();
            initialJsPlugin.setClassName(className);
            initialJsPlugin.setSourceNumber(scriptNumber);
            initialJsPlugin.setSourceName(formName);
            formAp.getJsPlugins().add(initialJsPlugin);
        }
    }

    /**
     * Saves a new ide_pluginscript row whose id is the plugin's new key. The script content and
     * bizunitid come from the source row, and bizappid comes from the target app.
     */
    private void copyJsPlugin(String jsPluginPk, DynamicObject sourceJsPlugin, String scriptNumber, String className, String bizAppId) {
        DynamicObject scriptDynamicObj = BusinessDataServiceHelper.newDynamicObject("ide_pluginscript");
        scriptDynamicObj.set("id", jsPluginPk);
        // The name is used as both the script name and the script number. For example, script
        // number demo_bill and key k1 give demo_bill_JSScript_k1.
        String name = String.format("%s_JSScript_%s", scriptNumber, jsPluginPk);
        scriptDynamicObj.set("txt_scriptname", name);
        scriptDynamicObj.set("txt_scriptnumber", name);
        scriptDynamicObj.set("cmb_ftype", "1");
        scriptDynamicObj.set("cbox_script_type", "14");
        scriptDynamicObj.set("txt_scriptcontext_tag", sourceJsPlugin.getString("txt_scriptcontext_tag"));
        scriptDynamicObj.set("bizappid", bizAppId);
        scriptDynamicObj.set("bizunitid", sourceJsPlugin.getString("bizunitid"));
        scriptDynamicObj.set("creater", RequestContext.get().getCurrUserId());
        scriptDynamicObj.set("modifier", RequestContext.get().getCurrUserId());
        String formatStr = "yyyy-MM-dd HH:mm:ss";
        // Formatting and reparsing drops milliseconds, so 12:30:45.678 is stored as 12:30:45.0.
        // Creation and modification dates share this one value.
        Timestamp timestamp = Timestamp.valueOf(new SimpleDateFormat(formatStr).format(new Date()));
        scriptDynamicObj.set("createdate", timestamp);
        scriptDynamicObj.set("modifydate", timestamp);
        scriptDynamicObj.set("isv", ISVService.getISVInfo().getId());
        scriptDynamicObj.set("classname", className);
        scriptDynamicObj.set("enginetype", "2");
        // 利用SaveServiceHelper保存JS脚本插件数据
        SaveServiceHelper.save(new DynamicObject[] {scriptDynamicObj});
    }

    /**
     * 继承的普通模版中单据隐藏控件转为不可见控件
     */
    private void changeHiddenToInvisible(String parentId, FormMetadata formMeta) {
        // Does nothing without a parent id or form metadata.
        if (StringUtils.isBlank(parentId) || formMeta == null) {
            return;
        }

        // Looks the parent up by id in bos_formmeta through the cache, fetching only its number.
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", parentId)};
        // bos_formmeta 中包含表单动态对象
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "number", qFilters);
        // An unknown parent id produces an empty map, and nothing is changed.
        if (map.isEmpty()) {
            return;
        }
        ArrayList<DynamicObject> arrayList = new ArrayList<>(map.values());
        // A filter on id matches at most one form, so the first value is the parent template.
        DynamicObject tplInfo = arrayList.get(0);
        String number = tplInfo.getString("number");
        // Only parents whose number is one of the system templates have their hidden controls
        // turned invisible. Forms inheriting any other parent are left as they are.
        if (StringUtils.isNotBlank(number) && SYS_TPL_LIST.contains(number)) {
            changeHiddenToInvisibleHandler(formMeta.getItems());
        }

    }

}
