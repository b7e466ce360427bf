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
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.collect.BosCaseInsensitiveMap;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcXMLWriter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.business.devlang.DevLangParamUtil;
import kd.bos.devportal.business.devlang.IDevLangMetadataDao;
import kd.bos.devportal.business.page.PageRebuild;
import kd.bos.devportal.common.extplugin.IDesignerDataExtPlugin;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.devportal.common.extplugin.event.DesignerDataCheckEvent;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.SummaryToField;
import kd.bos.entity.datamodel.DefaultValueCalculator;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.UrlUtil;
import kd.bos.isv.ISVService;
import kd.bos.kflow.api.IFlowDesignService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.MetaBuildContext;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.balance.checker.BalanceTbChecker;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.dao.converter.IMetadataConverter;
import kd.bos.metadata.dao.converter.PrintMetadataConverter;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.IWideTableMainEntity;
import kd.bos.metadata.entity.LinkSet;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.GroupField;
import kd.bos.metadata.entity.businessfield.ItemClassField;
import kd.bos.metadata.entity.businessfield.ItemClassTypeField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.EmailField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.GeoPointField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.StepperField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.entity.operation.KFlowOpParameter;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.extensible.LightExt;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.ExchangeRateGroupCheckUtil;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.form.control.HtmlAp;
import kd.bos.metadata.form.control.HyperlinkAp;
import kd.bos.metadata.form.mcontrol.MobCommonBaseDataFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonCheckBoxFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonDateFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonFilterColumnAp;
import kd.bos.metadata.form.mcontrol.mobtable.MobTableAp;
import kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.MobTableColumnAp;
import kd.bos.metadata.form.rule.FormRule;
import kd.bos.metadata.kflow.enums.RuleType;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.MobileListAp;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.metadata.report.ReportFilterAp;
import kd.bos.metadata.report.ReportListAp;
import kd.bos.mservice.svc.attach.IAttachmentCountField;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.sdk.annotation.SdkPublic;
import org.apache.commons.beanutils.ConvertUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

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
     * Written by the static block and by the change listener, and read by isCheckNumber, which
     * returns its inverse.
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
        // A blank bizappid leaves bizappObj null, and the method then throws before
        // repairJsPluginForCopyMeta saves any copied JS scripts.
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
        repairJsPluginForCopyMeta(formMeta, bizappid);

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

    /**
     * Recursive pass that turns every control flagged hidden into a visible-flagged but invisible
     * control, descending into ContainerAp children at any depth. A null or empty list returns at
     * once, which also ends the recursion at empty containers.
     */
    private void changeHiddenToInvisibleHandler(List<ControlAp<?>> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        for (ControlAp item : items) {
            if (item.isHidden()) {
                item.setHidden(false);
                item.setInvisible(true);
            }
            if (item instanceof ContainerAp) {
                changeHiddenToInvisibleHandler(((ContainerAp) item).getItems());
            }
        }
    }

    /**
     * 创建空白模型
     *
     * @param parameters 参数对象
     * @return 空白模型实例
     */
    public FormMetadata createBlankMetadata(Map<String, Object> parameters) {
        IDevLangMetadataDao metadataDao = IDevLangMetadataDao.create();
        // Values come out of the map by cast, so a value of the wrong type throws
        // ClassCastException. A name that is neither LocaleString nor OrmLocaleValue is cast to
        // String, and null becomes a LocaleString holding null.
        String modelType = (String) parameters.get("modelType");
        String key = (String) parameters.get("id");
        Object objName = parameters.get("name");
        LocaleString name = null;
        if (objName instanceof LocaleString) {
            name = (LocaleString) objName;
        } else if (objName instanceof OrmLocaleValue) {
            // Copies every locale entry, so {zh_CN: 名称, en_US: Name} becomes a two-locale
            // LocaleString.
            Map<String, String> localNameMap = new HashMap<>(16);
            for (String loId : ((OrmLocaleValue) objName).keySet()) {
                localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
            }
            name = LocaleString.fromMap(localNameMap);
        } else {
            name = new LocaleString(localeId, (String) objName);
        }
        String parentId = (String) parameters.get("parentId");
        Object layoutObj = parameters.get("islayout");
        String bizappid = (String) parameters.get("bizappid");
        String devType = (String) parameters.get("devType");
        // A missing or blank devType becomes "0". Only "2" marks an extension, which makes later
        // reads use base metadata and skips template generation.
        devType = StringUtils.isBlank(devType) ? "0" : devType;
        boolean isExt = "2".equals(devType);
        boolean isLayout = false;
        // islayout, when present, must be a Boolean because it is unboxed by cast.
        if (layoutObj != null) {
            isLayout = (boolean) layoutObj;
        }
        // A mobile list or report with no parent gets a fixed default parent. For a mobile list
        // this also forces the non-layout path.
        if (StringUtils.isBlank(parentId)) {
            if ("MobileListModel".equals(modelType)) {
                parentId = "766c473d000001ac";
                isLayout = false;
            } else if ("ReportFormModel".equals(modelType)) {
                parentId = "1b760aa100003bac";
            }
        }
        EntityMetadata entityMeta;
        FormMetadata formMeta;
        // The template is used only when no parent exists, for the form here and for the entity in
        // the last branch below.
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        // 父ID为空
        if (StringUtils.isBlank(parentId)) {
            formMeta = template.getFormMetadata();
        } else {
            // Extensions start from the parent's base metadata; every other devType starts from
            // its runtime metadata.
            if (isExt) {
                formMeta = (FormMetadata) metadataDao.readBaseMeta(parentId,
                        MetaCategory.Form);
            } else {
                formMeta = (FormMetadata) metadataDao.readRuntimeMeta(parentId,
                        MetaCategory.Form);
            }
            // The fresh id keeps the copy from being saved over the parent. inheritPath is read
            // from the parent before any field is overwritten.
            formMeta.setId(DBServiceHelper.genStringId());
            String inheritPath = formMeta.getInheritPath();
            formMeta.setModelType(modelType);
            formMeta.setParentId(parentId);
            // masterId is set only when an extension is created from a non-extension parent. For
            // example, parent devType "0" with new devType "2" gives masterId = parentId, while a
            // parent already at "2" keeps the masterId it was read with.
            if ("2".equals(devType) && !"2".equals(formMeta.getDevType())) {
                formMeta.setMasterId(parentId);
            }
            formMeta.setDevType(devType);
            // 赋值继承路径
            if (!StringUtils.isEmpty(parentId)) {
                if (StringUtils.isBlank(inheritPath)) {
                    inheritPath = parentId;
                } else {
                    inheritPath = inheritPath + ',' + parentId;
                }
                formMeta.setInheritPath(inheritPath);
                setInheritFlag(formMeta.getItems());
            }
        }

        // 报表特殊处理
        if ("ReportFormModel".equals(modelType) && !StringUtils.equals(formMeta.getDevType(), "2")) {
            List<ControlAp<?>> controlApList = formMeta.getItems();
            for (ControlAp ap : controlApList) {
                if (ap instanceof ReportListAp) {
                    ((ReportListAp) ap).setColFilter(true);
                    ((ReportListAp) ap).setColSort(true);
                }
                if (ap instanceof ReportFilterAp) {
                    ((ReportFilterAp) ap).setFilterMustInput(true);
                }
            }
        }

        //赋值业务对象ID
        if (StringUtils.isNotBlank(parameters.get("srcBizObjId"))) {
            formMeta.setSrcBizObjId(parameters.get("srcBizObjId").toString());
        }
        // Key and name are set after the parent copy, so they replace the inherited values.
        formMeta.setKey(key);
        formMeta.setName(name);
        String entityId = (String) parameters.get("entityId");
        // entityId不为空
        if (StringUtils.isNotBlank(entityId)) {
            // Layout wins over extension: a layout always reads runtime entity metadata, even when
            // devType is "2".
            if (isLayout) {
                entityMeta = (EntityMetadata) metadataDao.readRuntimeMeta(entityId,
                        MetaCategory.Entity);
            } else if (isExt) {
                entityMeta = (EntityMetadata) metadataDao.readBaseMeta(entityId,
                        MetaCategory.Entity);
            } else {
                entityMeta = (EntityMetadata) metadataDao.readRuntimeMeta(entityId,
                        MetaCategory.Entity);
            }
            // 查询列表记录所绑定实体的名称
            if ("QueryListModel".equals(modelType)) {
                // A query list must have a QueryEntity root, otherwise the cast fails. entityName
                // is applied only when supplied.
                QueryEntity queryEntity = (QueryEntity) entityMeta.getRootEntity();
                if (parameters.get("entityName") != null) {
                    queryEntity.setEntityName((String) parameters.get("entityName"));
                }
            }
        } else if (StringUtils.isNotBlank(parentId)) {
            if (isLayout) {
                entityMeta = (EntityMetadata) metadataDao.readRuntimeMeta(formMeta.getEntityId(),
                        MetaCategory.Entity);
            } else if (isExt) {
                entityMeta = (EntityMetadata) metadataDao.readBaseMeta(formMeta.getEntityId(),
                        MetaCategory.Entity);
            } else {
                entityMeta = (EntityMetadata) metadataDao.readRuntimeMeta(formMeta.getEntityId(),
                        MetaCategory.Entity);
                // 按参数重新生成数据库表名
                boolean needResetTableName = Boolean.TRUE.equals(parameters.get("resetTableName"));
                if (needResetTableName) {
                    resetTableName(entityMeta);
                }
            }
            // The copied entity takes the new form's id and model type, and its root is no longer
            // marked as a template.
            entityMeta.setParentId(parentId);
            entityMeta.setId(formMeta.getId());
            entityMeta.setModelType(modelType);
            entityMeta.getRootEntity().setTemplate(false);
            // New non-extension bills start with empty page settings for all four views. The PC
            // and mobile list metadata lose their inherited listOpenLayoutBill, with null list
            // metadata skipped.
            if (entityMeta.getRootEntity() instanceof BillEntity && !isExt) {
                ((BillEntity) entityMeta.getRootEntity()).setDefaultPageSetting("{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
                FormAp rootAp = formMeta.getRootAp();
                if (rootAp instanceof BillFormAp) {
                    FormMetadata listMeta = ((BillFormAp) rootAp).getListMeta();
                    if (listMeta != null)
                        listMeta.getRootAp().setListOpenLayoutBill(null);
                    FormMetadata mobListMeta = ((BillFormAp) rootAp).getMobListMeta();
                    if (mobListMeta != null)
                        mobListMeta.getRootAp().setListOpenLayoutBill(null);
                }
            }
            setInheritFlag(entityMeta.getItems());
            entityId = formMeta.getId();

            String mobListEntityId = (String) parameters.get("mobListEntityId");
            if (StringUtils.isNotBlank(mobListEntityId)) {
                // The override applies only when the form has a control with this key; that
                // control must be a BillListAp or the cast throws.
                BillListAp billListAp = (BillListAp) formMeta.getItem("1DRUs1sCNW");
                if (billListAp != null) {
                    billListAp.setEntityId(mobListEntityId);
                }
            }
        } else {
            entityMeta = template.getEntityMetadata();
            entityId = formMeta.getId();
            entityMeta.setId(entityId);
        }
        // The bizapp row is loaded only when an id is given. It is the single source of dbroute
        // for the entity.
        DynamicObject bizappObj = null;
        if (StringUtils.isNotBlank(bizappid)) {
            bizappObj = BusinessDataServiceHelper.loadSingle(bizappid,
                    "bos_devportal_bizapp",
                    "industry,dbroute");
        }
        // Layouts keep the entity's own key, name and dbRoute. Any other model must carry a
        // bizappid, or a KDException is thrown here before any ISV checks.
        if (!isLayout) {
            // 设置实体名和模型名、key和name
            entityMeta.setKey(key);
            entityMeta.setName(name);
            entityMeta.getRootEntity().setKey(key);
            //设置dbRoute
            if (bizappObj == null) {
                throw new KDException(BosErrorCode.bOS, new Object[]{String.format("Error:%s",
                        ResManager.loadKDString("bizappid为空。",
                                "DesignerData_0",
                                "bos-designer-plugin")
                )});
            }
            String dbRoute = bizappObj.getString("dbroute");
            // A log bill keeps a dbRoute it already has and fills in the bizapp route only when
            // its own is empty. Every other model always takes the bizapp route.
            if ("LogBillFormModel".equals(modelType)) {
                if (StringUtils.isEmpty(entityMeta.getRootEntity().getdbRoute())) {
                    entityMeta.getRootEntity().setdbRoute(dbRoute);
                }
            } else {
                entityMeta.getRootEntity().setdbRoute(dbRoute);
            }
        }

        formMeta.setBizappId(bizappid);
        entityMeta.setBizappId(bizappid);
        // A missing forceGen means false; a present value must be a Boolean.
        Boolean forceGen = parameters.get("forceGen") == null ? Boolean.FALSE : (Boolean) parameters.get("forceGen");
        // && binds tighter than ||, so templates are generated for plain non-layout, non-extension
        // models, or for any model when forceGen is true.
        if (!isLayout && !isExt || forceGen) {
            // 生成单据和基础资料模板
            DynamicComponentAssemble.genNewBillTemplate(formMeta, entityMeta, modelType, parentId);
            DynamicComponentAssemble.genNewBaseTemplate(formMeta, entityMeta, modelType, parentId);
        }
        // The entity is bound only after template generation, and entityId ends up as either the
        // explicit entityId or the form's own id.
        formMeta.bindEntityMetadata(entityMeta);
        formMeta.setEntityId(entityId);
        // 标记为新建页面
        createMetaBuildContext(formMeta);
        formMeta.getBuildContext().setExtPage(isExt);

        // 切换到当前登陆ISV帐号的产品下
        String currentIsv = ISVService.getISVInfo().getId();
        // A blank ISV id aborts creation. Both metadata objects share the same ISV and a single
        // envRegion value.
        if (StringUtils.isBlank(currentIsv)) {
            throw new KDException(BosErrorCode.bOS, new Object[]{ResManager.loadKDString(ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。",
                    "DesignerData_105",
                    "bos-designer-plugin"),
                    "DesignerData_1",
                    "bos-designer-plugin")});
        }

        entityMeta.setIsv(currentIsv);
        formMeta.setIsv(currentIsv);
        String envRegion = DevportalCommonUtil.genEnvRegion();
        formMeta.setEnvRegion(envRegion);
        entityMeta.setEnvRegion(envRegion);

        changeHiddenToInvisible(parentId, formMeta);

        // Any non-null value, even false, turns on global extension limits for both the entity and
        // the form.
        if (parameters.get("enableGlobalExtLimits") != null) {
            entityMeta.setEnableGlobalExtLimits(Boolean.TRUE);
            formMeta.setEnableGlobalExtLimits(Boolean.TRUE);
        }

        if (parameters.get("subSysId") != null) {
            // subSysId must be an Integer because it is unboxed by cast.
            entityMeta.setSubSysId((int) parameters.get("subSysId"));
            formMeta.setSubSysId((int) parameters.get("subSysId"));
        }

        Object isLightExt = parameters.get("isLightExt");
        // Only the exact string "true" matches, so a Boolean true does not. One LightExt instance,
        // keyed by the form id, is shared by the form and the entity.
        if ("true".equals(isLightExt)) {
            LightExt lightExt = new LightExt();
            lightExt.setFormId(formMeta.getId());
            formMeta.setLightExt(lightExt);
            entityMeta.setLightExt(lightExt);
        }

        // When the AppUtils account check passes, the root control's extend and inherit properties
        // are turned off; a null root is skipped.
        if (AppUtils.acctIsvIsKingdee(false) && null != formMeta.getRootAp()) {
            formMeta.getRootAp().setEnableExtendProperty(false);
            formMeta.getRootAp().setEnableInheritProperty(false);
        }

        // A dev language is stamped only when the default language is not zh_CN. This assumes the
        // form has a root control.
        if (!"zh_CN".equals(DevLangParamUtil.getDefaultLang())) {
            formMeta.getRootAp().setDevLanguage(DevLangParamUtil.getDefaultLang());
        }

        return formMeta;
    }

    /**
     * Dispatches on isCopy: a Boolean is taken as is, and anything else goes through
     * String.valueOf and parseBoolean, so null or "yes" mean false and "TRUE" means true. A new
     * blank model gets its JS plugin initialized before being built in the default dev language.
     */
    public Map<String, Object> createBlankModel(Map<String, Object> parameters) {
        boolean isCopy;
        if (parameters.get("isCopy") instanceof Boolean) {
            isCopy = (boolean) parameters.get("isCopy");
        } else {
            isCopy = Boolean.parseBoolean(String.valueOf(parameters.get("isCopy")));
        }
        if (isCopy) {
            return copyMeta(parameters);
        } else {
            FormMetadata formMeta = createBlankMetadata(parameters);
            initializeJsPlugin(formMeta);
            return formMeta.buildDesignMeta(DevLangParamUtil.getDefaultLang());
        }
    }

    private void initializeJsPlugin(FormMetadata formMetadata) {
        // Runs only when the first item is a FormAp; an empty item list is skipped.
        if (formMetadata.getItems().size() > 0 && formMetadata.getItems().get(0) instanceof FormAp) {
            FormAp rootAp = (FormAp) formMetadata.getItems().get(0);
            rootAp.initializeJsPlugin();
        }
    }

    // 标记为新建页面
    private void createMetaBuildContext(FormMetadata formMeta) {
        // A new context replaces any existing one, so build-context flags must be set after this
        // call.
        MetaBuildContext context = new MetaBuildContext();
        context.setNewPage(true);
        formMeta.setBuildContext(context);
    }

    /**
     * 创建原始布局
     * @param parameters 参数对象
     */
    public Map<String, Object> createOriginalLayout(Map<String, Object> parameters) {
        // Mirrors createBlankMetadata but has no extension reads, no template generation and no
        // extra flags. Only the form gets ISV and env region, and the result is built with
        // localeId.
        String modelType = (String) parameters.get("modelType");
        String key = (String) parameters.get("id");
        Object objName = parameters.get("name");
        // parseBoolean over String.valueOf, so a missing isRuntime means false.
        boolean isRuntime = Boolean.parseBoolean(String.valueOf(parameters.get("isRuntime")));
        LocaleString name = null;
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
        String parentId = (String) parameters.get("parentId");
        Object layoutObj = parameters.get("islayout");
        String bizappid = (String) parameters.get("bizappid");
        String devType = (String) parameters.get("devType");
        devType = StringUtils.isBlank(devType) ? "0" : devType;
        boolean isLayout = false;
        // isPc is cleared for mobile models. Only a PC layout with no parent first tries the
        // entity's default layout.
        boolean isPc = true;
        if (layoutObj != null) {
            isLayout = (boolean) layoutObj;
        }
        if (StringUtils.isBlank(parentId)) {
            if ("MobileListModel".equals(modelType)) {
                parentId = "766c473d000001ac";
                isLayout = false;
                isPc = false;
            } else if ("ReportFormModel".equals(modelType)) {
                parentId = "1b760aa100003bac";
            } else if ("MobileFormModel".equals(modelType) || "MobileBillFormModel".equals(modelType)) {
                isPc = false;
            }
        }
        EntityMetadata entityMeta;
        FormMetadata formMeta = null;
        String entityId = (String) parameters.get("entityId");
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        // 父ID为空
        if (StringUtils.isBlank(parentId)) {
            // PC端布局先读取默认布局
            if (isLayout && isPc) {
                // A found default layout is treated as the parent: its old id becomes parentId and
                // is appended to inheritPath before the fresh id replaces it. If nothing is found,
                // the code falls back to the template.
                formMeta = (FormMetadata) MetadataDao.readDefaultLayout(entityId, isRuntime);
            }
            if (formMeta == null) {
                formMeta = template.getFormMetadata();
            } else {
                String id = DBServiceHelper.genStringId();
                formMeta.setParentId(formMeta.getId());
                formMeta.setInheritPath(StringUtils.isBlank(formMeta.getInheritPath()) ? formMeta.getId() : formMeta.getInheritPath() + "," + formMeta.getId());
                formMeta.setId(id);
                formMeta.setModelType(modelType);
                formMeta.setDevType(devType);
            }
        } else {
            // With a parent, the parent's default layout is copied and given a fresh id, the same
            // way as the parent form in createBlankMetadata.
            formMeta = (FormMetadata) MetadataDao.readDefaultLayout(parentId, isRuntime);
            formMeta.setId(DBServiceHelper.genStringId());
            String inheritPath = formMeta.getInheritPath();
            formMeta.setModelType(modelType);
            formMeta.setParentId(parentId);
            if ("2".equals(devType) && !"2".equals(formMeta.getDevType())) {
                formMeta.setMasterId(parentId);
            }
            formMeta.setDevType(devType);
            // 赋值继承路径
            if (!StringUtils.isEmpty(parentId)) {
                if (StringUtils.isBlank(inheritPath)) {
                    inheritPath = parentId;
                } else {
                    inheritPath = inheritPath + ',' + parentId;
                }
                formMeta.setInheritPath(inheritPath);
                setInheritFlag(formMeta.getItems());
            }
        }

        formMeta.setKey(key);
        formMeta.setName(new LocaleString(localeId, name));
        initializeJsPlugin(formMeta);

        // entityId不为空
        if (StringUtils.isNotBlank(entityId)) {
            // Layouts read runtime entity metadata; everything else reads through readMeta.
            entityMeta = isLayout ? (EntityMetadata) MetadataDao.readRuntimeMeta(entityId,
                    MetaCategory.Entity) : (EntityMetadata) MetadataDao.readMeta(entityId,
                    MetaCategory.Entity);
        } else if (StringUtils.isNotBlank(parentId)) {
            entityMeta = isLayout ? (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
                    MetaCategory.Entity) : (EntityMetadata) MetadataDao.readMeta(formMeta.getEntityId(),
                    MetaCategory.Entity);
            entityMeta.setParentId(parentId);
            entityMeta.setId(formMeta.getId());
            entityMeta.setModelType(modelType);
            entityMeta.getRootEntity().setTemplate(false);
            setInheritFlag(entityMeta.getItems());

            entityId = formMeta.getId();
            String mobListEntityId = (String) parameters.get("mobListEntityId");
            if (StringUtils.isNotBlank(mobListEntityId)) {
                BillListAp billListAp = (BillListAp) formMeta.getItem("1DRUs1sCNW");
                if (billListAp != null) {
                    billListAp.setEntityId(mobListEntityId);
                }
            }
        } else {
            entityMeta = template.getEntityMetadata();
            entityId = formMeta.getId();
            entityMeta.setId(entityId);
        }

        // Non-layout models need a bizappid, or a KDException is thrown. The bizapp's dbroute is
        // applied with the same log-bill rule as in createBlankMetadata.
        if (!isLayout) {
            // 设置实体名和模型名、key和name
            entityMeta.setKey(key);
            entityMeta.setName(new LocaleString(localeId, name));
            entityMeta.getRootEntity().setKey(key);
            //设置dbRoute
            if (StringUtils.isNotBlank(bizappid)) {
                DynamicObject bizapp = BusinessDataServiceHelper.loadSingle(bizappid,
                        "bos_devportal_bizapp",
                        "dbroute");
                String dbRoute = bizapp.getString("dbroute");
                if ("LogBillFormModel".equals(modelType)) {
                    if (StringUtils.isEmpty(entityMeta.getRootEntity().getdbRoute())) {
                        entityMeta.getRootEntity().setdbRoute(dbRoute);
                    }
                } else {
                    entityMeta.getRootEntity().setdbRoute(dbRoute);
                }
            } else {
                throw new KDException(BosErrorCode.bOS, new Object[]{String.format("Error:%s",
                        ResManager.loadKDString("bizappid为空。",
                                "DesignerData_0",
                                "bos-designer-plugin")
                )});
            }
        }

        // 赋值业务对象ID
        if (StringUtils.isNotBlank(parameters.get("srcBizObjId"))) {
            formMeta.setSrcBizObjId(parameters.get("srcBizObjId").toString());
        }

        // The build context is created before binding, and nothing later in this method replaces
        // it.
        createMetaBuildContext(formMeta);
        formMeta.setBizappId(bizappid);
        entityMeta.setBizappId(bizappid);
        formMeta.bindEntityMetadata(entityMeta);
        formMeta.setEntityId(entityId);

        // 切换到当前登陆ISV帐号的产品下
        String currentIsv = ISVService.getISVInfo().getId();
        if (StringUtils.isBlank(currentIsv)) {
            throw new KDException(BosErrorCode.bOS, new Object[]{ResManager.loadKDString(ResManager.loadKDString("当前数据中心未注册开发商，请使用超管账号登录并注册开发商。",
                    "DesignerData_105",
                    "bos-designer-plugin"),
                    "DesignerData_1",
                    "bos-designer-plugin")});
        }
        // Only the form is stamped with ISV and env region on this path, unlike
        // createBlankMetadata, which stamps both.
        formMeta.setIsv(currentIsv);
        formMeta.setEnvRegion(DevportalCommonUtil.genEnvRegion());
        if (AppUtils.acctIsvIsKingdee(false) && null != formMeta.getRootAp()) {
            formMeta.getRootAp().setEnableExtendProperty(false);
            formMeta.getRootAp().setEnableInheritProperty(false);
        }
        return formMeta.buildDesignMeta(localeId);
    }

    private void checkMetaMapping(FormMetadata formMetadata, EntityMetadata entityMetadata) {
        if (formMetadata.getModelType() != "BaseFormModel" &&
                formMetadata.getModelType() != "BillFormModel" &&
                formMetadata.getModelType() != "MobileBillFormModel") {
            return;
        }
        // Boolean.getBoolean reads a JVM system property and is true only when it is set to
        // "true", ignoring case, so the check can be switched off per process.
        if (Boolean.getBoolean("ide.formdesigner.metamappingcheck.ignore")) {
            return;
        }
        // Climbs parentId links until it reaches an item that is an Entity, skipping any
        // non-entity items along the way. For example, a field whose parent is a non-entity item
        // inside entry E resolves to E. It returns null for a null item, when the chain ends on a
        // blank id, or when an id does not resolve.
        BiFunction<EntityItem, EntityMetadata, Entity> getParentEntryFunc = (it, meta) -> {
            if (it == null) {
                return null;
            }
            String parentId = it.getParentId();
            Entity parent = null;
            while (StringUtils.isNotBlank(parentId) && parent == null) {
                EntityItem p = meta.getItemById(parentId);
                if (p instanceof Entity) {
                    parent = (Entity) p;
                    break;
                }
                // A parent id that matches no item ends the walk with null instead of looping.
                if (p == null) {
                    break;
                }
                parentId = p.getParentId();
            }
            return parent;
        };
        // Entity items are validated first, starting at the root entity. Controls are then
        // validated from the root container, with the root entity's key as the entity they are
        // expected to belong to.
        validateEntityItemMapping((Entity) entityMetadata.getRootEntity(), entityMetadata,
                getParentEntryFunc);
        validateControlMapping((ContainerAp) formMetadata.getRootAp(),
                entityMetadata.getRootEntity().getKey(), formMetadata, entityMetadata,
                getParentEntryFunc);
    }

    /**
     * 检查子单据体对应的父单据体控件
     * 
     * @param formMetadata
     * @param entityMetadata
     */
    private void checkParentEntryAp(FormMetadata formMetadata, EntityMetadata entityMetadata) {
        for (Entity it : entityMetadata.getEntitys()) {
            if (it instanceof SubEntryEntity) {

            }
        }
        // Maps a parent entry's key to the grid controls of its subentries, so each parent needs
        // only one lookup below.
        Map<String, List<EntryAp>> subEntryMap = new HashMap<>();
        // Maps each bound entry's key to its grid controls. A key's presence here means the entry
        // has at least one grid on the form.
        Map<String, List<EntryAp>> allEntryApMap = new HashMap<>(10);
        for (ControlAp ctl : formMetadata.getItems()) {
            if (ctl instanceof EntryAp) {
                EntryAp entryAp = (EntryAp) ctl;
                // Grid controls whose entry id does not resolve are ignored by both maps.
                EntryEntity entry = entityMetadata.getEntryById(entryAp.getEntryId());
                if (entry != null) {
                    List<EntryAp> entryApList = allEntryApMap.get(entry.getKey());
                    if (entryApList == null) {
                        entryApList = new ArrayList<>(2);
                        allEntryApMap.put(entry.getKey(), entryApList);
                    }
                    entryApList.add((EntryAp) ctl);
                    // A subentry's grid is registered only when its parent id resolves to an entry
                    // entity.
                    if (entry instanceof SubEntryEntity) {
                        String parentEntityId = ((SubEntryEntity) entry).getParentId();
                        EntryEntity entity = entityMetadata.getEntryById(parentEntityId);
                        if (entity != null) {
                            List<EntryAp> subList = subEntryMap.get(entity.getKey());
                            if (subList == null) {
                                subList = new ArrayList<>();
                                subEntryMap.put(entity.getKey(), subList);
                            }
                            subList.add(entryAp);
                        }
                    }

                }
            }
        }
        // Any grid at all for the parent entry suppresses errors for all of its subentry grids.
        // For example, if subentry S sits under entry E and only S has a grid, exactly one error
        // naming S's grid is added.
        for (Map.Entry<String, List<EntryAp>> ent : subEntryMap.entrySet()) {
            String parentEntryKey = ent.getKey();
            if (allEntryApMap.get(parentEntryKey) != null) {
                continue;
            }
            for (EntryAp subAp : ent.getValue()) {
                addBuildError(1, subAp.getName().getLocaleValue(),
                        MessageFormat.format(
                                ResManager.loadKDString(
                                        "请添加子单据体{0}对应的父单据体，以确保数据的正常录入及展示。",
                                        "DesignerData_83", "bos-designer-plugin"),
                                subAp.getName().getLocaleValue()),
                        entityMetadata);
            }
        }

    }

    /**
     * Recurses over a container's direct items, carrying the key of the entity that its controls
     * should belong to. Field controls are compared against that key. Grid controls replace the
     * key with their own entry's key and recurse. Other control types are neither checked nor
     * descended into.
     */
    private void validateControlMapping(ContainerAp entryAp, String currenEntryKey,
            FormMetadata formMetadata, EntityMetadata entityMetadata,
            BiFunction<EntityItem, EntityMetadata, Entity> getParentFunc) {
        List<ControlAp> items = entryAp.getItems();
        for (ControlAp ctl : items) {
            if (ctl instanceof FieldAp) {
                Entity entry = getParentFunc.apply(((FieldAp) ctl).getField(), entityMetadata);
                // A field whose owning entity cannot be resolved is not reported. Example: with
                // root key "bill", a field owned by entry "entryentity" placed directly in the
                // root container gets an error. The comparison ignores case.
                if (entry != null && !StringUtils.equalsIgnoreCase(entry.getKey(), currenEntryKey)) {
                    addBuildError(2, ctl.getName().getLocaleValue(),
                            MessageFormat.format(ResManager.loadKDString(
                                    "“{0}”{1}的控制字段不在符合要求的实体上。", "DesignerData_127",
                                    "bos-designer-plugin"), ctl.getName().getLocaleValue(),
                                    ctl.getKey()),
                            entityMetadata);
                }
            } else if (ctl instanceof EntryAp) {
                // An unbound grid is reported and its children are not visited, since there is no
                // entry key to check them against.
                if (((EntryAp) ctl).getEntry() == null) {
                    addBuildError(2, ctl.getName().getLocaleValue(),
                            MessageFormat.format(ResManager.loadKDString("“{0}”{1}未绑定实体。",
                                    "DesignerData_84", "bos-designer-plugin"),
                                    ctl.getName().getLocaleValue(), ctl.getKey()),
                            entityMetadata);
                } else {
                    // The cast assumes every grid control is also a container.
                    validateControlMapping((ContainerAp) ctl,
                            ((EntryAp) ctl).getEntry().getKey(), formMetadata, entityMetadata,
                            getParentFunc);
                }
            }
        }
    }

    /**
     * Builds the set of entity keys this entity's fields may point to, collects
     * field-to-control-field pairs, recurses into nested entries, and then checks each pair.
     */
    private void validateEntityItemMapping(Entity entity, EntityMetadata entityMetadata,
            BiFunction<EntityItem, EntityMetadata, Entity> getParentFunc) {
        // Used as a case-insensitive set; each key maps to itself.
        Map<String, String> acceptedEntityKeys = new BosCaseInsensitiveMap(3);
        Map<EntityItem, Field> controlFields = new LinkedHashMap<>(10);
        acceptedEntityKeys.put(entityMetadata.getRootEntity().getKey(),
                entityMetadata.getRootEntity().getKey());
        // A root-level entity accepts only the root key.
        if (entity instanceof EntryEntity) {
            acceptedEntityKeys.put(entity.getKey(), entity.getKey());
            // Adds every ancestor entity. Example: subentry S under entry E under root R gives the
            // accepted keys {R, E, S}.
            Entity p = getParentFunc.apply(entity, entityMetadata);
            while (p != null) {
                acceptedEntityKeys.put(p.getKey(), p.getKey());
                p = getParentFunc.apply(p, entityMetadata);
            }
        }
        // Only direct items are examined here; each nested entry is handled by its own recursive
        // call with its own accepted set.
        List<EntityItem<?>> items = entity.getItems();
        for (EntityItem item : items) {
            // Only basedata property fields that have a control field are collected; everything
            // else except entries is ignored.
            if (item instanceof BasedataPropField) {
                Field controlField = ((Field) item).getControlField();
                if (controlField == null) {
                    continue;
                }
                // LinkedHashMap keeps declaration order, so errors are added in the same order as
                // the items.
                controlFields.put(item, controlField);
            } else if (item instanceof EntryEntity) {
                validateEntityItemMapping((Entity) item, entityMetadata, getParentFunc);
            }
        }
        // Every collected key is a BasedataPropField, so the second check always runs when the
        // first one passes.
        for (Map.Entry<EntityItem, Field> it : controlFields.entrySet()) {
            Entity entry = getParentFunc.apply(it.getValue(), entityMetadata);
            boolean isBasePropField = it.getKey() instanceof BasedataPropField;
            Entity basePropEntry = null;
            if (isBasePropField) {
                basePropEntry = getParentFunc.apply(it.getKey(), entityMetadata);
            }
            // The else-if gives at most one error per field. Example: a property field on entry E
            // whose control field is on root R passes the first check (R is accepted) but fails
            // the second (R is not E), so DesignerData_87 is reported.
            if (entry == null || acceptedEntityKeys.get(entry.getKey()) == null) {
                // The error is filed under the control field's name, while the message text names
                // the property field and its key.
                addBuildError(2, it.getValue().getName().getLocaleValue(),
                        MessageFormat.format(
                                ResManager.loadKDString("“{0}”{1}的控制字段不在当前实体或上层实体上。",
                                        "DesignerData_85", "bos-designer-plugin"),
                                it.getKey().getName().getLocaleValue(), it.getKey().getKey()),
                        entityMetadata);
            } else if (isBasePropField
                    && (basePropEntry == null
                            || !StringUtils.equalsIgnoreCase(entry.getKey(), basePropEntry.getKey()))) {
                addBuildError(2, it.getValue().getName().getLocaleValue(),
                        MessageFormat.format(
                                ResManager.loadKDString("基础资料属性字段“{0}”{1}的绑定的基础资料字段不在当前实体上。",
                                        "DesignerData_87", "bos-designer-plugin"),
                                it.getKey().getName().getLocaleValue(), it.getKey().getKey()),
                        entityMetadata);
            }
        }
    }

    /**
     * 新建一个打印单据
     *
     * @param parameters
     * @return
     */
    public Map<String, Object> createPrintModel(Map<String, Object> parameters) {
        Map<String, Object> tMap = new HashMap<>();
        String modelType = (String) parameters.get("modelType");
        String key = (String) parameters.get("id");
        String bizappid = (String) parameters.get("bizappid");
        // A subSystem value that is not an Integer raises ClassCastException here.
        Integer subSystemId = (Integer) parameters.get("subSystem");

        // 为表单名称赋值
        Object objName = parameters.get("name");
        LocaleString name = null;
        // The name may be a LocaleString, an OrmLocaleValue copied locale by locale, or anything
        // else cast to String under localeId. A null name therefore takes the last branch.
        if (objName instanceof LocaleString) {
            name = (LocaleString) objName;
        }
        else if (objName instanceof OrmLocaleValue) {
            Map<String, String> localNameMap = new HashMap<>(16);
            for (String loId : ((OrmLocaleValue) objName).keySet()) {
                localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
            }
            name = LocaleString.fromMap(localNameMap);
        }
        else {
            name = new LocaleString(localeId, (String) objName);
        }

        // The cast below requires modelType to produce a print template; any other template type
        // raises ClassCastException.
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        PrintMetadata formMeta = ((PrintFormTemplate) template).getPrintMetadata();
        // Stamps the print form with the current ISV's id.
        formMeta.setIsv(ISVService.getISVInfo().getId());
        formMeta.setKey(key);
        formMeta.setName(name);

        // 单据关联的实体（未指定则为其自身）
        String entityId = (String) parameters.get("entityId");

        // 如果实体id已指定，则直接使用
        EntityMetadata entityMeta = null;
        // A given entity id is used as is. A blank one makes the template's own entity metadata
        // share the form's id, so the form acts as its own entity.
        if (StringUtils.isNotBlank(entityId)) {
            entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        }
        else {
            entityMeta = template.getEntityMetadata();
            entityId = formMeta.getId();
            entityMeta.setId(entityId);
        }
        formMeta.setEntityId(entityId);
        // Replaces the empty map created at the start with the design map built in localeId.
        tMap = formMeta.buildDesignMeta(localeId);
        tMap.put("modelType", modelType);
        // A missing bizappid becomes an empty string, and a missing subSystem becomes 1.
        tMap.put("bizappid", bizappid == null ? "" : bizappid);
        tMap.put("subSystem", subSystemId == null ? 1 : subSystemId);
        return tMap;
    }

    /**
     * Marks every element in the list as inherited.
     */
    private void setInheritFlag(List<? extends AbstractElement> els) {
        for (AbstractElement el : els) {
            el.setInherit(true);
        }
    }

    /**
     * A null entity is a no-op. Otherwise table properties are removed first, then link set
     * properties.
     */
    private void resetTableName(EntityMetadata entityMeta) {
        if (entityMeta == null) {
            return;
        }
        removeTableProperty(entityMeta);
        removeLinkSetProperty(entityMeta);
    }

    /**
     * Delegates to MetadataDao; the result comes from there.
     */
    public boolean checkNumber(String number) {
        return MetadataDao.checkNumber(number);
    }

    /**
     * Static lookup delegated to MetadataDao, usable without an instance.
     */
    public static String getMasterId(String id) {
        return MetadataDao.getMasterId(id);
    }

    public static String getNumberById(String id) {
        return MetadataDao.getNumberById(id);
    }

    public static String getEntityNumberById(String id) {
        return MetadataDao.getEntityNumberById(id);
    }

    public boolean checkName(String name) {
        return MetadataDao.checkName(name);
    }

    /**
     * Saves as a non-draft with no previous content.
     */
    public Map<String, Object> save(Map<String, Object> content) {
        return saveDesignMetadata(content, false);
    }

    /**
     * Passes the previous content through and saves as a non-draft.
     */
    public Map<String, Object> save(Map<String, Object> content, Map<String, Object> oldContent) {
        return saveDesignMetadata(content, oldContent, false);
    }

    public Map<String, Object> save(Map<String, Object> content, boolean isDraft) {
        return saveDesignMetadata(content, isDraft);
    }

    /**
     * 获取设计态实体和单据对象
     * 
     * @param content
     * @return
     */
    public List<AbstractDesignMeta> getDesignerMeatadata(Map<String, Object> content) {
        // Content must hold a "formmeta" map with a "ModelType" entry; without it this line or the
        // next throws NullPointerException.
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = convertTo(content, modelType);
        // 是FormMetadata的话需要获取EntityMetadata
        MetadataWriter writer = getMetadataWriter(metadata.getModelType());
        if (metadata instanceof FormMetadata) {
            EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
            FormMetadata formMetadata = (FormMetadata) metadata;
            // 单据与实体不同
            if (!formMetadata.getId().equals(formMetadata.getEntityId())) {
                return writer.convertToDesignMeta(new AbstractMetadata[] {metadata});
            }
            return writer
                    .convertToDesignMeta(new AbstractMetadata[] {metadata, entityMetadata});
        }
        return writer.convertToDesignMeta(new AbstractMetadata[] {metadata});
    }

    /**
     * 按指定语言转换设计内容
     * 
     * @param content
     * @param lang
     */
    public Map<String, Object> getMeatadata(Map<String, Object> content, String lang) {
        // The converter is picked from the model type together with the content, and it rewrites
        // the content for the requested language.
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        IMetadataConverter metadataConverter = getMetadataConverter(modelType, content);
        return metadataConverter.convertLang(content, lang);
    }

    /**
     * Delegates with null as the previous content.
     */
    public Map<String, Object> saveDesignMetadata(Map<String, Object> content, boolean isDraft) {
        return saveDesignMetadata(content, null, isDraft);
    }

	/**
	 * 更新设计metadata到store 
	 * @param content 设计元数据，含key为"formmeta"的map
	 * @param oldContent 原设计元数据，可为空
	 * @param isDraft 是否保存为草稿
	 * @return 保存结果
	 */
	protected Map<String, Object> saveDesignMetadata(Map<String, Object> content, Map<String, Object> oldContent, boolean isDraft) {
		
		// The caller must supply a "formmeta" map whose "ModelType" string selects both the
		// converter used here and the writer used later.
		Map<String, Object> formMeta=(Map<String, Object>)content.get("formmeta");
		String modelType=(String)formMeta.get("ModelType");
		
	
		AbstractMetadata metadata = getMetadataConverter(modelType, content, true).convertTo(content);
		// Without oldContent the new metadata is its own baseline, so every old-versus-new check
		// below receives the same object twice.
		AbstractMetadata oldMetadata =metadata;
		if(oldContent !=null) {
			oldMetadata =convertTo(oldContent,modelType);
		}
		MetadataWriter writer = getMetadataWriter(modelType);
		Map<String, Object> result = null;

		// 全局告警信息
		List<String> warnInfo = new ArrayList<String>();
		List<String> warnShowMessage = new ArrayList<String>(10);

		// A blank current developer id ends the call before any conversion result is checked or
		// saved, returning success=false with a single error.
		String currentIsv = ISVService.getISVInfo().getId();
		if(StringUtils.isBlank(currentIsv)){
			result = new HashMap<String, Object>();
			result.put("success", false);
			List<ErrorInfo> errors = new ArrayList<ErrorInfo>();
			ErrorInfo errInfo = new ErrorInfo();
			errInfo.setError(ResManager.loadKDString(ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。","DesignerData_105","bos-designer-plugin",new Object[0]),"DesignerData_1","bos-designer-plugin",new Object[0]));
			errors.add(errInfo);
			result.put("errors", errors);
			return result;
		}
		String metadataIsv = metadata.getIsv();
		// Only for this one hard-coded developer id is a blank metadata developer filled directly;
		// fixISVBlank then covers the general case.
		if("kingdee".equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)){
			metadata.setIsv(currentIsv);
		}
		fixISVBlank(metadata, currentIsv);
		// The signature is derived from the form key; forms whose dev type is "2" keep whatever
		// signature they already carry.
		if((metadata instanceof FormMetadata)&& !"2".equals(metadata.getDevType())){
			metadata.setIsvSign(ISVService.getIsvSign( ((FormMetadata)metadata).getKey()));
		}
		
		// checkIsv returns a non-null map only to reject the save; null means continue.
		result = this.checkIsv(content, metadata, currentIsv);
		if(result != null){
			return result;
		}
		
		
		// For forms, the number, URL and HTML checks each fail fast with the metadata's build
		// errors, before the extension-plugin check and the entity-level checks run.
		if(metadata instanceof FormMetadata) {
			if (!checkNumber((FormMetadata) metadata)) {
				result = new HashMap<String, Object>();
				result.put("success", false);
				result.put("errors", metadata.getBuildErrors());
				return result;
			}

			if (!checkUrl((FormMetadata) metadata)) {
				result = new HashMap<String, Object>();
				result.put("success", false);
				result.put("errors", metadata.getBuildErrors());
				return result;
			}

			if (!checkHtml((FormMetadata) metadata)) {
				result = new HashMap<String, Object>();
				result.put("success", false);
				result.put("errors", metadata.getBuildErrors());
				return result;
			}
			
			result = this.extPluginCheck(metadata, oldMetadata, modelType, warnInfo);
			if (result!=null) {
				return result;
			}
				
			EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
			// The cast requires that, whenever the new content is a form, oldContent also converts
			// to a FormMetadata.
			EntityMetadata oldentityMetadata = ((FormMetadata) oldMetadata).getEntityMetadata();
			if (entityMetadata != null) {
				entityMetadata.setIsvSign(metadata.getIsvSign());
				// Drafts skip the whole chain of consistency checks; only the build-error
				// evaluation after it still runs.
				if(!isDraft) {
					checkFormName((FormMetadata)metadata);
					checkEntityId(metadata);
					checkFieldKey(metadata);
					// For bills the list metadata is checked as well, against the same entity
					// metadata as the form.
					checkEmptyFieldId(metadata, entityMetadata, new ArrayList());
					FormAp rootAp = ((FormMetadata)metadata).getRootAp();
					if(rootAp instanceof BillFormAp) {
						FormMetadata listMeta = ((BillFormAp)rootAp).getListMeta();
						checkEmptyFieldId(listMeta, entityMetadata, new ArrayList());
					}
					processAndCheckWideTableMapping(entityMetadata);
					checkExtIsChangeTemplate(entityMetadata, oldentityMetadata);
					checkBillType(entityMetadata);
					checkNameVersionControl(entityMetadata, (FormMetadata)metadata);
					checkFieldName(entityMetadata, modelType);
					checkForm(entityMetadata, oldentityMetadata, modelType);
					checkEncryptField(entityMetadata, oldentityMetadata);
					checkInShardingOrIndicesField(entityMetadata, oldentityMetadata, modelType);
					checkItemClassType(entityMetadata);
					checkGroupField(entityMetadata);
					checkAmountSummaryField(entityMetadata);
					checkRepeatFieldName(entityMetadata);
					checkParentEntryAp((FormMetadata)metadata, entityMetadata);
					checkNumberConstraint((FormMetadata)metadata, entityMetadata, ResManager.getLocaleString("表单", "MetaIsvCheck_0", "bos-designer-plugin"),MetaType.Form);
					
					// 校验固定值物理控制策略
					checkControlStrategyConstraint(entityMetadata);
					//校验时间范围开始字段名称和结束字段名为空
					checkDateRangeStartEndName(entityMetadata);
					checkTimeRangeStartEndName(entityMetadata);
					//校验时间范围开始和结束字段相同
					checkDateTimeRangeStartEndKey(entityMetadata);
					checkDateRangeTimeRangeKey(entityMetadata);
					
					//对余额模型进行校验
					if("BalanceModel".equals(modelType)){
						BalanceTbChecker checker=new BalanceTbChecker(entityMetadata);
						checker.checkMetadata();
					}
					//校验数据维度
					checkDataDimension(entityMetadata);
					checkExchangeRateGroupField((FormMetadata)metadata,entityMetadata);
					//校验表名及字段变更
					checkTableAndFieldChange(entityMetadata, oldentityMetadata, modelType);
					checkPkTypeChange(entityMetadata, oldentityMetadata, modelType);
					//校验App分录列表页签行数设置
					checkEntryPageRow((FormMetadata) metadata);
								
					//校验多类别基础资料、弹性域需要的业务属性
					checkEcomboProperties(entityMetadata);
					//校验上下级关系
					checkUpAndLowerAssistant(entityMetadata);
					//设置新增email控件的最大长度
					checkEmailFieldMaxLength(entityMetadata,oldentityMetadata);
				}
				
				// 基类校验
				if (!entityMetadata.getBuildErrors().isEmpty()) {
					// If every error is level 1 the save goes ahead; otherwise only the level-2
					// entries are returned. For example, levels [1,2,1] give allMatch false and a
					// result holding just the level-2 error.
					if (!entityMetadata.getBuildErrors().stream().allMatch(e -> e.getLevel() == 1)) {
						List<ErrorInfo> errors = entityMetadata.getBuildErrors().stream().filter(e -> e.getLevel() == 2).collect(Collectors.toList());
						result = new HashMap<String, Object>();
						result.put("success", false);
						result.put("errors", errors);
						return result;
					}
					
					// Reached only when all errors are level 1: show type 1 feeds the appended
					// message text, show type 2 the separate showMessageType string, and other
					// show types are ignored.
					entityMetadata.getBuildErrors().stream().forEach(e->{
						if(e.getShowType() == 1){
							warnInfo.add(e.getError());
						}else if(e.getShowType() == 2){
							warnShowMessage.add(e.getError());
						}
					});
				}
			}
			//实体保存逻辑
			FormMetadata formMetadata  = (FormMetadata)metadata;
			if(!formMetadata.getId().equals(formMetadata.getEntityId())) {
				//借用实体的表单不保存实体
				result = writer.save(isDraft, metadata);
			}
			else {
				// When the form id equals its entity id the form owns the entity, so both go to
				// the writer in one save.
				result = writer.save(isDraft, metadata, entityMetadata);
			}
		} 
		//打印元数据
		else if(metadata instanceof PrintMetadata) {
			String key=(String)formMeta.get("Key");
			// Print metadata has its own key-uniqueness check, reported as a level-2 error on the
			// Key property.
			boolean isExistNumber=MetadataDao.checkNumber(key,metadata.getId());
			if(isExistNumber){
				ErrorInfo info=new ErrorInfo();
				info.setItemId(metadata.getId());
				info.setPropertyName("Key");
				info.setType("formmeta");
				info.setLevel(2);
				info.setError(ResManager.loadKDString("表单标识已存在。","DesignerData_4","bos-designer-plugin",new Object[0]));
				metadata.addError(info);
				result = new HashMap<String, Object>();
				result.put("success", false);
				result.put("errors", metadata.getBuildErrors());
				return result;
			}
			// A print template with no business app takes the app of the form it prints for, and
			// this form's relation-table row is updated to match before the save.
			if(StringUtils.isBlank(metadata.getBizappId())) { 
				//businessapp-pcpls-formrelation
				String entityId = ((PrintMetadata)metadata).getEntityId();
				DynamicObject appInfo = BizAppServiceHelp.getBizAppByFormID(entityId);
				String appId = (String) appInfo.getPkValue();
		    	metadata.setBizappId(appId);
				String formId = metadata.getId();
				String sql = String.format("update %s set  fbizappid = ? where fformid = ?", "t_meta_bizunitrelform");
				SqlParameter[] params = new SqlParameter[2];
				params[0] = new SqlParameter("fbizappid", Types.VARCHAR,appId);
				params[1] = new SqlParameter("fformid", Types.VARCHAR, formId);
				// The update joins the current transaction or starts one; KDException and
				// OrmException propagate unchanged, and any other exception is wrapped in a
				// KDException with the SQL error code and the original message.
				try (TXHandle h = TX.required()) {
		            DB.execute(DBRoute.meta, sql, params);
				} catch (Exception ex) {
		            if (ex instanceof KDException) {
		                throw (KDException) ex;
		            }
		            if (ex instanceof OrmException) {
		                throw (OrmException) ex;
		            }
		            throw new KDException(ex, BosErrorCode.sQL, String.format("Error:%s.", ex.getMessage()));	
				}
				
			}
			result = writer.save(isDraft, metadata);
		}
		else {
			result = writer.save(isDraft, metadata);
		}
		// Runs after the writer save on every path that reaches a save.
		clearSubRuntimeMeta(metadata);
		
		// 独立告警信息
		try{
			// Only level-1 entries in the writer's result become warnings; the catch only logs, so
			// a problem while reading them never fails a save that has already happened.
			List<ErrorInfo> saveError = (List<ErrorInfo>)result.get("errors");
			if(saveError != null){
				for(ErrorInfo errorInfo : saveError){
					if(errorInfo.getLevel() == 1){
						if(errorInfo.getShowType() == 1){
							warnInfo.add(errorInfo.getError());
						}else if(errorInfo.getShowType() == 2){
							warnShowMessage.add(errorInfo.getError());
						}
					}
				}
			}
		}catch(Exception ex){
			log.error("DesignerData.save err, msg: " + ex.getMessage(), ex);
		}
		
		// When there is any warning, the result gains the id and a warning flag; message becomes
		// the previous message followed by buildMessage(warnInfo), and show-type-2 texts are
		// joined with single spaces, e.g. ["a","b"] gives "a b".
		if(!warnInfo.isEmpty() || !warnShowMessage.isEmpty() ){
			result.put("id", metadata.getId());
			result.put("warning", true);
			result.put("message", result.get("message") + buildMessage(warnInfo));
			result.put("showMessageType", String.join(" ", warnShowMessage));
		}
		
		return result;
	}

	/**
	 * Keeps the form and its entity on one developer id: a blank id is filled from the current
	 * developer only if that developer has a standard rule, and a non-blank form id is always
	 * copied to the entity.
	 */
	private void fixISVBlank(AbstractMetadata metadata, String currentIsv) {
		if(StringUtils.isBlank(metadata.getIsv())){
            //开发商为空且当前开发商有标准规则时，补充为当前开发商
			if(ISVService.hasStandardRule(currentIsv)){
			    metadata.setIsv(currentIsv);
                if((metadata instanceof FormMetadata)){
					EntityMetadata entityMetadata = ((FormMetadata)metadata).getEntityMetadata();
					if(entityMetadata != null){
						entityMetadata.setIsv(currentIsv);
					}
        		}
            }
        }else {
			if((metadata instanceof FormMetadata)){
				EntityMetadata entityMetadata = ((FormMetadata)metadata).getEntityMetadata();
				if(entityMetadata != null){
					entityMetadata.setIsv(metadata.getIsv());
				}
			}
		}

    }

	/**
	 * 新增的email控件最大长度设置为254
	 * @param entityMetadata
	 * @param oldentityMetadata
	 */
	private void checkEmailFieldMaxLength(EntityMetadata entityMetadata,EntityMetadata oldentityMetadata ) {
		// When oldContent was absent, both arguments are the same object, so every email field
		// counts as old and none is changed.
		if(entityMetadata ==null ||oldentityMetadata==null) {
			return;
		}
		//过滤出所有email控件
		List<EmailField> old =new ArrayList<>(10);
		List<EmailField> cur =new ArrayList<>(10);
		List<EntityItem<?>> oldEntityItems=oldentityMetadata.getItems();
		oldEntityItems.forEach(i ->{
			if(i instanceof EmailField) {
				old.add((EmailField)i);
			}
		});
		List<EntityItem<?>> entityItems=entityMetadata.getItems();
		entityItems.forEach(i ->{
			if(i instanceof EmailField) {
				cur.add((EmailField)i);
				
			}
		});
		if(old.isEmpty()) {
			//原实体没有email控件
			cur.forEach(e -> e.setMaxLength(254));
			return;
		}
		// Fields are matched by id: with old ids {a} and current ids {a,b}, only b gets 254, so
		// lengths on existing fields are left alone.
		Set<String> oldIds=old.stream().map(AbstractElement::getId).collect(Collectors.toSet());
		//cur的newIds - oldIds ->新增字段;
		cur.stream().filter(e -> !oldIds.contains(e.getId())).forEach(e -> e.setMaxLength(254));

	}

	/**
	 * Adds a level-1 StepValue warning when the step value equals zero; compareTo is used, so 0.00
	 * counts too, and a null step passes. The field is named by its localized name, or by its key
	 * if it has no name.
	 */
	private void checkStepperField(StepperField stepperField,EntityMetadata entityMetadata) {
	    BigDecimal stepValue = stepperField.getStepValue();
	    BigDecimal zero = new BigDecimal(0);
	    if (stepValue != null){
	        if (stepValue.compareTo(zero) == 0){
	            String fieldName = stepperField.getName()==null ?stepperField.getKey():stepperField.getName().getLocaleValue();
	            String msg = String.format(ResManager.getKDString("DesignerData_138", "bos-designer-plugin", new Object[0]), fieldName);
	            addBuildError(1, "StepValue", msg, entityMetadata);
	        }
	    }
	}

	/**
	 * 
	 * 功能描述:多类别基础资料、弹性域需要的业务属性校验
	 * entityMetadata         表单元数据
	 * void    
	 */
	private void checkEcomboProperties(EntityMetadata entityMetadata) {
		// Each multi-category field must name an existing type field, and each flex field an
		// existing base-data field; a blank id, or one not found in the entity, adds a level-2
		// error that blocks the save.
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		for (EntityItem<?> entity:entityList) {
			if (entity instanceof ItemClassField) {
				ItemClassField itemClassField = (ItemClassField)entity;
				
	        	String typeFieldId = itemClassField.getTypeFieldId();
	        	Field<?> field = entityMetadata.getFieldById(typeFieldId);
	        	if (StringUtils.isBlank(typeFieldId) || (field ==null)) {
	        		//校验基础资料类型不能为空		
	        		addBuildError(2, "TypeFieldId", String.format(ResManager.loadKDString("多类别基础资料【%s】关联的“基础资料类型”不能为空。","DesignerData_137","bos-metadata",new Object[0]), itemClassField.getName()), entityMetadata);
	        	}
				
			} else if (entity instanceof FlexField) {
				FlexField flexField = (FlexField)entity;
				String refBaseFieldId = flexField.getRefBaseFieldId();
	        	Field<?> field = entityMetadata.getFieldById(refBaseFieldId);
	        	if (StringUtils.isBlank(refBaseFieldId) || (field ==null)) {
	        		//校验关联的基础资料不能为空
	        		addBuildError(2, "RefBaseFieldId", String.format(ResManager.loadKDString("%s：关联的基础资料不能为空。","FlexField_2","bos-metadata",new Object[0]), flexField.getName()), entityMetadata);
	        	}
			}
		}
	}

	/**
	 * 校验上下级是否有循环、辅助资料类型控件关联引用的资料类型不同
	 * @param entityMetadata
	 */
	private void checkUpAndLowerAssistant(EntityMetadata entityMetadata) {
		// Maps each parent id to the ids of the assistant fields that name it, keeping insertion
		// order, and indexes every assistant field by id for name lookup; e.g. A and C both with
		// parent B give {B:[A,C]}.
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		//记录上下级的关系
		Map<String,Set<String>> parentMap=new HashMap<>();
		//记录辅助资料的信息
		Map<String,AssistantField> fieldMap=new HashMap<>();
		for (EntityItem<?> entity:entityList) {
			if (entity instanceof AssistantField) {
				AssistantField field=(AssistantField)entity;
				fieldMap.put(field.getId(), field);
				String asstParentId=field.getAsstParentId();
				if(StringUtils.isNotBlank(asstParentId)) {
					//有上级
					Set<String> curIdSet=parentMap.get(asstParentId);
					if(curIdSet==null) {
						curIdSet=new LinkedHashSet<>();
					}
					curIdSet.add(field.getId());
					parentMap.put(asstParentId, curIdSet);
				}
			}
		}
		//校验上下级是否有循环
		checkUpperAndLowerHasCircle(parentMap,fieldMap,entityMetadata);
		//辅助资料类型控件关联引用的资料类型是否相同
		checkUpAndLowerAssistantType(parentMap, fieldMap, entityMetadata);	
	}

	/**
	 * 校验上级是否有循环
	 * @param parentMap  上级辅助资料设置中有上级的辅助资料上下级关系Map
	 */
	private void checkUpperAndLowerHasCircle(Map<String,Set<String>> parentMap,Map<String,AssistantField> fieldMap,EntityMetadata entityMetadata) {
		//记录一下已经存在的循环，存下循环路径，避免重复计算重复提示
		List<Deque<String>> circlePaths=new ArrayList<>();
		// Starts a depth-first search from each parent id that is not already on a recorded path;
		// skipping those stops one cycle from being reported once per member.
		for (Map.Entry<String, Set<String>> entry:parentMap.entrySet()) {
			String upperId=entry.getKey();
			boolean visited=false;
			for(Deque<String> path:circlePaths) {
				if(path.contains(upperId)) {
					visited=true;
					break;
				}
			}
			if(!visited) {
				//不再其他循环内部的路径，才需要进行判定，否则会引起重复计算
				Deque<String> path=new LinkedList<>();
				path.add(upperId);
				// Example: A has parent B and B has parent A, so the map is {B:[A], A:[B]}.
				// Starting at B, the path grows to [B,A], A's child B is already on the path, and
				// [B,A] is stored; the later entry A is skipped.
				findCircle(upperId, parentMap, path,circlePaths);
			}	
		}
		if(!circlePaths.isEmpty()) {
			//有循环
			StringBuilder errorMsg=new StringBuilder();
			for(Deque<String> circlePath:circlePaths) {
				StringBuilder builder=new StringBuilder();
				for(String assistantId:circlePath) {
					builder.append("-");
					builder.append(fieldMap.get(assistantId).getName());
				}
				//封闭循环
				builder.append("-").append(fieldMap.get(circlePath.getFirst()).getName());
				// Names are joined as "-x-y-x", and the first dash is removed here; continuing the
				// example, this gives "B-A-B". Cycles are then separated by commas, and the
				// leading comma is removed below.
				builder.deleteCharAt(0);
				errorMsg.append(",");
				errorMsg.append(builder);
			}
			if(errorMsg.length()>0) {
				errorMsg.deleteCharAt(0);
				addBuildError(2, "AssistantFieldId", String.format(ResManager.loadKDString("上下级关系不允许出现循环设置的情况，当前存在上下级关系%s。","DesignerData_136","bos-metadata",new Object[0]), errorMsg), entityMetadata);
				
			}
		}
	}

	/**
	 * 查找循环路径，可以用来重复查找循环
	 * @param curId     当前结点
	 * @param map       结点上下级关系
	 * @param path      上下级路径
	 * @param res       结果存放
	 */
	private void findCircle(String curId,Map<String,Set<String>> map,Deque<String> path,List<Deque<String>> res) {
		// Extends path with each child that is itself a parent and backtracks with removeLast;
		// when a child already on the path is met, a copy of the whole search path is stored and
		// the call returns, so a node records at most its first cycle. It is called only with keys
		// of map, so lowerSet is present.
		Set<String> lowerSet=map.get(curId);
		for(String lowerId:lowerSet) {
			if(path.contains(lowerId)) {
				//封闭循环
				//将循环的内容记录一下
				res.add(new LinkedList<String>(path));
				return;
			}
			if(map.containsKey(lowerId)) {
				path.addLast(lowerId);
				findCircle(lowerId, map, path, res);
				path.removeLast();
			}
		}
	}

    /**
     * Reports a blocking error for every parent and child assistant field pair whose assistant
     * data types are both set and differ. parentMap maps a parent field id to its child field ids,
     * and assistantMap resolves ids to fields. Pairs where either field or either type is missing
     * are skipped. For example, parent A with type T1 and child B with type T2 yields the pair [A,
     * B].
     */
    private void checkUpAndLowerAssistantType(
            Map<String, Set<String>> parentMap,
            Map<String, AssistantField> assistantMap,
            EntityMetadata entityMetadata) {
        List<List<String>> lists = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : parentMap.entrySet()) {
            AssistantField upperAssistant = assistantMap.get(entry.getKey());
            // 获取父类id对应的子类id集合
            Set<String> lowerAssistantIds = entry.getValue();
            for (String lowerAssistantId : lowerAssistantIds) {
                AssistantField lowerAssistant = assistantMap.get(lowerAssistantId);
                // 检查子类和父类的辅助类型是否一致
                if (upperAssistant != null
                        && lowerAssistant != null
                        && StringUtils.isNotEmpty(upperAssistant.getAsstTypeId())
                        && StringUtils.isNotEmpty(lowerAssistant.getAsstTypeId())
                        && !upperAssistant.getAsstTypeId().equals(lowerAssistant.getAsstTypeId())) {
                    // Each pair is stored as [upper id, lower id]. deduplicate later reorders the
                    // two ids.
                    List<String> list =
                            new ArrayList<String>(2) {
                                {
                                    add(upperAssistant.getId());
                                    add(lowerAssistant.getId());
                                }
                            };

                    lists.add(list);
                }
            }
        }
        // After this step each pair's ids are in ascending string order, so list.get(0) is the
        // smaller id, not necessarily the parent. The pairs [A, B] and [B, A] become one entry.
        lists = deduplicate(lists);
        for (List<String> list : lists) {
            // Only two-element pairs were built above. The re-lookup guards against ids that no
            // longer resolve to a field.
            if (list != null && list.size() == 2) {
                AssistantField up = assistantMap.get(list.get(0));
                AssistantField low = assistantMap.get(list.get(1));
                if (up != null && low != null) {
                    addBuildError(
                            2,
                            "AssistantFieldId",
                            String.format(
                                    ResManager.loadKDString(
                                            "%1$s与%2$s的辅助资料类型应该保持一致。",
                                            "DesignerData_135",
                                            "bos-metadata",
                                            new Object[0]),
                                    assistantMap.get(list.get(0)).getName(),
                                    assistantMap.get(list.get(1)).getName()),
                            entityMetadata);
                }
            }
        }
    }

    /** List<List<String>> 根据列表内列表内元素去重 */
    private List<List<String>> deduplicate(List<List<String>> lists) {
        // The set compares lists by content, so two pairs holding the same ids in any order
        // collapse once sorted. Order across the result follows HashSet iteration, not the input
        // order.
        Set<List<String>> set = new HashSet<>(lists.size());
        List<List<String>> result = new ArrayList<>(lists.size());
        for (List<String> list : lists) {
            List<String> sortedList = new ArrayList<>(list);
            // 对 String 类型元素进行排序
            sortedList.sort(null);
            set.add(sortedList);
        }
        result.addAll(set);
        return result;
    }

    /**
     * Returns null when saving may go on: the caller is a developer, or the metadata's ISV equals
     * currentIsv ignoring case. Otherwise it returns a map with success false and one ErrorInfo.
     * Print templates get a message asking the user to copy the metadata; all other types get one
     * asking the user to extend it. currentIsv must not be null, because equalsIgnoreCase is
     * called on it.
     */
    protected Map<String, Object> checkIsv(
            Map<String, Object> content, AbstractMetadata metadata, String currentIsv) {
        // A missing isDeveloper key is treated as false. A present value is cast to Boolean.
        if ((content.get("isDeveloper") != null && (Boolean) content.get("isDeveloper"))
                || currentIsv.equalsIgnoreCase(metadata.getIsv())) {
            return null;
        }

        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        List<ErrorInfo> errors = new ArrayList<>();
        ErrorInfo errInfo = new ErrorInfo();
        String message = "";
        if (metadata.getModelType().equals("PrintModel")) {
            message =
                    String.format(
                            ResManager.loadKDString(
                                    "修改的打印模板不属于当前开发商%s，无法保存。请复制该元数据后再进行修改。",
                                    "DesignerData_2",
                                    "bos-designer-plugin",
                                    new Object[0]),
                            currentIsv);
        } else {
            message =
                    String.format(
                            ResManager.loadKDString(
                                    "修改的元数据不属于当前开发商%s，无法保存。请扩展该元数据后再进行修改。",
                                    "DesignerData_3",
                                    "bos-designer-plugin",
                                    new Object[0]),
                            currentIsv);
        }
        errInfo.setError(message);
        errors.add(errInfo);
        result.put("errors", errors);

        return result;
    }

    /**
     * Builds the writer for the given model type from IDevLangMetadataDao. It attaches a fresh XML
     * writer context whose preserved elements are the properties listed by EntityMetadataUtil, so
     * those elements are kept when the metadata is written.
     */
    protected MetadataWriter getMetadataWriter(String modelType) {
        DcXMLWriter.XMLWriterContext context = new DcXMLWriter.XMLWriterContext();
        // 保留的属性
        context.getPreservedElements().addAll(EntityMetadataUtil.getPreservedPropertys());

        MetadataWriter metadataWriter =
                IDevLangMetadataDao.create().getMetadataWriter(modelType);
        metadataWriter.setXMLWriterContext(context);
        return metadataWriter;
    }

    /*
     * 检查KFLow保存规则,如果是由另一个实体复制过来的，需要更新其引用ID
     */
    private void checkKFlowRule(FormMetadata formMetadata) {
        // 扩展时不更新
        String masterId = formMetadata.getMasterId();
        // A non-blank master id marks an extension, which keeps the reference ids it inherits.
        if (StringUtils.isNotBlank(masterId)) {
            return;
        }
        FormAp formAp = formMetadata.getRootAp();
        if (formAp == null) {
            return;
        }
        String formId = formMetadata.getId();
        IFlowDesignService flowService = getKFlowService();
        List<FormRule> rules = formAp.getRules();
        // A KFlow rule whose ObjectId is not this form's id came from another form. For example, a
        // rule with ObjectId "A" copied into form "B" gets ObjectId "B" and a new RefId, so the
        // two forms no longer share a reference. Rules with no extProps are left alone.
        for (FormRule rule : rules) {
            if (RuleType.KFlowRule.name().equals(rule.getRuleType())) {
                Map<String, Object> extProps = rule.getExtProps();
                if (extProps != null && !StringUtils.equals((String) extProps.get("ObjectId"), formId)) {
                    extProps.put("ObjectId", formId);
                    extProps.put("RefId", flowService.genReferenceId());
                }
            }
        }
        // Bill forms can also carry a mobile layout whose root has its own rule list. It gets the
        // same ObjectId and RefId rewrite, using the same form id.
        if (formAp instanceof BillFormAp
                && ((BillFormAp) formAp).getMobMeta() != null
                && ((BillFormAp) formAp).getMobMeta().getRootAp() != null) {
            List<FormRule> mobileFormRules = ((BillFormAp) formAp).getMobMeta().getRootAp().getRules();
            for (FormRule mFormRule : mobileFormRules) {
                if (RuleType.KFlowRule.name().equals(mFormRule.getRuleType())) {
                    Map<String, Object> extProps = mFormRule.getExtProps();
                    if (extProps != null && !StringUtils.equals((String) extProps.get("ObjectId"), formId)) {
                        extProps.put("ObjectId", formId);
                        extProps.put("RefId", flowService.genReferenceId());
                    }
                }
            }
        }
    }

    /*
     * 检查KFLow实体操作,如果是由另一个实体复制过来的，需要更新其引用ID
     */
    private void checkKFlowOp(EntityMetadata entityMetadata) {
        // 扩展时不更新
        String masterId = entityMetadata.getMasterId();
        // As with rules, extensions keep their inherited KFlow operation references.
        if (StringUtils.isNotBlank(masterId)) {
            return;
        }
        if (entityMetadata.getRootEntity() == null
                || CollectionUtils.isEmpty(entityMetadata.getRootEntity().getOperations())) {
            return;
        }
        List<Operation> ops = entityMetadata.getRootEntity().getOperations();
        // Maps each numeric reference id to the KFlow operation parameter that uses it. If two
        // operations share a refId, the later one replaces the earlier entry. The refId string
        // must parse as a long.
        Map<Long, Object> refParaMap = new HashMap<>(16);
        for (Operation op : ops) {
            if ("kflow".equalsIgnoreCase(op.getOperationType())
                    && op.getParameter() instanceof KFlowOpParameter) {
                KFlowOpParameter parameter = (KFlowOpParameter) op.getParameter();
                // The refId is read from the operation parameter map built for this entity. Only
                // String values are taken.
                Map<String, Object> opParam = parameter.createEntityOperateParameter(entityMetadata);
                if (opParam.get("refId") instanceof String) {
                    String refId = (String) opParam.get("refId");
                    refParaMap.put(Long.parseLong(refId), parameter);
                }
            }
        }
        List<Long> refList = new ArrayList<Long>(refParaMap.keySet());
        // Looks up the stored reference rows. A null result means there were no KFlow references
        // and nothing is changed.
        DynamicObjectCollection col = queryByRefId(refList);
        if (col != null) {
            String entityId = entityMetadata.getId();
            IFlowDesignService service = getKFlowService();
            for (DynamicObject obj : col) {
                if (obj != null) {
                    DynamicObject resource = obj.getDynamicObject("resourceid");
                    // A reference row whose resource is a different entity means this operation
                    // was copied from it, so its parameter gets a freshly generated reference id.
                    // Rows with no resource, or that already point at this entity, are left
                    // untouched.
                    if (resource != null && !StringUtils.equals(entityId, resource.getString("id"))) {
                        KFlowOpParameter parameter = (KFlowOpParameter) refParaMap.get(obj.getLong("id"));
                        parameter.setRefId(service.genReferenceId());
                    }
                }
            }
        }
    }

    /**
     * Returns null rather than running a query when there are no ids. checkKFlowOp relies on this
     * null to skip its loop.
     */
    private DynamicObjectCollection queryByRefId(List<Long> refList) {
        if (CollectionUtils.isEmpty(refList)) {
            return null;
        }
        ORM orm = ORM.create();
        // The ids are passed as an object array so that one "in" filter on kf_reference covers all
        // references.
        QFilter[] filters = {new QFilter("id", "in", refList.toArray(new Object[refList.size()]))};
        return orm.query("kf_reference", filters);
    }

    /**
     * Lets every IDesignerDataExtPlugin inspect the new and old metadata. Both are cast to
     * FormMetadata. Afterwards it reads all build errors on the metadata, including those recorded
     * by earlier checks. Any level 2 error produces a map with success false and those errors.
     * Otherwise every build error message is appended to warnInfo, and null is returned to let the
     * save go on.
     */
    private Map<String, Object> extPluginCheck(
            AbstractMetadata metadata,
            AbstractMetadata oldMetadata,
            String modelType,
            List<String> warnInfo) {
        PluginProxy<IDesignerDataExtPlugin> extPluginPluginProxy =
                new PluginProxyImpl().create(null, IDesignerDataExtPlugin.class);
        DesignerDataCheckEvent event =
                new DesignerDataCheckEvent(
                        (FormMetadata) metadata, (FormMetadata) oldMetadata, modelType);

        // Each plugin's check is invoked through the proxy. The lambda returns null because the
        // checks report through the event and the metadata, not through a return value.
        extPluginPluginProxy.callReplace(
                plugin -> {
                    plugin.check(event);
                    return null;
                });

        List<ErrorInfo> errorInfoList =
                metadata.getBuildErrors().stream()
                        .filter(error -> error.getLevel() == 2)
                        .collect(Collectors.toList());
        if (!errorInfoList.isEmpty()) {
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("errors", errorInfoList);
            return result;
        }

        // Only reached without blocking errors, so every remaining entry is a warning, whatever
        // its level.
        metadata.getBuildErrors().stream().forEach(e -> warnInfo.add(e.getError()));
        return null;
    }

    private void checkPkTypeChange(
            EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata, String modelType) {
        // Applies only to bill and base form models and only when a previous version exists to
        // compare against. Otherwise it returns at once.
        if (oldEntityMetadata == null
                || !"BillFormModel".equals(modelType) && !"BaseFormModel".equals(modelType)) {
            return;
        }
        int pkType = entityMetadata.getRootEntity().getPkType();
        int oldPkType = oldEntityMetadata.getRootEntity().getPkType();
        // Changing the primary key type is allowed but gives a level 1 warning, since the data
        // table may no longer match.
        if (pkType != oldPkType) {
            addBuildError(
                    1,
                    "PkType",
                    ResManager.loadKDString(
                            "主键类型已发生变化，请确认是否和数据表一致。",
                            "DesignerData_96",
                            "bos-designer-plugin",
                            new Object[0]),
                    entityMetadata);
        }
    }

    /**
     * For every paged entry grid with a maximum page row set, the default rows per page must not
     * exceed that maximum. A pageRow of 0 is compared as 5000. For example, pageRow 0 with maximum
     * "3000" fails because 5000 > 3000, and pageRow 100 with maximum "200" passes. maxPageRow must
     * hold an integer string, since it goes through Integer.parseInt.
     */
    private void checkEntryPageRow(FormMetadata formMetadata) {
        List<ControlAp<?>> controlAps = formMetadata.getItems();
        for (ControlAp<?> ap : controlAps) {
            if (ap instanceof EntryAp) {
                EntryAp entryAp = (EntryAp) ap;
                boolean isSplitPage = entryAp.isSplitPage();
                int pageRow = entryAp.getPageRow();
                String maxPageRow = entryAp.getMaxPageRow();
                if (!isSplitPage || StringUtils.isBlank(maxPageRow)) {
                    continue;
                }
                int maxPageRowInt = Integer.parseInt(maxPageRow);
                // 最大分页行小于每页条数时,如果是0则默认5000,否则就是设置的最大值
                if ((pageRow == 0 && 5000 > maxPageRowInt) || ((pageRow != 0) && pageRow > maxPageRowInt)) {
                    String msg =
                            String.format(
                                    ResManager.loadKDString(
                                            "%1$s的默认分页条数值，必须小于等于最大分页条数。",
                                            "DesignerData_131",
                                            "bos-designer-plugin",
                                            new Object[0]),
                                    entryAp.getName());
                    // The error is recorded on the form's entity metadata, which is where
                    // extPluginCheck later reads build errors from.
                    addBuildError(2, "MaxPageRow", msg, formMetadata.getEntityMetadata());
                }
            }
        }
    }

    /**
     * Bill entities that enable bill type business control may not also define a default layout.
     * The default page setting is JSON parsed into a map, and a single non-blank value is enough
     * to fail. For example, {"pc":"","mobile":"x"} is rejected, while a map of only blank values
     * passes.
     */
    private void checkBillType(EntityMetadata entityMetadata) {
        if (entityMetadata.getRootEntity() instanceof BillEntity) {
            BillEntity billEntity = (BillEntity) entityMetadata.getRootEntity();
            if (!billEntity.getBusinessControl().isBillType()) {
                return;
            }
            String defaultPageSetting = billEntity.getDefaultPageSetting();
            if (StringUtils.isNotBlank(defaultPageSetting)) {
                Map<String, String> map =
                        SerializationUtils.fromJsonString(defaultPageSetting, Map.class);
                if (map.values().stream().anyMatch(StringUtils::isNotBlank)) {
                    addBuildError(
                            2,
                            "DefaultPageSetting",
                            ResManager.loadKDString(
                                    "不能同时设置单据类型（业务控制）和默认布局（实体属性）",
                                    "DesignerData_95",
                                    "bos-designer-plugin",
                                    new Object[0]),
                            entityMetadata);
                }
            }
        }
    }

    /**
     * 检测实体和表单名称历史版本配置
     *
     * @param entityMetadata 实体元数据
     * @param formMetadata 表单元数据
     */
    private void checkNameVersionControl(EntityMetadata entityMetadata, FormMetadata formMetadata) {
        MainEntity rootEntity = entityMetadata.getRootEntity();
        if (rootEntity instanceof BillEntity) {
            BillEntity billEntity = (BillEntity) rootEntity;
            // VersionControl, when present, holds the id of the field that drives name history.
            String versionControlId = (String) billEntity.getCustomProperties().get("VersionControl");
            if (versionControlId != null) {
                for (ControlAp<?> item : formMetadata.getItems()) {
                    if (item instanceof FieldAp) {
                        FieldAp fieldAp = (FieldAp) item;
                        // Only the first matching field lacking the immediate value update flag is
                        // reported, as a level 1 warning; the loop then stops, and the primary key
                        // check below still runs.
                        if (versionControlId.equals(fieldAp.getFieldId()) && !fieldAp.isFireUpdEvt()) {
                            addBuildError(
                                    1,
                                    "FireUpdEvt",
                                    String.format(
                                            ResManager.loadKDString(
                                                    "名称历史控制字段配置日期字段后，建议开启【%s】的【即时触发值更新】属性。",
                                                    "DesignerData_97",
                                                    "bos-designer-plugin",
                                                    new Object[0]),
                                            fieldAp.getName()),
                                    entityMetadata);
                            break;
                        }
                    }
                }
            }
            // When name history is on, the root primary key must be integer type 1 and named fid,
            // ignoring case. Anything else is a blocking error. For example, pkType 1 with pk
            // field "fpk" fails, and so does pkType 2 with "fid".
            if (rootEntity instanceof BaseEntity) {
                BaseEntity baseEntity = (BaseEntity) rootEntity;
                if (baseEntity.isEnableNameVersion()) {
                    String pkFieldName = baseEntity.getPkFieldName();
                    int pkType = baseEntity.getPkType();
                    // 主键类型 1 为整型
                    if (pkType != 1 || !"fid".equalsIgnoreCase(pkFieldName)) {
                        String message =
                                ResManager.loadKDString(
                                        "根节点主键字段名非fid，并且主键类型非整型时，不支持开启“支持名称历史”属性。",
                                        "DesignerData_144",
                                        "bos-designer-plugin",
                                        new Object[0]);
                        addBuildError(2, "EnableNameVersion", message, entityMetadata);
                    }
                }
            }
        }
    }

    /**
     * Scans hyperlink controls and stops at the first link that UrlUtil rejects. It records a
     * level 2 error on the form metadata, keyed by the control's key, and returns false. It
     * returns true when every link passes or there are no hyperlinks.
     */
    private boolean checkUrl(FormMetadata metadata) {
        for (ControlAp<?> item : metadata.getItems()) {
            if (item instanceof HyperlinkAp) {
                String url = ((HyperlinkAp) item).getLinkUrl();
                if (!UrlUtil.checkUrl(url)) {
                    ErrorInfo info = new ErrorInfo();
                    info.setItemId(metadata.getId());
                    info.setPropertyName(item.getKey());
                    info.setType("formmeta");
                    info.setLevel(2);
                    // The control key stands in for the display name when the control has no name.
                    String name = (item.getName() == null ? item.getKey() : item.getName().getLocaleValue());
                    info.setError(String.format(ResManager.loadKDString(
                            "超链接:%s 的链接地址格式不合法，请重新输入。", "DesignerData_78", "bos-designer-plugin", new Object[0]), name));
                    metadata.addError(info);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks every HTML control's content against the allow list. The system parameter
     * htmlxsscheck makes failures blocking errors (level 2). Otherwise they stay level 1 warnings.
     * At level 2 the first failure returns false. At level 1 every failing control is recorded and
     * the method still returns true. A null parameter map keeps level 1 and no extra allowed tags.
     */
    private boolean checkHtml(FormMetadata metadata) {
        int level = 1;
        Map<String, Object> sysParam = getSystemParam();
        String htmlxsswltag = null;
        if (sysParam != null) {
            Boolean htmlxsscheck = (Boolean)sysParam.get("htmlxsscheck");
            if (htmlxsscheck != null && htmlxsscheck) {
                level = 2;
            }
            // htmlxsswhitelist is a comma-separated list of additional tag names allowed by
            // checkForHtmlXSS.
            htmlxsswltag = (String)sysParam.get("htmlxsswhitelist");
        }

        for (ControlAp<?> item : metadata.getItems()) {
            if (item instanceof HtmlAp) {
                String htmlContent = ((HtmlAp) item).getHtmlContent();
                // Empty content is skipped and never checked.
                if (StringUtils.isNotEmpty(htmlContent)) {
                    if (!checkForHtmlXSS(htmlContent, htmlxsswltag)) {
                        ErrorInfo info = new ErrorInfo();
                        info.setItemId(metadata.getId());
                        info.setPropertyName(item.getKey());
                        info.setType("formmeta");
                        info.setLevel(level);
                        String name = (item.getName() == null ? item.getKey() : item.getName().getLocaleValue());
                        info.setError(String.format(ResManager
                                .loadKDString("HTML控件:%s 内容存在白名单外的元素，存在XSS注入风险。", "DesignerData_134",
                                        "bos-designer-plugin", new Object[] {}), name));
                        metadata.addError(info);
                        if (2 == level) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns true only when the parsed body contains nothing outside the allow list. The list
     * starts from jsoup's relaxed list and adds iframe sizing and naming attributes, the style and
     * hr tags, and class and style on all tags. customTags is split on commas with blank entries
     * dropped. For example, "video,,audio" adds video and audio.
     */
    private static boolean checkForHtmlXSS(String html, String customTags) {
        try {
            Safelist safelist = Safelist.relaxed();
            safelist.addAttributes("iframe", "width", "height", "name", "style", "id");
            safelist.addTags("style", "hr");
            safelist.addAttributes(":all", "class", "style");
            if (StringUtils.isNotEmpty(customTags)) {
                String[] tags = Arrays.stream(customTags.split(","))
                        .filter(StringUtils::isNotBlank)
                        .toArray(String[]::new);
                if (tags.length > 0) {
                    safelist.addTags(tags);
                }
            }
            // The fragment is parsed as a full document first, and only the body's inner HTML is
            // validated, so the validation sees the body content.
            Document parse = Jsoup.parse(html);
            String body = parse.body().html();
            boolean ret = Jsoup.isValid(body, safelist);
            if (!ret && log.isDebugEnabled()) {
                log.debug("html:{},body:{},result", html, body, Jsoup.clean(body, safelist));
            }
            return ret;
        } catch (Exception e) {
            // Any exception during parsing or validation is logged and counted as a failure, so
            // the caller reports the content instead of letting it through.
            log.warn(e);
            // 报错时按校验不通过返回
            return false;
        }
    }

    /**
     * 检测表单元数据是否设置名称，表单元数据名称不能为空
     *
     * @param metadata 表单元数据
     */
    private void checkFormName(FormMetadata metadata) {
        // The name counts as missing when it is null, or when both the localized value and the raw
        // value for the root layout's language are blank. This reads getRootAp without a null
        // check, so a root layout is required. The failure is logged and recorded as a blocking
        // error on the entity metadata.
        LocaleString name = metadata.getName();
        if (null == name
                || (StringUtils.isBlank(name.get(metadata.getRootAp().getLanguage()))
                        && StringUtils.isBlank(name.getRawValue(metadata.getRootAp().getLanguage())))) {
            logger.info("{}", name == null ? " [name is null]." : Arrays.deepToString(name.values().toArray()));
            addBuildError(
                    2,
                    "Name",
                    ResManager.loadKDString(
                            "页面名称不能为空。", "DesignerData_106", "bos-designer-plugin", new Object[0]),
                    metadata.getEntityMetadata());
        }
    }

    /**
     * 检查是否在分片字段和索引字段
     */
    private void checkInShardingOrIndicesField(EntityMetadata emeta, EntityMetadata vo,
        String modelType) {
        // Only the first BillEntity's table is used. The name stays empty when emeta has no
        // BillEntity, and the empty name ends the check below.
        String tableName = "";
        List<Entity<?, ?>> entitys = emeta.getEntitys();
        for (kd.bos.metadata.entity.Entity<?, ?> entity : entitys) {
            if (entity instanceof BillEntity) {
                tableName = entity.getTableName();
                break;
            }
        }
        if (StringUtils.isEmpty(tableName)) {
            return;
        }
        // With no sharding config, or a disabled one, no column is constrained and nothing is
        // checked.
        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
        if (config == null || !config.isEnabled()) {
            return;
        }
        // 父表
        while (config instanceof ChildrenTableConfig) {
            config = ((ChildrenTableConfig) config).getParent();
        }

        // By here config is the top-most config that is not a ChildrenTableConfig. The set joins
        // its sharding field names with its index names. Both are compared with database column
        // names (getFieldName), not with item keys.
        Set<String> shardingSet = new HashSet<>(6);
        shardingSet.addAll(Arrays.asList(config.getShardingFields()));
        shardingSet.addAll(config.getOptions().getIndexNameSet());

        // Maps the protected column names back to vo item keys. For example, a vo field with key
        // amount and column famount adds amount to the set when famount is a sharding field.
        Set<String> keySet = new HashSet<>(shardingSet.size());
        List<EntityItem<?>> items = vo.getItems();
        items.forEach(item -> {
            if (item instanceof Field) {
                String fieldKey = ((Field) item).getFieldName();
                if (shardingSet.contains(fieldKey)) {
                    keySet.add(item.getKey());
                }
            }
        });

        // Every protected key must still exist in emeta. A deleted field, or one whose key was
        // changed, fails here with DesignerData_56, and key is supplied as the message argument.
        // The whole check ends at the first such key.
        for (String key : keySet) {
            Field<?> fieldByKey = emeta.getFieldByKey(key);
            if (fieldByKey == null) {
                addBuildError(2, "FieldKey",
                    ResManager.loadKDString("%s作为分片属性或分片快速索引，不允许修改字段标识或删除字段。",
                        "DesignerData_56", "bos-designer-plugin", key),
                    emeta);
                return;
            }
        }

        // This second pass matches items by id rather than key. It catches two cases: the key
        // still exists in emeta but belongs to a different item than the vo field with that id, or
        // the same item kept its key but moved to another column.
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Field<?> fieldByKey = vo.getFieldByKey(key);
            String fieldId = fieldByKey.getId();
            String fieldName = fieldByKey.getFieldName();

            EntityItem<?> item = emeta.getItemById(fieldId);
            String fieldKey = item == null ? null : item.getKey();
            if (!key.equals(fieldKey)) {
                addBuildError(2, "FieldKey",
                    ResManager.loadKDString("%s作为分片属性或分片快速索引，不允许修改标识。",
                        "DesignerData_57", "bos-designer-plugin", key),
                    emeta);
                return;
            }
            // fieldKey equals key at this point, so this compares the old and new column of the
            // same field. For example, a column renamed from famount to famount2 fails with
            // DesignerData_58.
            Field<?> field = emeta.getFieldByKey(fieldKey);
            if (!fieldName.equals(field.getFieldName())) {
                addBuildError(2, "FieldKey",
                    ResManager.loadKDString("%s作为分片属性或分片快速索引，不允许修改字段名。",
                        "DesignerData_58", "bos-designer-plugin", key),
                    emeta);
                return;
            }
        }
    }

    /**
     * Flags every MulBasedataField or Entity table name that ends with _u in any letter case after
     * trimming. For example, "T_DEMO_U " is flagged. Each hit adds its own level-2 error and the
     * loop carries on.
     */
    private void checkControlStrategyConstraint(EntityMetadata emeta) {
        List<EntityItem<?>> entityItems = emeta.getItems();
        for (EntityItem<?> kdItem : entityItems) {
            String tableName = null;
            if (kdItem instanceof Field) {
                if (kdItem instanceof MulBasedataField) {
                    tableName = ((MulBasedataField)kdItem).getTableName();
                }
            } else if (kdItem instanceof Entity) {
                tableName = ((Entity) kdItem).getTableName();
            }
            // Ordinary fields and other item types leave tableName null and are skipped.
            if (tableName == null) {
                continue;
            }
            if (StringUtils.isNotBlank(tableName) && StringUtils.endsWithIgnoreCase(tableName.trim(), "_u")) {
                String message = ResManager.loadKDString("由于管控策略限制，表名“%s”不能以“_u”结尾。", "DesignerData_46",
                        "bos-designer-plugin");
                message = String.format(message, tableName);
                addBuildError(2, "TableName", message, emeta);
            }
        }
    }

    /**
     * 校验日期范围的开始结束字段名
     */
    private void checkDateRangeStartEndName(EntityMetadata emeta) {
        // Wide-table main entities are exempt, so none of their date-range fields is checked.
        if (emeta.getRootEntity() instanceof IWideTableMainEntity) {
            return;
        }
        List<EntityItem<?>> entityList = emeta.getItems();
        for (EntityItem<?> kdItem : entityList) {
            // 日期范围
            if (kdItem instanceof DateRangeField) {
                DateRangeField dateRangeField = (DateRangeField)kdItem;
                // A blank start or a blank end name is enough to raise one level-1 error for the
                // field. The display name falls back to empty when the field has no name.
                if (StringUtils.isBlank(dateRangeField.getEndDateFieldName()) || StringUtils.isBlank(dateRangeField.getStartDateFieldName())) {
                    LocaleString localeString = dateRangeField.getName();
                    String name = localeString == null ? "" : localeString.getLocaleValue();
                    addBuildError(1, "startDateFieldName", String.format(ResManager.loadKDString("“日期范围”:“%s”的“开始字段名”和“结束字段名”不能为空。", "DesignerData_90", "bos-designer-plugin"),name), emeta);
                }
            }
        }
    }

    /**
     * 校验时间范围的开始结束字段名
     */
    private void checkTimeRangeStartEndName(EntityMetadata emeta) {
        // Uses the same exemption and the same rule as the date-range check, with TimeRangeField
        // and message key DesignerData_91.
        if (emeta.getRootEntity() instanceof IWideTableMainEntity) {
            return;
        }
        List<EntityItem<?>> entityList = emeta.getItems();
        for (EntityItem<?> kdItem : entityList) {
            // 时间范围
            if (kdItem instanceof TimeRangeField) {
                TimeRangeField timeRangeField = (TimeRangeField)kdItem;
                if (StringUtils.isBlank(timeRangeField.getEndDateFieldName()) || StringUtils.isBlank(timeRangeField.getStartDateFieldName())) {
                    LocaleString localeString = timeRangeField.getName();
                    String name = localeString == null ? "" : localeString.getLocaleValue();
                    addBuildError(1, "startDateFieldName", String.format(ResManager.loadKDString("“时间范围”:“%s”的“开始字段名”和“结束字段名”不能为空。", "DesignerData_91", "bos-designer-plugin"),name), emeta);
                }
            }
        }
    }

    /**
     * 检查实体中的数字开头的字段
     */
    private void checkNumberConstraint(FormMetadata formMeta, EntityMetadata entityMeta, LocaleString errorTile,
        MetaType metaType) {
        // This null check also ends the recursion, because a sub-metadata the bill form does not
        // have arrives here as null.
        if (null == formMeta) {
            return;
        }
        // Keys below are compared with the current ISV id. A digit-leading key that starts with a
        // digit-leading ISV id gets the level-1 message. Any other digit-leading key gets the
        // level-2 message.
        String isv = ISVService.getISVInfo().getId();
        List<ControlAp<?>> controlAps = formMeta.getItems();
        BillFormAp billFormAp = null;
        String msgStartWithIsv = ResManager.loadKDString(
                "控件“%1$s”的标识“%2$s”以0～9数字开头可能会造成oql、algo取数异常，请留意。", "DesignerData_47",
                "bos-designer-plugin");
        String msgStartWithNum = ResManager.loadKDString("标识：%3$s不能以0-9数字开头（控件：%1$s，标识：%2$s）。", "DesignerData_42",
            "bos-designer-plugin");
        // Each BillFormAp is remembered before the type filter skips it. The last one found
        // supplies the list and mobile sub-metadata used at the end.
        for (ControlAp<?> controlAp : controlAps) {
            if (controlAp instanceof BillFormAp) {
                billFormAp = (BillFormAp)controlAp;
            }
            String fieldKey = controlAp.getKey();
            // Controls of the container types in judgeControlApType are never checked for a
            // digit-leading key.
            if (judgeControlApType(controlAp)) {
                continue;
            }
            if (startWithNumber(fieldKey)) {
                // For example, with ISV id 1abc, the key 1ABC_name matches case-insensitively and
                // takes this branch, while the key 9name takes the else branch.
                if (startWithNumber(isv) && StringUtils.startsWithIgnoreCase(fieldKey, isv)) {
                    String msg = errorTile.getLocaleValue()
                        + String.format(msgStartWithIsv, controlAp.getName(), controlAp.getKey());
                    addBuildError(1, "FieldKey", msg, entityMeta);
                } else {
                    String msg = errorTile.getLocaleValue()
                        + String.format(msgStartWithNum, controlAp.getName(), controlAp.getKey(), fieldKey);
                    addBuildError(2, "FieldKey", msg, entityMeta);
                }
            }
        }
        // Controls are checked even without entity metadata; only the item checks below need it.
        if (null == entityMeta) {
            return;
        }
        List<EntityItem<?>> entityItems = entityMeta.getItems();
        for (EntityItem<?> kdItem : entityItems) {
            // Messages for one item are gathered here, so each item yields at most one build
            // error.
            StringBuilder msgList = new StringBuilder();
            //字段名中不能以数字开头
            if (kdItem instanceof Field) {
                String field = ((Field)kdItem).getFieldName();
                if (startWithNumber(field)) {
                    String tpl = ResManager.loadKDString("字段名：%3$s不能以0-9数字开头（实体：%1$s，标识：%2$s）。", "DesignerData_43",
                            "bos-designer-plugin");
                    LocaleString nameLocale = kdItem.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    String msg = errorTile.getLocaleValue() + String.format(tpl, name, kdItem.getKey(),
                            field);
                    msgList.append(msg).append("，");
                }
                //日期范围、 时间范围 需要校验开始和结束字段名
                if (kdItem instanceof DateRangeField && metaType == MetaType.Form) {
                    DateRangeField rangeField = ((DateRangeField)kdItem);
                    LocaleString nameLocale = kdItem.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    if(startWithNumber(rangeField.getStartDateFieldKey())){
                        String msg = errorTile.getLocaleValue() +
                                String.format(
                                        ResManager.loadKDString("日期范围“%1$s”的开始标识：“%2$s”不能以0～9数字开头。", "DesignerData_48",
                                                "bos-metadata"), name, rangeField.getStartDateFieldKey());
                        msgList.append(msg).append("，");
                    }
                    if(startWithNumber(rangeField.getStartDateFieldName())){
                        String msg = errorTile.getLocaleValue() +
                                String.format(
                                        ResManager.loadKDString("日期范围“%1$s”的开始字段名：“%2$s”不能以0～9数字开头。", "DesignerData_49",
                                                "bos-metadata"), name, rangeField.getStartDateFieldName());
                        msgList.append(msg).append("，");
                    }

                    if(startWithNumber(rangeField.getEndDateFieldKey())){
                        String msg = errorTile.getLocaleValue() +
                                String.format(ResManager.loadKDString("日期范围“%1$s”的结束标识：“%2$s”不能以0～9数字开头。","DesignerData_50","bos-metadata"), name, rangeField.getEndDateFieldKey());
                        msgList.append(msg).append("，");
                    }

                    if(startWithNumber(rangeField.getEndDateFieldName())){
                        String msg = errorTile.getLocaleValue() +
                                String.format(ResManager.loadKDString("日期范围“%1$s”的结束字段名：“%2$s”不能以0～9数字开头。","DesignerData_51","bos-metadata"), name, rangeField.getEndDateFieldName());
                        msgList.append(msg).append("，");
                    }
                }

                // Applies the same four start and end checks to time ranges, also only on the Form
                // pass, with messages DesignerData_52 to DesignerData_55.
                if (kdItem instanceof TimeRangeField && metaType == MetaType.Form) {
                    TimeRangeField rangeField = ((TimeRangeField)kdItem);
                    LocaleString nameLocale = kdItem.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    if(startWithNumber(rangeField.getStartDateFieldKey())){
                        String msg = errorTile.getLocaleValue() +
                                String.format(ResManager.loadKDString("时间范围“%1$s”的开始标识：“%2$s”不能以0～9数字开头。","DesignerData_52","bos-metadata"), name, rangeField.getStartDateFieldKey());
                        msgList.append(msg).append("，");
                    }
                    if(startWithNumber(rangeField.getStartDateFieldName())){
                        String msg = errorTile.getLocaleValue() +
                                String.format(ResManager.loadKDString("时间范围“%1$s”的开始字段名：“%2$s”不能以0～9数字开头。","DesignerData_53","bos-metadata"), name, rangeField.getStartDateFieldName());
                        msgList.append(msg).append("，");
                    }

                    if(startWithNumber(rangeField.getEndDateFieldKey())){
                        String msg = errorTile.getLocaleValue() +
                                String.format(ResManager.loadKDString("时间范围“%1$s”的结束标识：“%2$s”不能以0～9数字开头。","DesignerData_54","bos-metadata"), name, rangeField.getEndDateFieldKey());
                        msgList.append(msg).append("，");
                    }

                    if(startWithNumber(rangeField.getEndDateFieldName())){
                        String msg = errorTile.getLocaleValue() +
                                String.format(ResManager.loadKDString("时间范围“%1$s”的结束字段名：“%2$s”不能以0～9数字开头。","DesignerData_55","bos-metadata"), name, rangeField.getEndDateFieldName());
                        msgList.append(msg).append("，");
                    }
                }

                //表名中不能以数字开头（多选基础资料）
                if (kdItem instanceof MulBasedataField) {
                    String tableName = ((MulBasedataField)kdItem).getTableName();
                    if (startWithNumber(tableName)) {
                        String tpl = ResManager.loadKDString("表名：%3$s不能以0-9数字开头（多选基础资料：“%1$s”，标识：%2$s）。",
                                "DesignerData_44", "bos-designer-plugin");
                        LocaleString nameLocale = kdItem.getName();
                        String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                        String msg = errorTile.getLocaleValue() + String.format(tpl, name, kdItem.getKey(),
                                tableName);
                        msgList.append(msg).append("，");
                    }
                }
            }
            //表名中不能以数字开头
            if (kdItem instanceof Entity) {
                String tableName = ((Entity)kdItem).getTableName();
                if (startWithNumber(tableName)) {
                    String tpl = ResManager.loadKDString("表名：%3$s不能以0-9数字开头（实体：%1$s，标识：%2$s）。", "DesignerData_45",
                            "bos-designer-plugin");
                    LocaleString nameLocale = kdItem.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    String msg = errorTile.getLocaleValue() + String.format(tpl, name, kdItem.getKey(),
                            tableName);
                    msgList.append(msg).append("，");
                }
            }
            // Every gathered message ends with a full-width comma, and the last one is swapped for
            // a full stop. For example, "A，B，" becomes "A，B。" before it is reported at level 2.
            if (msgList != null && msgList.length() != 0) {
                if (msgList.charAt(msgList.length() - 1) == '，') {
                    msgList.setCharAt(msgList.length() - 1, '。');
                }
                addBuildError(2, "FieldKey", msgList.toString(), entityMeta);
            }
        }
        //表单的子元数据也需复用规则
        FormMetadata listMeta = null == billFormAp ? null : billFormAp.getListMeta();
        checkNumberConstraint(listMeta, entityMeta,
            ResManager.getLocaleString("列表", "MetaIsvCheck_1", "bos-designer-plugin"), MetaType.List);
        FormMetadata mobMeta = null == billFormAp ? null : billFormAp.getMobMeta();
        checkNumberConstraint(mobMeta, entityMeta,
            ResManager.getLocaleString("移动表单", "MetaIsvCheck_2", "bos-designer-plugin"), MetaType.MobForm);
        FormMetadata mobListMeta = null == billFormAp ? null : billFormAp.getMobListMeta();
        checkNumberConstraint(mobListMeta, entityMeta,
            ResManager.getLocaleString("移动列表", "MetaIsvCheck_3", "bos-designer-plugin"), MetaType.MobList);
    }

    /**
     * True for the form and list container types listed here; checkNumberConstraint skips these
     * controls.
     */
    private boolean judgeControlApType(ControlAp<?> controlAp) {
        return controlAp instanceof FormAp || controlAp instanceof BillFormAp
            || controlAp instanceof BillListAp || controlAp instanceof MobileFormAp
            || controlAp instanceof MobileListAp;
    }

    /**
     * Returns the inverse of the static ignoreCheckNumber flag, which all instances share. The
     * flag defaults to false, so checking is on unless it is set.
     */
    private boolean isCheckNumber() {
        return !ignoreCheckNumber;
    }

    /**
     * Returns false and adds a level-2 "formmeta" error on the Key property only when
     * isCheckNumber() holds and the root key ends with "_mob". The key is lower-cased with
     * Locale.ENGLISH first, so "Demo_MOB" is caught as well.
     */
    private boolean checkNumber(FormMetadata metadata) {
        String key = metadata.getRootAp().getKey().toLowerCase(Locale.ENGLISH);
        if (key.endsWith("_mob") && isCheckNumber()) {
            ErrorInfo info = new ErrorInfo();
            info.setItemId(metadata.getId());
            info.setPropertyName("Key");
            info.setType("formmeta");
            info.setLevel(2);
            info.setError(ResManager.loadKDString("表单标识不能用'_mob'做为后缀。", "DesignerData_39", "bos-designer-plugin", new Object[0]));
            metadata.addError(info);
            return false;
        }
        return true;
    }

    /**
     * When devType is "2", the rebuild targets the master id and the metadata's own id is dropped
     * from the extension cache. Otherwise only the metadata's own id is rebuilt. In both cases one
     * id goes to PageRebuild together with the current RequestContext.
     */
    private void clearSubRuntimeMeta(AbstractMetadata formMeta) {
        List<String> formIds = new ArrayList();
        if ("2".equals(formMeta.getDevType())) {
            formIds.add(formMeta.getMasterId());
            if (StringUtils.isNotBlank(formMeta.getId())) {
                MetadataDao.clearExtendCache(Collections.singletonList(formMeta.getId()));
            }
        } else {
            formIds.add(formMeta.getId());
        }

        PageRebuild.es.execute(new PageRebuild(RequestContext.get(), formIds));
    }

    /**
     * Lets getMetadataConverter pick a converter from modelType and the raw content, then converts
     * that same content map.
     */
    public AbstractMetadata convertTo(Map<String, Object> content, String modelType) {
        return getMetadataConverter(modelType, content).convertTo(content);
    }

    /**
     * Every FieldAp with a field id, and every EntryAp, must be matched in the entity item ids,
     * either by its own id or by its fieldId or entryId. ReportListAp and FlatFieldAp are exempt.
     * Any other control type is skipped. Only the first unmatched control is reported, because the
     * method returns right after the error.
     */
    protected void checkEntityId(AbstractMetadata metadata) {
        if (metadata instanceof FormMetadata) {
            EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
            List<EntityItem<?>> entityItems = entityMetadata.getItems();
            List<String> tempList = entityItems.stream().map(AbstractElement::getId).collect(Collectors.toList());
            // A HashSet keeps the lookups per control constant-time.
            Set<String> entityIdList = new HashSet(tempList);
            List<ControlAp<?>> aps = ((FormMetadata) metadata).getItems();
            for (ControlAp<?> ap : aps) {
                boolean entityExist = false;
                if (!(ap instanceof ReportListAp) && !(ap instanceof FlatFieldAp)) {
                    if (ap instanceof FieldAp) {
                        if (StringUtils.isBlank(((FieldAp) ap).getFieldId())) {
                            continue;
                        }
                        if (entityIdList.contains(ap.getId()) || entityIdList.contains(((FieldAp) ap).getFieldId())) {
                            entityExist = true;
                        }

                    } else {
                        if (!(ap instanceof EntryAp)) {
                            continue;
                        }

                        if (entityIdList.contains(ap.getId()) || entityIdList.contains(((EntryAp) ap).getEntryId())) {
                            entityExist = true;
                        }
                    }

                    if (!entityExist) {
                        this.addBuildError(2, "FieldKey", String.format(ResManager.loadKDString("实体名为“%1$s”对应的ID“%2$s”不存在。", "DesignerData_107", "bos-designer-plugin", new Object[0]),
                                ap.getName().toString(), ap.getId()), entityMetadata);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Setting the system property idecheck.encryptfieldchange to "false" turns the check off.
     * Metadata with neither a DB route key nor a root table name is also skipped, since there is
     * no table to inspect.
     */
    private void checkEncryptField(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        if (StringUtils.equals("false", System.getProperty("idecheck.encryptfieldchange", "true"))) {
            return;
        }

        if (entityMetadata == null) {
            return;
        }
        if (StringUtils.isBlank(entityMetadata.getDBRouteKey()) && StringUtils.isBlank(entityMetadata.getRootEntity().getTableName())) {
            return;
        }
        for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
            checkEncryptFieldInEntry(entity, entityMetadata, oldEntityMetadata);
        }
    }

    /**
     * Fields without a field name are ignored. So is a field with no counterpart in the old
     * metadata. The database is touched only when at least one field's encrypt flag has changed.
     */
    private void checkEncryptFieldInEntry(Entity<?, ?> entity, EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        String dbrouteKey = entityMetadata.getDBRouteKey();
        List<Field<?>> cols = new ArrayList(16);
        for (EntityItem<?> item : entity.getItems()) {
            if (item != null && Field.class.isAssignableFrom(item.getClass())) {
                Field<?> f = (Field) item;
                if (StringUtils.isBlank(f.getFieldName())) {
                    continue;
                }
                if (this.isFieldEncryptChanged((Field) item, oldEntityMetadata)) {
                    cols.add((Field) item);
                }
            }
        }
        if (cols.isEmpty()) {
            return;
        }

        // When the schema is absent or has no columns, there is nothing to probe, so the method
        // stops without reporting.
        DbMetadataTable table = AlterTableUtil.getTableSchema(dbrouteKey, entity.getTableName(), false);
        if (table == null || table.getColumns().isEmpty()) {
            return;
        }
        // Selects just the first column of at most one row. The only question is whether the table
        // holds any data.
        String sql = String.format("select top 1 %s from %s ;", table.getColumns().get(0).getName(), entity.getTableName());
        boolean existData = DB.query(new DBRoute(dbrouteKey), sql, null, new ResultSetHandler<Boolean>() {

            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }

        });
        // An empty table lets the encrypt flag change freely.
        if (!existData) {
            return;
        }
        for (Field<?> ap : cols) {
            DbMetadataColumn value = null;
            // A changed field whose column is not yet in the table is skipped, so newly added
            // fields never trigger this error.
            boolean existedColumn = table.getColumns().TryGetValue(ap.getFieldName(), new RefObject(value));
            if (!existedColumn) {
                continue;
            }
            String msg = MessageFormat.format(ResManager.loadKDString("\"{0}\"字段：不允许在数据表已有数据的情况下，修改【加密存储】属性。", "DesignerData_73", "bos-designer-plugin", new Object[0]), ap.getName()
                    .toString());
            this.addBuildError(2, "FieldKey", msg, entityMetadata);
        }

    }

    /**
     * Returns true only when both versions have the field and the flags differ. For example, old
     * encrypt false and new true gives (!false)==true, which is true. Old true and new true gives
     * false==true, which is false.
     */
    private boolean isFieldEncryptChanged(Field<?> currentField, EntityMetadata oldEntityMetadata) {
        if (oldEntityMetadata == null) {
            return false;
        }
        Field<?> oldfield = oldEntityMetadata.getFieldByKey(currentField.getKey());
        if (oldfield == null) {
            return false;
        }
        return (!oldfield.isEncrypt()) == currentField.isEncrypt();
    }

    protected void checkFieldKey(AbstractMetadata metadata) {
        if (metadata instanceof FormMetadata) {
            this.checkFieldKey((FormMetadata) metadata, ((FormMetadata) metadata).getEntityMetadata(), null);
        }

    }

    /**
     * Runs once for the form and once for each mobile form attached to a BillFormAp. Each call has
     * its own key set, so a mobile key may repeat a PC key. A non-null type marks a mobile pass:
     * its messages get the type prefix, and duplicates drop from level 2 to level 1.
     */
    private void checkFieldKey(FormMetadata formMetadata, EntityMetadata entityMetadata, LocaleString type) {
        List<ControlAp<?>> controlAps = formMetadata.getItems();
        Set<String> fieldKeys = new HashSet();
        for (ControlAp<?> ap : controlAps) {
            if (ap instanceof BillFormAp) {
                FormMetadata mobMeta = ((BillFormAp) ap).getMobMeta();
                if (mobMeta != null) {
                    this.checkFieldKey(mobMeta, entityMetadata, ResManager.getLocaleString("移动表单", "MetaIsvCheck_2", "bos-designer-plugin"));
                }
            }

            // FormAp and ListColumnAp controls are left out of both the duplicate check and the
            // suffix check.
            if (!(ap instanceof FormAp) && !(ap instanceof ListColumnAp)) {
                String fieldKey = ap.getKey();
                // A duplicate key is reported and then skipped. The "_id" check does not run for
                // it again.
                if (fieldKeys.contains(fieldKey)) {
                    String msg = type == null ? String.format(ResManager.loadKDString("%s 标识重复。", "DesignerData_108", "bos-designer-plugin", new Object[0]), ap.getKey()) : type.getLocaleValue() + String.format(ResManager.loadKDString("%s 标识重复。", "DesignerData_108", "bos-designer-plugin", new Object[0]), ap.getKey());
                    if (type == null) {
                        this.addBuildError(2, "FieldKey", msg, entityMetadata);
                        continue;
                    }
                    this.addBuildError(1, "FieldKey", msg, entityMetadata);
                    continue;
                }
                // The "_id" suffix match ignores case, so "amount_ID" is flagged at level 1.
                if (StringUtils.endsWithIgnoreCase(ap.getKey(), "_id")) {
                    String msg = type == null ? String.format(ResManager.loadKDString("“%s”不应使用特殊字符“_id”结尾。", "DesignerData_40", "bos-designer-plugin", new Object[0]), ap.getKey()) : type
                            .getLocaleValue() + String.format(ResManager.loadKDString("“%s”不应使用特殊字符“_id”结尾。", "DesignerData_40", "bos-designer-plugin", new Object[0]),
                            ap.getKey());
                    this.addBuildError(1, "FieldKey", msg, entityMetadata);
                }
                fieldKeys.add(ap.getKey());
            }
        }

    }

    /**
     * Blank values return false. Leading whitespace is trimmed, so " 3abc" counts as starting with
     * a number.
     */
    protected boolean startWithNumber(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        return StringUtils.startsWithAny(value.trim(), NUMBERS);
    }

    /**
     * 检查字段是否满足命名规范要求
     *
     * @param entityMetadata
     */
    private void checkFieldName(EntityMetadata entityMetadata, String modelType) {
        // Only bill and base form models are checked. Any other modelType returns at once.
        if (!"BillFormModel".equals(modelType) && !"BaseFormModel".equals(modelType)) {
            return;
        }
        MainEntity mainEntity = entityMetadata.getRootEntity();
        String mainOrgId = mainEntity.getMainOrg();
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        // Requires one or more leading "f" followed by at least one lowercase letter, digit or
        // underscore. The name is lower-cased before matching, so "FName" passes, "f" alone fails,
        // and "name" fails.
        Pattern pt = Pattern.compile("^[f]+[a-z0-9_]+$");
        List<String> fieldNames = new ArrayList<>();
        for (EntityItem<?> entity : entityList) {
            if (this.judgeEntityItemType(entity)) {
                String fieldName = ((Field) entity).getFieldName();
                if (StringUtils.isBlank(fieldName)) {
                    // A blank field name on the main business org field adds a level-2 error. The
                    // generic level-1 "blank name" error below is still added for it too.
                    if (entity instanceof OrgField && entity.getId().equals(mainOrgId)) {
                        this.addBuildError(2, "FieldName", String.format(ResManager.loadKDString("实体%1$s绑定的主业务组织字段：%2$s的字段名不能为空。", "DesignerData_109", "bos-designer-plugin", new Object[0]),
                                mainEntity.getName().getLocaleValue(), entity.getName().getLocaleValue()), entityMetadata);
                    }
                    this.addBuildError(1, "FieldName", String.format(ResManager.loadKDString("%s字段名不能为空。", "DesignerData_15", "bos-designer-plugin", new Object[0]), entity.getName().getLocaleValue()), entityMetadata);
                    continue;
                }
                // The "_pr" suffix test is case-sensitive and comes before the pattern check, so
                // such a field gets only this error.
                if (fieldName.endsWith("_pr")) {
                    this.addBuildError(1, "FieldName", String.format(ResManager.loadKDString("“%s_pr”为隐私字段保留后缀。", "DesignerData_110", "bos-designer-plugin", new Object[0]), entity.getName()
                            .getLocaleValue()), entityMetadata);
                    continue;
                }
                if (!pt.matcher(fieldName.toLowerCase()).matches()) {
                    fieldNames.add(entity.getName().getLocaleValue());
                }
            }
        }

        // Every field that fails the pattern is reported in one level-1 message, with the names
        // joined by commas.
        if (!fieldNames.isEmpty()) {
            this.addBuildError(1, "FieldName", String.format(ResManager.loadKDString("%s字段名必须以f开头，且只能包含字母、数字和下划线。", "DesignerData_16", "bos-designer-plugin", new Object[0]),
                    String.join(",", fieldNames)), entityMetadata);
        }
    }

    /**
     * The map links each "summary to" target key to the first decimal field that names it. For
     * example, if qty1 and qty2 in one entry both target "total", qty2 gets a level-2 duplicate
     * error.
     */
    private void checkAmountSummaryField(EntityMetadata entityMetadata) {
        if (StringUtils.isBlank(entityMetadata.getDBRouteKey()) && StringUtils.isBlank(entityMetadata.getRootEntity().getTableName())) {
            return;
        }
        Map<String, EntityItem<?>> map = new HashMap(16);
        List<DecimalField> decimalFields = new ArrayList();
        for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
            for (EntityItem<?> item : entity.getItems()) {
                if (item instanceof DecimalField) {
                    DecimalField decimalField = (DecimalField) item;
                    SummaryToField summaryToField = decimalField.getSummaryToField();
                    if (summaryToField != null) {
                        String fieldKey = summaryToField.getFieldKey();
                        if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey)) {
                            Field<?> existField = (Field) map.get(fieldKey);
                            String msg = String.format(ResManager.loadKDString("%1$s:%2$s(%3$s)和%4$s(%5$s)的汇总至字段属性配置重复，请删除。", "DesignerData_102", "bos-designer-plugin", new Object[0]),
                                    entity.getName().toString(), item.getName().toString(), item.getKey(), existField.getName().toString(), existField.getKey());
                            this.addBuildError(2, item.getKey(), msg, entityMetadata);
                            // The break only leaves the item loop for the current entity. Its
                            // remaining items are neither checked nor added to decimalFields, and
                            // scanning goes on with the next entity.
                            break;
                        }

                        map.put(fieldKey, item);
                    }

                    decimalFields.add((DecimalField) item);
                }
            }
        }

        // Collects the target keys that belong to a decimal field that was scanned. Targets that
        // are not decimal fields count as missing.
        List<String> existItem = new ArrayList();

        for (EntityItem<?> item : decimalFields) {
            if (map.containsKey(item.getKey())) {
                existItem.add(item.getKey());
            }
        }

        // Each target key that is non-null and has no matching decimal field gets a level-2 error,
        // keyed by the source field. For example, "total" with no DecimalField whose key is
        // "total" reports the field that points at it.
        for (Map.Entry<String, EntityItem<?>> entry : map.entrySet()) {
            if (entry.getKey() != null && !existItem.contains(entry.getKey())) {
                EntityItem<?> item = (EntityItem) entry.getValue();
                String msg = String.format(ResManager.loadKDString("%1$s(%2$s)的“汇总至字段”属性对应的目标字段不存在，请重新设置。", "DesignerData_103", "bos-designer-plugin", new Object[0]), item.getName()
                        .toString(), item.getKey());
                this.addBuildError(2, item.getKey(), msg, entityMetadata);
            }
        }
    }

    /*
     * Looks for repeated database field names inside each entity, including the extra field names
     * used by date range, time range and geo point fields.
     */
    private void checkRepeatFieldName(EntityMetadata entityMetadata) {
        // The check is skipped only when the route key and the root table name are both blank;
        // either one being set is enough to run it.
        if (StringUtils.isBlank(entityMetadata.getDBRouteKey()) && StringUtils.isBlank(entityMetadata.getRootEntity().getTableName())) {
            return;
        }
        for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
            // A fresh map is made per entity, so the same database name used in two different
            // entities is never reported here. Values are the item that first claimed a name.
            Map<String, Object> map = new HashMap(16);
            for (EntityItem<?> item : entity.getItems()) {
                if (item instanceof Field) {
                    String key = ((Field) item).getFieldName();
                    // Every lookup in this method requires a non-blank name, so blank names never
                    // collide even though a blank field name is still stored on the next step.
                    // Example: if two fields both have field name "fa", the second finds the first
                    // in the map and both are named in the error.
                    if (StringUtils.isNotBlank(key) && map.containsKey(key)) {
                        Field<?> field = (Field<?>) map.get(key);
                        addRepeatFieldNameErrMsg(entityMetadata, entity, (Field<?>) item, field);
                        // break leaves the item loop, so only the first duplicate in an entity is
                        // reported. The outer loop then moves to the next entity with a new map.
                        break;
                    }
                    // The field name is stored before the range names below are checked, so a
                    // range field whose start or end name equals its own field name is reported
                    // against itself.
                    map.put(key, item);
                    // The start name is checked and stored before the end name. A range whose
                    // start and end names are equal is therefore reported on the end name, with
                    // itself as the existing field.
                    if (item instanceof DateRangeField) {
                        DateRangeField rangeField = (DateRangeField)item;
                        String startName = rangeField.getStartDateFieldName();
                        String endName = rangeField.getEndDateFieldName();
                        if (StringUtils.isNotBlank(startName)) {
                            if (map.containsKey(startName)) {
                                Field<?> field = (Field<?>)map.get(startName);
                                // The flag tells getRepeatFieldMessage which side to name when a
                                // range's start and end names overlap. True is used for the range
                                // being checked. False is used for the earlier owner, whose side
                                // is then chosen by which of its own names matches.
                                String rangeTip = getRepeatFieldMessage(startName, rangeField, true);
                                String existFieldTip = getRepeatFieldMessage(startName, field, false);
                                // Uses MessageFormat placeholders {0} to {2}, unlike the %n$s
                                // templates elsewhere. The entity name, this range's tip and the
                                // earlier owner's tip fill them in that order.
                                String errmsg = MessageFormat.format(ResManager.loadKDString("字段名重复：“{0}”，“{1}”，“{2}”。", "DesignerData_77", "bos-designer-plugin", new Object[0]),
                                    new Object[] { entity.getName().toString(), rangeTip, existFieldTip });
                                addBuildError(2, item.getKey(), errmsg, entityMetadata);
                                break;
                            }
                            map.put(startName, item);
                        }
                        if (StringUtils.isNotBlank(endName)) {
                            if (map.containsKey(endName)) {
                                Field<?> field = (Field<?>)map.get(endName);
                                String rangeTip = getRepeatFieldMessage(endName, rangeField, true);
                                String existFieldTip = getRepeatFieldMessage(endName, field, false);
                                String errmsg = MessageFormat.format(ResManager.loadKDString("字段名重复：“{0}”，“{1}”，“{2}”。", "DesignerData_77", "bos-designer-plugin", new Object[0]),
                                    new Object[] { entity.getName().toString(), rangeTip, existFieldTip });
                                addBuildError(2, item.getKey(), errmsg, entityMetadata);
                                break;
                            }
                            map.put(endName, item);
                        }
                    }
                    // Time ranges repeat the date range checks with the same map and message key.
                    // A time range's start or end name therefore also clashes with any date range
                    // or ordinary field name stored earlier in the entity.
                    if (item instanceof TimeRangeField) {
                        TimeRangeField rangeField = (TimeRangeField)item;
                        String startName = rangeField.getStartDateFieldName();
                        String endName = rangeField.getEndDateFieldName();
                        if (StringUtils.isNotBlank(startName)) {
                            if (map.containsKey(startName)) {
                                Field<?> field = (Field<?>)map.get(startName);
                                String rangeTip = getRepeatFieldMessage(startName, rangeField, true);
                                String existFieldTip = getRepeatFieldMessage(startName, field, false);
                                String errmsg = MessageFormat.format(ResManager.loadKDString("字段名重复：“{0}”，“{1}”，“{2}”。", "DesignerData_77", "bos-designer-plugin", new Object[0]),
                                    new Object[] { entity.getName().toString(), rangeTip, existFieldTip });
                                addBuildError(2, item.getKey(), errmsg, entityMetadata);
                                break;
                            }
                            else {
                                map.put(startName, item);
                            }
                        }
                        if (StringUtils.isNotBlank(endName)) {
                            if (map.containsKey(endName)) {
                                Field<?> field = (Field<?>)map.get(endName);
                                String rangeTip = getRepeatFieldMessage(endName, rangeField, true);
                                String existFieldTip = getRepeatFieldMessage(endName, field, false);
                                String errmsg = MessageFormat.format(ResManager.loadKDString("字段名重复：“{0}”，“{1}”，“{2}”。", "DesignerData_77", "bos-designer-plugin", new Object[0]),
                                    new Object[] { entity.getName().toString(), rangeTip, existFieldTip });
                                addBuildError(2, item.getKey(), errmsg, entityMetadata);
                                break;
                            }
                            else {
                                map.put(endName, item);
                            }
                        }
                    }
                    // A geo point field can claim up to three extra database names: longitude,
                    // latitude and detailed address. They are checked in that order against
                    // everything stored so far, including each other.
                    if (item instanceof GeoPointField) {
                        GeoPointField geoPointField = (GeoPointField) item;
                        String fieldKey = geoPointField.getLongitudeFieldName();
                        if (StringUtils.isNotBlank(fieldKey)) {
                            if (map.containsKey(fieldKey)) {
                                // The localized label passed here names which sub-name clashed.
                                // The map is passed as well so the helper can find the earlier
                                // owner.
                                addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey,
                                    ResManager.loadKDString("经度字段名", "DesignerData_111", "bos-designer-plugin",
                                        new Object[0]),
                                    map);
                                break;
                            } else {
                                map.put(fieldKey, item);
                            }
                        }
                        fieldKey = geoPointField.getLatitudeFieldName();
                        if (StringUtils.isNotBlank(fieldKey)) {
                            if (map.containsKey(fieldKey)) {
                                addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey,
                                    ResManager.loadKDString("纬度字段名", "DesignerData_112", "bos-designer-plugin",
                                        new Object[0]),
                                    map);
                                break;
                            } else {
                                map.put(fieldKey, item);
                            }
                        }
                        // The address name is checked last, so an address name equal to this
                        // field's own longitude or latitude name is reported with the same field
                        // on both sides.
                        fieldKey = geoPointField.getAddressFieldName();
                        if (StringUtils.isNotBlank(fieldKey)) {
                            if (map.containsKey(fieldKey)) {
                                addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey,
                                    ResManager.loadKDString("详细地址字段名", "DesignerData_113",
                                        "bos-designer-plugin", new Object[0]),
                                    map);
                                break;
                            } else {
                                map.put(fieldKey, item);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Per entity, this check makes the start key, end key and field name of every date and time
     * range field share one namespace, while ordinary fields are ignored. Keys are checked in the
     * order start, end, field name, and the first clash ends that entity's scan. Example: range A
     * has start key "kb" and a later range B has field name "kb"; B is reported through
     * addRepeatFieldNameErrMsg with A as the existing field.
     */
    private void checkDateTimeRangeStartEndKey(EntityMetadata entityMetadata) {
        for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
            Map<String, Object> map = new HashMap(16);
            for (EntityItem<?> item : entity.getItems()) {
                if (item instanceof DateRangeField) {
                    DateRangeField rangeField = (DateRangeField)item;
                    String startDateFieldKey = rangeField.getStartDateFieldKey();
                    if (StringUtils.isNotBlank(startDateFieldKey)) {
                        if (map.containsKey(startDateFieldKey)) {
                            Field<?> existField = (Field<?>)map.get(startDateFieldKey);
                            // The message shows the entity name, this item's name and the clashing
                            // key, then the earlier owner's name and key.
                            String msg = String.format(ResManager.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。", "DesignerData_114", "bos-designer-plugin", new Object[0]), new Object[] {entity.getName().toString(), item.getName().toString(), startDateFieldKey, existField.getName().toString(), existField.getKey() });
                            addBuildError(2, item.getKey(), msg, entityMetadata);
                            break;
                        } 
                        else {
                            map.put(startDateFieldKey, item);
                        }
                    }
                    String endDateFieldKey = rangeField.getEndDateFieldKey();
                    if (StringUtils.isNotBlank(endDateFieldKey)) {
                        if (map.containsKey(endDateFieldKey)) {
                            Field<?> existField = (Field<?>)map.get(endDateFieldKey);
                            String msg = String.format(ResManager.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。", "DesignerData_114", "bos-designer-plugin", new Object[0]), new Object[] { entity.getName().toString(), item.getName().toString(), endDateFieldKey, existField.getName().toString(), existField.getKey() });
                            addBuildError(2, item.getKey(), msg, entityMetadata);
                            break;
                        } 
                        else {
                            map.put(endDateFieldKey, item);
                        }
                    }
                    // The cast holds because a DateRangeField is a Field, as the calls in
                    // checkRepeatFieldName show. The field name goes into the same map as the
                    // keys, so a database name equal to another range's start or end key also
                    // clashes.
                    String key = ((Field<?>)item).getFieldName();
                    if (StringUtils.isNotBlank(key)) {
                        if (map.containsKey(key)) {
                            Field<?> field = (Field<?>)map.get(key);
                            addRepeatFieldNameErrMsg(entityMetadata, entity, (Field<?>)item, field);
                            break;
                        }
                        map.put(key, item);
                    }
                }
                else if (item instanceof TimeRangeField) {
                    TimeRangeField rangeField = (TimeRangeField)item;
                    String startDateFieldKey = rangeField.getStartDateFieldKey();
                    if (StringUtils.isNotBlank(startDateFieldKey)) {
                        if (map.containsKey(startDateFieldKey)) {
                            Field<?> existField = (Field<?>)map.get(startDateFieldKey);
                            String msg = String.format(ResManager.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。", "DesignerData_114", "bos-designer-plugin", new Object[0]), new Object[] { entity.getName().toString(), item.getName().toString(), startDateFieldKey, existField.getName().toString(), existField.getKey() });
                            addBuildError(2, item.getKey(), msg, entityMetadata);
                            break;
                        } 
                        else {
                            map.put(startDateFieldKey, item);
                        }
                    }
                    String endDateFieldKey = rangeField.getEndDateFieldKey();
                    if (StringUtils.isNotBlank(endDateFieldKey)) {
                        if (map.containsKey(endDateFieldKey)) {
                            Field<?> existField = (Field<?>)map.get(endDateFieldKey);
                            String msg = String.format(ResManager.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。", "DesignerData_114", "bos-designer-plugin", new Object[0]), new Object[] { entity.getName().toString(), item.getName().toString(), endDateFieldKey, existField.getName().toString(), existField.getKey() });
                            addBuildError(2, item.getKey(), msg, entityMetadata);
                            break;
                        } 
                        else {
                            map.put(endDateFieldKey, item);
                        }
                    }  
                    String key = ((Field<?>)item).getFieldName();
                    if (StringUtils.isNotBlank(key)) {
                        if (map.containsKey(key)) {
                            Field<?> field = (Field<?>)map.get(key);
                            addRepeatFieldNameErrMsg(entityMetadata, entity, (Field<?>)item, field);
                            break;
                        }
                        map.put(key, item);
                    }              
                }
            }
        }
    }

    /*
     * Field keys and range start/end keys share one map over all entities of the metadata.
     */
    private void checkDateRangeTimeRangeKey(EntityMetadata entityMetadata) {
        // Ordinary field keys are stored without any check, so a repeated ordinary key silently
        // replaces the earlier entry. Only range start and end keys are tested against the map.
        Map<String, Object> map = new HashMap(16);
        for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
            for (EntityItem<?> item : entity.getItems()) {
                if (item instanceof Field) {
                    // Every field, ranges included, is stored under its key before its own start
                    // and end keys are checked, so a range whose start key equals its own key is
                    // reported. Example: if entity 1 has field key "fdate", a range in entity 2
                    // with start key "fdate" finds it and is reported.
                    map.put(item.getKey(), item);
                }
                if (item instanceof DateRangeField) {
                    DateRangeField rangeField = (DateRangeField)item;
                    String startDateFieldKey = rangeField.getStartDateFieldKey();
                    if (StringUtils.isNotBlank(startDateFieldKey)) {
                        if (map.containsKey(startDateFieldKey)) {
                            Field<?> existField = (Field<?>)map.get(startDateFieldKey);
                            String msg = String.format(ResManager.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。", "DesignerData_114", "bos-designer-plugin", new Object[0]), new Object[] { entity.getName().toString(), item.getName().toString(), startDateFieldKey, existField.getName().toString(), existField.getKey() });
                            addBuildError(1, item.getKey(), msg, entityMetadata);
                            // This check passes 1 as the first argument to addBuildError, where
                            // the per-entity checks pass 2. break ends only the current entity's
                            // items; later entities are still checked against the same shared map.
                            break;
                        } 
                        else {
                            map.put(startDateFieldKey, item);
                        }
                    }
                    String endDateFieldKey = rangeField.getEndDateFieldKey();
                    if (StringUtils.isNotBlank(endDateFieldKey)) {
                        if (map.containsKey(endDateFieldKey)) {
                            Field<?> existField = (Field<?>)map.get(endDateFieldKey);
                            String msg = String.format(ResManager.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。", "DesignerData_114", "bos-designer-plugin", new Object[0]), new Object[] { entity.getName().toString(), item.getName().toString(), endDateFieldKey, existField.getName().toString(), existField.getKey() });
                            addBuildError(1, item.getKey(), msg, entityMetadata);
                            break;
                        } 
                        else {
                            map.put(endDateFieldKey, item);
                        }
                    }
                }
                else if (item instanceof TimeRangeField) {
                    // Time ranges mirror the date range branch, including the level 1 passed to
                    // addBuildError and the shared cross-entity map.
                    TimeRangeField rangeField = (TimeRangeField)item;
                    String startDateFieldKey = rangeField.getStartDateFieldKey();
                    if (StringUtils.isNotBlank(startDateFieldKey)) {
                        if (map.containsKey(startDateFieldKey)) {
                            Field<?> existField = (Field<?>)map.get(startDateFieldKey);
                            String msg = String.format(ResManager.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。", "DesignerData_114", "bos-designer-plugin", new Object[0]), new Object[] { entity.getName().toString(), item.getName().toString(), startDateFieldKey, existField.getName().toString(), existField.getKey() });
                            addBuildError(1, item.getKey(), msg, entityMetadata);
                            break;
                        } 
                        else {
                            map.put(startDateFieldKey, item);
                        }
                    }
                    String endDateFieldKey = rangeField.getEndDateFieldKey();
                    if (StringUtils.isNotBlank(endDateFieldKey)) {
                        if (map.containsKey(endDateFieldKey)) {
                            Field<?> existField = (Field<?>)map.get(endDateFieldKey);
                            String msg = String.format(ResManager.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。", "DesignerData_114", "bos-designer-plugin", new Object[0]), new Object[] { entity.getName().toString(), item.getName().toString(), endDateFieldKey, existField.getName().toString(), existField.getKey() });
                            addBuildError(1, item.getKey(), msg, entityMetadata);
                            break;
                        } 
                        else {
                            map.put(endDateFieldKey, item);
                        }
                    }                   
                }
            }
        }
    }

    /**
     * Builds the plain duplicate message from the entity name and both fields' names and keys. It
     * shows item keys, not the clashing database name. It always passes 2 to addBuildError and
     * keys the error by the newer item.
     */
    private void addRepeatFieldNameErrMsg(EntityMetadata entityMetadata, Entity<?, ?> entity, Field<?> item, Field<?> existField) {
        String msg = String.format(ResManager.loadKDString("“%1$s”中存在重复的字段名：%2$s“%3$s”，%4$s“%5$s”。", "DesignerData_67", "bos-designer-plugin", new Object[0]), new Object[] { entity.getName().toString(), item.getName().toString(), item.getKey(), existField.getName().toString(), existField.getKey() });
        addBuildError(2, item.getKey(), msg, entityMetadata);
    }

    /**
     * fieldName is the localized label of the sub-name that clashed, and the current item is shown
     * as its name dot that label. The earlier owner comes from the map, whose values are always
     * Field items in checkRepeatFieldName, so the cast holds there.
     */
    private void addGeoRepeatFieldNameErrMsg(EntityMetadata entityMetadata, Entity<?, ?> entity, EntityItem<?> item,
        String fieldKey, String fieldName, Map<String, Object> map) {
        Field<?> existField = (Field<?>) map.get(fieldKey);
        String existFieldName = existField.getName().toString();
        // When the earlier owner is itself a geo point field, its name is qualified with the label
        // of its matching sub-name, but only if that label differs from the current one. Each test
        // can overwrite the one before, so address wins over latitude, which wins over longitude.
        // Example: if geo B's latitude name "fpos" hits geo A's longitude name "fpos", A is shown
        // as A dot the longitude label.
        if (existField instanceof GeoPointField) {
            GeoPointField geoPointField = (GeoPointField) existField;
            if (fieldKey.equals(geoPointField.getLongitudeFieldName())
                && !ResManager
                .loadKDString("经度字段名", "DesignerData_111", "bos-designer-plugin", new Object[0]).equals(fieldName)) {
                existFieldName = String.format("%s.%s", geoPointField.getName(), ResManager
                    .loadKDString("经度字段名", "DesignerData_111", "bos-designer-plugin", new Object[0]));
            }
            if (fieldKey.equals(geoPointField.getLatitudeFieldName()) && !ResManager
                .loadKDString("纬度字段名", "DesignerData_112", "bos-designer-plugin", new Object[0]).equals(fieldName)) {
                existFieldName = String.format("%s.%s", geoPointField.getName(), ResManager
                    .loadKDString("纬度字段名", "DesignerData_112", "bos-designer-plugin", new Object[0]));
            }
            if (fieldKey.equals(geoPointField.getAddressFieldName()) && !ResManager
                .loadKDString("详细地址字段名", "DesignerData_113", "bos-designer-plugin", new Object[0]).equals(fieldName)) {
                existFieldName = String.format("%s.%s", geoPointField.getName(), ResManager
                    .loadKDString("详细地址字段名", "DesignerData_113", "bos-designer-plugin", new Object[0]));
            }

        }
        // Uses the same template as addRepeatFieldNameErrMsg, filled with the qualified names and
        // the two items' keys.
        String errorMsg =
            String.format(ResManager.loadKDString("“%1$s”中存在重复的字段名：%2$s“%3$s”，%4$s“%5$s”。", "DesignerData_67",
                "bos-designer-plugin", new Object[0]), entity.getName().toString(),
                String.format("%s.%s", item.getName().toString(), fieldName), item.getKey(),
                existFieldName, existField.getKey());

        addBuildError(2, item.getKey(), errorMsg, entityMetadata);
    }

    /**
     * Describes one side of a clash for the database-name check. A range field becomes its name, a
     * start or end label and, in brackets, the range's start or end key rather than the database
     * name. Any other field becomes its locale name with its database field name in brackets.
     */
    private String getRepeatFieldMessage(String existKey, Field<?> field, boolean startField) {
        String repeatTip = null;
        if (field instanceof DateRangeField) {
            DateRangeField dateRangeField = (DateRangeField)field;
            String startDateFieldKey = dateRangeField.getStartDateFieldName();
            String endDateFieldKey = dateRangeField.getEndDateFieldName();
            // Equal start and end names, for example "fdate" and "FDATE", make fieldSame true, and
            // the caller's startField flag then picks the side. Otherwise the range is named by
            // its start side only when its start name equals existKey. Example: start "fbegin",
            // end "fend" and existKey "fend" give fieldSame false and no start match, so the end
            // label is used.
            boolean fieldSame = StringUtils.equalsIgnoreCase(startDateFieldKey, endDateFieldKey);
            if ((fieldSame && startField) || (!fieldSame && StringUtils.equalsIgnoreCase(startDateFieldKey, existKey) ) ) {
                repeatTip = String.format("%s.%s（%s）", dateRangeField.getName(), ResManager.loadKDString("开始日期字段", "DesignerData_115", "bos-designer-plugin", new Object[0]), dateRangeField.getStartDateFieldKey());
            }
            else {
                repeatTip = String.format("%s.%s（%s）", dateRangeField.getName(), ResManager.loadKDString("结束日期字段", "DesignerData_116", "bos-designer-plugin", new Object[0]), dateRangeField.getEndDateFieldKey());
            }
        }
        else if (field instanceof TimeRangeField) {
            TimeRangeField timeRangeField = (TimeRangeField)field;
            String startDateFieldKey = timeRangeField.getStartDateFieldName();
            String endDateFieldKey = timeRangeField.getEndDateFieldName();
            // Time ranges follow the same choice, but with labels for the start and end field
            // names.
            boolean fieldSame = StringUtils.equalsIgnoreCase(startDateFieldKey, endDateFieldKey);
            if ((fieldSame && startField) || (!fieldSame && StringUtils.equalsIgnoreCase(startDateFieldKey, existKey) ) ) {
                repeatTip = String.format("%s.%s（%s）", timeRangeField.getName(), ResManager.loadKDString("开始字段名", "DesignerData_117", "bos-designer-plugin", new Object[0]), timeRangeField.getStartDateFieldKey());
            }
            else {
                repeatTip = String.format("%s.%s（%s）", timeRangeField.getName(), ResManager.loadKDString("结束字段名", "DesignerData_118", "bos-designer-plugin", new Object[0]), timeRangeField.getEndDateFieldKey());
            }
        }
        else {
            // Uses getLocaleValue for the plain field's name, whereas range names are formatted
            // from the name object through %s.
            repeatTip = String.format("%s（%s）", field.getName().getLocaleValue(), field.getFieldName());
        }
        return repeatTip;
    }

    /**
     * Reports a decimal field whose scale is not below its precision, then warns when the scale
     * differs from the previous version of the same field; oldEntityMetadata must not be null
     * because it is dereferenced directly.
     */
    private void checkDecimalScale(DecimalField field, EntityMetadata entityMetadata,
            EntityMetadata oldEntityMetadata) {
        // Scale must be strictly smaller than precision, e.g. precision 10 with scale 10 is
        // reported, while precision 10 with scale 9 passes.
        if (field.getScale() >= field.getPrecision()) {
            addBuildError(2, "FieldName", String.format(
                    ResManager.loadKDString("“%s”的小数精度不允许大于等于整体精度。", "DesignerData_59",
                            "bos-designer-plugin", new Object[] {}),
                    field.getName().getLocaleValue()), entityMetadata);
        }
        // A field that is new or was not a DecimalField before has no earlier scale to compare, so
        // only the first check applies; instanceof also covers a null lookup result.
        Field oldField = oldEntityMetadata.getFieldByKey(field.getKey());
        if (!(oldField instanceof DecimalField)) {
            return;
        }
        // For amount fields the effective scale comes from getScaleByPrecisionType, not the plain
        // scale setting, on both the old and the new side.
        int oldScale = oldField instanceof AmountField ? ((AmountField) oldField).getScaleByPrecisionType()
                : ((DecimalField) oldField).getScale();
        int newScale =
                field instanceof AmountField ? ((AmountField) field).getScaleByPrecisionType() : field.getScale();
        // Wide-table roots are exempt from the sync warning, so changing a scale from 2 to 4 there
        // reports nothing.
        if (oldScale != newScale && !(entityMetadata.getRootEntity() instanceof IWideTableMainEntity)) {
            addBuildError(1, "FieldName",
                    MessageFormat.format(ResManager.loadKDString("{0}{1}精度变更，请同步修改数据库结构。",
                            "DesignerData_86", "bos-designer-plugin", new Object[] {}),
                            field.getName().getLocaleValue(), field.getKey()),
                    entityMetadata);
        }
    }

    /**
     * Warns when a text or combo field's max length grows compared with the previous version, or
     * when its type changed away from text/combo; it never reports a shrink.
     */
    private void checkFieldLenthChange(Field field, EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        Field oldField = oldEntityMetadata.getFieldByKey(field.getKey());
        if (oldField == null) {
            return;
        }
        // Both lengths stay 0 unless the old and new fields share a type, so a type change yields
        // only the type message and never also the length message.
        int oldLenth = 0;
        int newLenth = 0;
        if (field instanceof TextField) {
            if (oldField instanceof TextField) {
                oldLenth = ((TextField) oldField).getMaxLength();
                newLenth = ((TextField) field).getMaxLength();
            } else {
                addBuildError(1, "FieldName",
                        MessageFormat.format(ResManager.loadKDString("{0}{1}字段类型已变更，请同步更新数据库表结构。",
                                "DesignerData_132", "bos-designer-plugin", new Object[] {}),
                                field.getName().getLocaleValue(), field.getKey()),
                        entityMetadata);
            }
        } else if (field instanceof ComboField) {
            if (oldField instanceof ComboField) {
                oldLenth = ((ComboField) oldField).getMaxLength();
                newLenth = ((ComboField) field).getMaxLength();
            } else {
                addBuildError(1, "FieldName",
                        MessageFormat.format(ResManager.loadKDString("{0}{1}字段类型已变更，请同步更新数据库表结构。",
                                "DesignerData_132", "bos-designer-plugin", new Object[] {}),
                                field.getName().getLocaleValue(), field.getKey()),
                        entityMetadata);
            }
        }
        // Only growth triggers the warning, e.g. old 50, new 100 is reported while 100 to 50 is
        // silent; wide-table roots are skipped.
        if (newLenth > oldLenth && !(entityMetadata.getRootEntity() instanceof IWideTableMainEntity)) {
            addBuildError(1, "FieldName",
                    MessageFormat.format(ResManager.loadKDString("{0}{1}字段最大长度已变更，请同步更新数据库结构。",
                            "DesignerData_104", "bos-designer-plugin", new Object[] {}),
                            field.getName().getLocaleValue(), field.getKey()),
                    entityMetadata);
        }
    }

    /**
     * Applies only when the MaxLength property of this field is under a special extension lock.
     * The field is then compared with the metadata read by the entity's master id rather than with
     * the previous edit.
     */
    private void checkFieldMaxLength(Field<?> field, EntityMetadata entityMetadata) {
        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field", entityMetadata.getModelType(),
                field.getId(), "MaxLength");
        // Any lock type other than speciallock skips every check in this method.
        if (ExtLockTypeEnum.speciallock.equals(lockType)) {
            // A metadata read on each call, so the cost grows with the number of fields checked
            // this way.
            EntityMetadata oriEntityMetadata =
                    (EntityMetadata) MetadataDao.readMeta(entityMetadata.getMasterId(), MetaCategory.Entity);
            Field<?> oriField = oriEntityMetadata.getFieldByKey(field.getKey());
            if (oriField == null) {
                return;
            }
            int oriLenth = 0;
            int newLenth = 0;
            // Same type handling as checkFieldLenthChange: a mismatched type gives a level 1
            // message and leaves both lengths at 0.
            if (field instanceof TextField) {
                if (oriField instanceof TextField) {
                    oriLenth = ((TextField) oriField).getMaxLength();
                    newLenth = ((TextField) field).getMaxLength();
                } else {
                    addBuildError(1, "FieldName",
                            MessageFormat.format(ResManager.loadKDString("{0}{1}字段类型已变更，请同步更新数据库表结构。",
                                    "DesignerData_132", "bos-designer-plugin", new Object[] {}),
                                    field.getName().getLocaleValue(), field.getKey()),
                            entityMetadata);
                }
            } else if (field instanceof ComboField) {
                if (oriField instanceof ComboField) {
                    oriLenth = ((ComboField) oriField).getMaxLength();
                    newLenth = ((ComboField) field).getMaxLength();
                } else {
                    addBuildError(1, "FieldName",
                            MessageFormat.format(ResManager.loadKDString("{0}{1}字段类型已变更，请同步更新数据库表结构。",
                                    "DesignerData_132", "bos-designer-plugin", new Object[] {}),
                                    field.getName().getLocaleValue(), field.getKey()),
                            entityMetadata);
                }
            }
            // Opposite direction to checkFieldLenthChange: here shrinking is a level 2 error, e.g.
            // original 200, new 100 is rejected, while 200 to 300 passes.
            if (newLenth < oriLenth && !(entityMetadata.getRootEntity() instanceof IWideTableMainEntity)) {
                addBuildError(2, "FieldName", String.format(ResManager.loadKDString(
                        "基于源页面的业务对象扩展控制，%1$s(%2$s) 的最大长度属性只能修改为更大值。",
                        "DesignerData_129", "bos-designer-plugin"),
                        field.getName().getLocaleValue(), field.getKey()), entityMetadata);
            }
        }

    }

    /**
     * True only for Field items that are none of the range, radio, basedata-property or
     * multi-basedata field types.
     */
    private boolean judgeEntityItemType(EntityItem<?> entity) {
        return entity instanceof Field && !(entity instanceof DateRangeField) && !(entity instanceof TimeRangeField)
                && !(entity instanceof RadioField) && !(entity instanceof BasedataPropField)
                && !(entity instanceof MulBasedataField);
    }

    /**
     * Every ItemClassTypeField must list at least one item type; getItemTypes() is expected to
     * return a list, not null.
     */
    private void checkItemClassType(EntityMetadata entityMetadata) {

        List<EntityItem<?>> entityList = entityMetadata.getItems();
        for (EntityItem<?> entity : entityList) {
            if (entity instanceof ItemClassTypeField) {
                ItemClassTypeField itemClassTypeField = (ItemClassTypeField) entity;
                if (itemClassTypeField.getItemTypes().isEmpty()) {
                    addBuildError(2, "BaseEntityId", String.format(
                            ResManager.loadKDString(
                                    "“%s”关联的“多类别基础资料类型”不能为空。", "DesignerData_133",
                                    "bos-designer-plugin"),
                            itemClassTypeField.getName()), entityMetadata);
                }
            }

        }
    }

    /**
     * An assistant field with no assistant type id is a level 2 error.
     */
    private void checkAssistantField(AssistantField field, EntityMetadata entityMetadata) {
        if (field.getAsstTypeId() == null) {
            addBuildError(2, "asstTypeId", String.format(ResManager
                    .loadKDString("“%s”关联的“辅助资料类型”不能为空。", "AssistantField_0", "bos-metadata"),
                    field.getName()), entityMetadata);
        }
    }

    /**
     * Requires a group table name on group fields that point at the bos_group entity, unless the
     * entity is a template.
     */
    private void checkGroupField(EntityMetadata entityMetadata) {
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        boolean isTemplate = false;
        for (EntityItem<?> entity : entityList) {
            // The template flag comes from the MainEntity item and only affects group fields that
            // come after it in the list; earlier group fields are checked as non-template.
            if (entity instanceof MainEntity) {
                isTemplate = ((MainEntity) entity).isTemplate();
                continue;
            }
            if (entity instanceof GroupField) {
                GroupField groupField = (GroupField) entity;
                // Looks up the referenced entity's number in the metadata store for each group
                // field, comparing it case-insensitively with bos_group.
                if ("bos_group".equalsIgnoreCase(MetadataDao.getEntityNumberById(groupField.getBaseEntityId()))
                        && !isTemplate && StringUtils.isBlank(groupField.getGroupTableName())) {
                    addBuildError(2, "GroupTableName", String.format(
                            ResManager.loadKDString("实体%1$s的字段：“%2$s”关联的“基础资料类型”不能为空。",
                                    "DesignerData_119", "bos-designer-plugin"),
                            entityMetadata.getName().toString(), groupField.getName().getDefaultItem()), entityMetadata);

                }
            }
        }
    }

    /**
     * Branch order matters: the first matching instanceof wins. StepperField is handled inside the
     * DecimalField branch, and AssistantField inside the BasedataField branch. Table names seen so
     * far are shared across bill, entry and attachment items so that duplicates can be detected.
     */
    private void checkForm(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata, String modelType) {
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        List<String> emptyEntryTables = new ArrayList<>();
        boolean isNeedCheckTable = isNeedCheckTable(entityMetadata, true, modelType);
        // Case-insensitive, so names such as T_A and t_a count as the same table when
        // checkRepeatTable receives them.
        Map<String, String> allTables = new BosCaseInsensitiveMap();
        Set<String> entryTables = new HashSet<>(10);
        for (EntityItem<?> entity : entityList) {
            if (entity instanceof BillEntity) {
                // The key-exists check runs only when the key differs from the number stored for
                // this entity id, i.e. after a rename, so an unchanged key is never reported
                // against itself.
                String number = getEntityNumberById(entity.getId());
                String pkFieldName = ((BillEntity) entity).getPkFieldName();
                String tableName = ((BillEntity) entity).getTableName();
                String key = entity.getKey();
                if (key != null && !key.equals(number) && checkNumber(key)) {
                    addBuildError(2, "Key",
                            ResManager.loadKDString("表单标识已存在。", "DesignerData_4", "bos-designer-plugin"),
                            entityMetadata);
                }
                // For base data forms the BillEntity is cast to BaseEntity, so this model type
                // assumes a base entity root; a missing name field uses the four-argument
                // addBuildError overload.
                if ("BaseFormModel".equals(modelType)) {
                    BaseEntity baseEntity = (BaseEntity) entity;
                    if (StringUtils.isEmpty(baseEntity.getNameFieldId())) {
                        addBuildError(1, 2, "NameFieldId",
                                ResManager.loadKDString("基础资料名称字段不能为空。",
                                        "DesignerData_17", "bos-designer-plugin"),
                                entityMetadata);
                    }

                    if (StringUtils.isEmpty(baseEntity.getNumberFieldId())) {
                        addBuildError(2, "numberFieldId",
                                ResManager.loadKDString("基础资料编码字段不能为空。", "DesignerData_18",
                                        "bos-designer-plugin"),
                                entityMetadata);
                    }
                }
                checkRepeatTable(allTables, tableName, entity, entityMetadata);
                checkFormResult(pkFieldName, tableName, key, true, entityMetadata);
            } else if (entity instanceof SubEntryEntity) {
                // The parent entry is looked up by id within the same metadata; the error key
                // falls back to an empty string when the entity has no name.
                if (entityMetadata.getEntryById(((SubEntryEntity) entity).getParentId()) == null) {
                    addBuildError(2,
                            entity.getName() == null ? "" : entity.getName().getLocaleValue(),
                            ResManager.loadKDString("子单据体的父单据体不能为空。", "DesignerData_19",
                                    "bos-designer-plugin"),
                            entityMetadata);
                }
                // Sub-entries are also cast to EntryEntity, so this branch must stay ahead of the
                // EntryEntity branch or sub-entries would skip the parent check.
                String entrytableName = ((EntryEntity) entity).getTableName();
                // Table checks depend on the model type; when they are skipped, blank entry tables
                // and cross-entity conflicts are not reported at all.
                if (isNeedCheckTable) {
                    checkRepeatTable(allTables, entrytableName, entity, entityMetadata);
                    if (StringUtils.isBlank(entrytableName)) {
                        // Blank names are gathered and reported together after the loop, not one
                        // error per entry.
                        emptyEntryTables.add(((EntryEntity) entity).getName().getLocaleValue());
                    } else {
                        entryTables.add(entrytableName);
                    }
                }
            } else if (entity instanceof EntryEntity) {
                String entryPkFieldName = ((EntryEntity) entity).getEntryPkFieldName();
                String entrytableName = ((EntryEntity) entity).getTableName();
                if (isNeedCheckTable) {
                    checkRepeatTable(allTables, entrytableName, entity, entityMetadata);
                    if (StringUtils.isBlank(entrytableName)) {
                        emptyEntryTables.add(((EntryEntity) entity).getName().getLocaleValue());
                    } else {
                        entryTables.add(entrytableName);
                    }
                }
                // Entries pass a fixed key and false to checkFormResult, whereas the bill branch
                // passes its real key and true.
                String entrykey = "entrykey";
                checkFormResult(entryPkFieldName, entrytableName, entrykey, false, entityMetadata);
            } else if (entity instanceof IAttachmentCountField
                    && !(entityMetadata.getRootEntity() instanceof IWideTableMainEntity)) {
                // Attachment count fields need a column name except under wide-table roots.
                if (StringUtils.isBlank(((IAttachmentCountField) entity).getFieldName())) {
                    addBuildError(2, entity.getName().getLocaleValue(),
                            ResManager.loadKDString("附件数字段名不能为空。", "DesignerData_20",
                                    "bos-designer-plugin"),
                            entityMetadata);
                }
            } else if (entity instanceof IAttachmentField
                    && ("BillFormModel".equals(entityMetadata.getModelType())
                            || "BaseFormModel".equals(entityMetadata.getModelType()))) {
                // Only bill and base data models require a separate attachment table; a blank name
                // is still passed to checkRepeatTable.
                String tableName = ((IAttachmentField) entity).getTableName();
                if (StringUtils.isBlank(tableName)) {
                    addBuildError(1, "TableName",
                            String.format(
                                    ResManager.loadKDString("%s表名不能为空。", "DesignerData_120",
                                            "bos-designer-plugin"),
                                    entity.getName().getLocaleValue()),
                            entityMetadata);
                }
                // 附件表也不允许重复
                checkRepeatTable(allTables, tableName, entity, entityMetadata);
            } else if (entity instanceof DecimalField) {
                checkDecimalDefValueAndScope((DecimalField) entity, entityMetadata);
                checkDecimalScale((DecimalField) entity, entityMetadata, oldEntityMetadata);
                if (entity instanceof StepperField) {
                    checkStepperField((StepperField) entity, entityMetadata);
                }
            } else if (entity instanceof TextField) {
                checkTextDefValueLengthAndMaxMin((TextField) entity, entityMetadata);
                checkFieldLenthChange((Field) entity, entityMetadata, oldEntityMetadata);
            } else if (entity instanceof ComboField) {
                checkFieldLenthChange((Field) entity, entityMetadata, oldEntityMetadata);
            } else if (entity instanceof DateTimeField) {
                checkDateTimeDefValue((DateTimeField) entity, entityMetadata);
            } else if (entity instanceof BasedataField) {
                checkPermissionDimension((BasedataField) entity, entityMetadata);
                if (entity instanceof AssistantField) {
                    checkAssistantField((AssistantField) entity, entityMetadata);
                }

            } else if (entity instanceof MulBasedataField) {
                // Multi-basedata fields that are also attachment fields skip this check; in bill
                // and base data models they have already matched the attachment branch above.
                MulBasedataField mulBasedataField = (MulBasedataField) entity;
                boolean isNeedCheckTableName = true;
                if (mulBasedataField instanceof IAttachmentField) {
                    continue;
                }
                // Parameter, report and wide-table models do not require a table for
                // multi-basedata fields.
                if ("ParameterFormModel_application".equals(modelType)
                        || "ParameterFormModel_public".equals(modelType)
                        || "ReportFormModel".equalsIgnoreCase(modelType)
                        || "WideTableBillFormModel".equalsIgnoreCase(modelType)
                        || "WideTableBaseFormModel".equalsIgnoreCase(modelType)) {
                    isNeedCheckTableName = false;
                }
                if (isNeedCheckTableName && StringUtils.isBlank(mulBasedataField.getTableName())) {
                    addBuildError(1, "TableName",
                            String.format(
                                    ResManager.loadKDString("%s表名不能为空。", "DesignerData_120",
                                            "bos-designer-plugin"),
                                    mulBasedataField.getName().getLocaleValue()),
                            entityMetadata);
                }
            }
        }
        // Produces a single level 1 message listing every nameless entry, e.g. "EntryA、EntryB".
        if (!emptyEntryTables.isEmpty()) {
            addBuildError(1, null, String.format(
                    ResManager.loadKDString("%s表名不能为空。", "DesignerData_120", "bos-designer-plugin"),
                    String.join("、", emptyEntryTables)),
                    entityMetadata);
        }
        // Finds any other main entity whose main table name equals one of this entity's entry
        // tables; the entity's own id is excluded, so reusing its own name does not count.
        if (!entryTables.isEmpty()) {
            try {
                SqlBuilder sqlbuilder = new SqlBuilder();
                sqlbuilder.append("select top 1 fid from t_meta_mainentityinfo where fid != ?",
                        new SqlParameter[] {new SqlParameter(":fid", 12, entityMetadata.getId())})
                        .append(" and ")
                        .appendIn("ftablename", entryTables.toArray(new String[entryTables.size()]));
                // Returns true if at least one row exists; top 1 stops after the first match,
                // since only existence matters.
                boolean exist = DB.query(DBRoute.meta, sqlbuilder, rs -> {
                    if (rs.next()) {
                        return Boolean.TRUE;
                    }
                    return Boolean.FALSE;
                });
                if (exist) {
                    addBuildError(1, "TableName",
                            ResManager.loadKDString("请注意存在单据体表名和其它单据主表冲突。",
                                    "DesignerData_88", "bos-designer-plugin"),
                            entityMetadata);
                }
            } catch (Exception e) {
                // Query failures are logged and the conflict check is dropped for this save, with
                // no build error added.
                log.error(e);
            }
        }
    }

    /**
     * Checks that a date field's design default lies inside its optional min/max dates, with both
     * bounds inclusive: a default equal to minDate passes because the comparison is >=.
     */
    private void checkDateTimeDefValue(DateTimeField field, EntityMetadata meta) {
        FieldDefValue defValueDesign = field.buildDesignDefValue();
        Date minDate = field.getDesignMinDate();
        Date maxDate = field.getDesignMaxDate();
        // With no design default, or with neither bound set, there is nothing to compare, so the
        // check ends without an error.
        if (defValueDesign == null || (minDate == null && maxDate == null)) {
            return;
        }

        DefaultValueCalculator defaultValueCalculator = new DefaultValueCalculator();
        // The default is evaluated with no model, row or context arguments, and a null result ends
        // the check silently.
        Object obj = (Date) defaultValueCalculator.getValue2(null, null, null, defValueDesign);
        if (obj == null) {
            return;
        }
        // ConvertUtils brings the computed value to a Date so that getTime can be compared in
        // milliseconds.
        Date defDate = (Date) ConvertUtils.convert(obj, Date.class);

        // 缺省值须位于可选范围（最小日期、最大日期）之内
        boolean minResult = true;
        boolean maxResult = true;
        if (minDate != null) {
            minResult = defDate.getTime() >= minDate.getTime();
        }
        if (maxDate != null) {
            maxResult = defDate.getTime() <= maxDate.getTime();
        }
        // Only one error is recorded even when the default breaks both bounds.
        if(!minResult || !maxResult) {
            addBuildError(2, field.getName().toString(),
                MessageFormat.format(ResManager.loadKDString("“{0}”字段：字段的“缺省值”超出“可选范围”。", "DesignerData_74",
                        "bos-designer-plugin", new Object[0]), field.getName().toString()),
                meta);
        }

    }

    /**
     * 验证表名是否重复。
     *
     * @param tables 表名["表名", "实体名称"]
     * @param tableName 当前表名
     * @param entry 当前实体
     */
    private void checkRepeatTable(Map<String, String> tables, String tableName, EntityItem<?> entry,
        EntityMetadata entityMetadata) {
        // Blank table names are never added to the map, so several entities with no table name
        // never clash.
        if (StringUtils.isBlank(tableName)) {
            return;
        }
        // The first entity to use a name keeps it in the map, so every later duplicate is reported
        // against that first entity's name, not against the previous duplicate.
        if (tables.containsKey(tableName)) {
            addBuildError(2, "Table",
                String.format(ResManager.loadKDString("%1$s和%2$s表名不能相同。", "DesignerData_128",
                        "bos-designer-plugin", new Object[0]),
                    tables.get(tableName), entry.getName() == null ? "" : entry.getName().getLocaleValue()),
                entityMetadata);
        } else {
            // A null entity name is stored as an empty string so the duplicate message can still
            // be formatted.
            tables.put(tableName, entry.getName() == null ? "" : entry.getName().getLocaleValue());
        }
    }

    /**
     * Reports a basedata field whose key equals the permission dimension's configured field but
     * whose base entity differs from the configured dimension entity. Org fields, metadata without
     * a permission dimension, and dimensions missing either value are skipped.
     */
    private void checkPermissionDimension(BasedataField basedataField, EntityMetadata entityMetadata) {
        if (entityMetadata.getRootEntity().getPermissionDimension() != null) {
            if (!(basedataField instanceof OrgField)) {
                String fieldData = entityMetadata.getRootEntity().getPermissionDimension().getDataDimension();
                String fieldName = entityMetadata.getRootEntity().getPermissionDimension().getDataDimensionField();
                if (fieldData != null && fieldName != null) {
                    if (basedataField.getBaseEntityId() != null &&
                            StringUtils.equals(basedataField.getKey(), fieldName) && !StringUtils.equals(basedataField.getBaseEntityId(), fieldData)) {
                        addBuildError(2, fieldName,
                                String.format(ResManager.loadKDString("%s与权限控制中的权限控制主字段关联不符。", "DesignerData_25",
                                        "bos-designer-plugin", new Object[0]),
                                        fieldName), entityMetadata);
                    }
                }
            }
        }
    }

    /**
     * 验证文本字段缺省值与最大最小长度是否合法
     */
    private void checkTextDefValueLengthAndMaxMin(TextField entity, EntityMetadata entityMetadata) {
        // The length rule is inclusive, so the default length must lie in [minLen, maxLen]. For
        // example, minLen 2 and maxLen 5 with default "abcdef" (length 6) gives an error. An empty
        // or null default skips this test.
        String defVal = entity.getDefValue();
        int minLen = entity.getMinLength();
        int maxLen = entity.getMaxLength();
        if (defVal != null && !"".equals(defVal)) {
            int len = defVal.length();
            if (minLen > len || len > maxLen) {
                addBuildError(2, entity.getName().getLocaleValue(),
                    String.format(ResManager.loadKDString("%1$s%2$s缺省值长度必须大于最小长度小于最大长度。", "DesignerData_26",
                            "bos-designer-plugin", new Object[0]),
                        entity.getName(), entity.getKey()),
                    entityMetadata);
            }
        }
        // Runs whether or not a default exists, so one field can get both the default-length error
        // and this bounds error.
        if (minLen > maxLen) {
            addBuildError(2, "FieldName",
                String.format(ResManager.loadKDString("%s字段的“最大长度”小于“最小长度”。", "DesignerData_121",
                        "bos-designer-plugin", new Object[0]),
                    entity.getName().getLocaleValue()),
                entityMetadata);
        }
    }

    /**
     * 校验字段缺省值
     */
    private void checkDecimalDefValueAndScope(DecimalField decimalfield, EntityMetadata entityMetadata) {
        // A blank default by StringUtils.isBlank ends the check, so neither precision nor range is
        // tested.
        BigDecimal defVal = decimalfield.getDefValue();
        if (StringUtils.isBlank(defVal)) {
            return;
        }

        int precision = decimalfield.getPrecision();
        int scale = decimalfield.getScale();
        // Amount fields take their precision and scale from their precision type, not from the
        // plain getters.
        if (decimalfield instanceof AmountField) {
            precision = ((AmountField)decimalfield).getPrecisionByPrecisionType();
            scale = ((AmountField)decimalfield).getScaleByPrecisionType();
        }

        // Compares integer-digit counts. A default of 12345.6 (precision 6, scale 1) has 5 integer
        // digits, while precision 10 and scale 6 allow 4, so an error is recorded and the range
        // checks below are skipped.
        if (defVal.precision() - defVal.scale() > precision - scale) {
            addBuildError(2, decimalfield.getName().getLocaleValue(),
                MessageFormat.format(ResManager.loadKDString("“{0}”{1}：缺省值超出精度范围（{2},{3}）。", "DesignerData_82",
                        "bos-designer-plugin", new Object[0]),
                    decimalfield.getName().getLocaleValue(), decimalfield.getKey(), precision, scale),
                entityMetadata);
            return;
        }

        // 校验范围
        String min = decimalfield.getMinDataScope();
        String max = decimalfield.getMaxDataScope();
        // Only "(" and ")" make a bound exclusive; any other mark, including null, leaves it
        // inclusive.
        boolean isMinExclude = "(".equals(decimalfield.getMinDataScopeMark());
        boolean isMaxExclude = ")".equals(decimalfield.getMaxDataScopeMark());
        boolean isBlankMin = StringUtils.isBlank(min);
        boolean isBlankMax = StringUtils.isBlank(max);
        // The range checks run only when at least one bound is filled in. Otherwise only integer
        // fields get the digit check below.
        if (!isBlankMin || !isBlankMax) {
            boolean validScope = true;
            if (!isBlankMin) {
                // The bound text is parsed directly, so non-numeric text throws
                // NumberFormatException from here.
                BigDecimal minVal = new BigDecimal(min);
                validScope = validScope(decimalfield, minVal, entityMetadata);
                if (validScope) {
                    // When min exceeds max, that inconsistency is reported instead of testing the
                    // default against min. With an exclusive min of 0, a default of 0 fails, while
                    // an inclusive min of 0 accepts it.
                    if (!isBlankMax && minVal.compareTo(new BigDecimal(max)) > 0) {
                        addBuildError(2, decimalfield.getName().getLocaleValue(), ResManager.loadKDString(
                                "“数值范围”的最小值应小于最大值。", "DesignerData_27",
                                "bos-designer-plugin", new Object[0]),
                            entityMetadata);
                    } else if (isMinExclude ? defVal.compareTo(minVal) <= 0 : defVal.compareTo(minVal) < 0) {
                        addBuildError(2, decimalfield.getName().getLocaleValue(),
                            String.format(ResManager.loadKDString("“%s”的“缺省值”不在“数值范围”内。", "DesignerData_28",
                                    "bos-designer-plugin", new Object[0]),
                                decimalfield.getName()),
                            entityMetadata);
                    }
                }
            }
            // The max bound is checked only if the min bound, when present, fit the field type. An
            // out-of-type min therefore suppresses all max checks, while a min greater than max
            // does not.
            if (!isBlankMax) {
                BigDecimal maxVal = new BigDecimal(max);
                if (validScope) {
                    validScope = validScope(decimalfield, maxVal, entityMetadata);
                    if (validScope) {
                        // With max 100 and mark ")", a default of 100 fails; with any other mark
                        // it passes.
                        if (isMaxExclude ? defVal.compareTo(maxVal) >= 0 : defVal.compareTo(maxVal) > 0) {
                            addBuildError(2, decimalfield.getName().getLocaleValue(),
                                String.format(ResManager.loadKDString("“%s”的“缺省值”不在“数值范围”内。", "DesignerData_29",
                                        "bos-designer-plugin", new Object[0]),
                                    decimalfield.getName()),
                                entityMetadata);
                        }
                    }
                }
            }
        } else if (decimalfield instanceof IntegerField) {
            if (defVal.precision() - defVal.scale() > decimalfield.getPrecision() - decimalfield.getScale()) {
                addBuildError(2, decimalfield.getName().getLocaleValue(),
                    String.format(ResManager.loadKDString("“%s”字段的“缺省值”超出数值范围。请检查并修改。",
                            "DesignerData_60", "bos-designer-plugin", new Object[0]),
                        decimalfield.getName().getLocaleValue()),
                    entityMetadata);
            }
        }
    }

    /**
     * 验证范围值是否合法
     *
     * @return boolean
     */
    private boolean validScope(DecimalField decimalfield, BigDecimal val, EntityMetadata entityMetadata) {
        // Long range for BigIntField and int range for IntegerField. BigIntField is tested first,
        // so a type that matches both tests gets the long range. Any other decimal field accepts
        // every bound.
        BigDecimal[] validScope = new BigDecimal[2];
        // The "#" pattern prints the limits as plain integers without grouping, such as
        // -2147483648, in the error text.
        DecimalFormat df = new DecimalFormat("#");
        if (decimalfield instanceof BigIntField) {
            validScope[0] = new BigDecimal(Long.MIN_VALUE);
            validScope[1] = new BigDecimal(Long.MAX_VALUE);
        } else if (decimalfield instanceof IntegerField) {
            validScope[0] = new BigDecimal(Integer.MIN_VALUE);
            validScope[1] = new BigDecimal(Integer.MAX_VALUE);
        } else {
            return true;
        }
        // Both limits are inclusive, so Integer.MAX_VALUE itself is accepted for an IntegerField.
        boolean valid = validScope[0].compareTo(val) <= 0 && validScope[1].compareTo(val) >= 0;
        if (!valid) {
            addBuildError(2, decimalfield.getName().getLocaleValue(),
                String.format(ResManager.loadKDString("%1$s数值范围必须位于[%2$s,%3$s]之间。", "DesignerData_30",
                        "bos-designer-plugin", new Object[0]),
                    decimalfield.getName().getLocaleValue(), df.format(validScope[0]),
                    df.format(validScope[1])),
                entityMetadata);
        }
        return valid;
    }

    /**
     * Builds an error of type "entity" tied to the metadata's id under the given property and
     * level, then appends it to that metadata. Callers pick the level, and nothing here stops
     * duplicates.
     */
    protected void addBuildError(int level, String propertyName, String error, EntityMetadata entityMetadata) {
        ErrorInfo e = new ErrorInfo();
        e.setItemId(entityMetadata.getId());
        e.setPropertyName(propertyName);
        e.setType("entity");
        e.setLevel(level);
        e.setError(error);
        entityMetadata.addError(e);
    }

    /**
     * Same as the four-argument form, but also sets the show type on the ErrorInfo.
     */
    protected void addBuildError(int level, int showType, String propertyName, String error,
        EntityMetadata entityMetadata) {
        ErrorInfo e = new ErrorInfo();
        e.setItemId(entityMetadata.getId());
        e.setPropertyName(propertyName);
        e.setType("entity");
        e.setLevel(level);
        e.setShowType(showType);
        e.setError(error);
        entityMetadata.addError(e);
    }

    /**
     * True only for the three listed model types whose root entity is not a template.
     */
    private boolean isNeedCheckTable(EntityMetadata entityMetadata, boolean isEntry, String modelType) {
        // 只校验单据、基础资料、企业模型
        if (!"BillFormModel".equals(modelType)
            && !"BaseFormModel".equals(modelType)
            && !"KMModel".equals(modelType)) {
            return false;
        }
        // 模板实体不校验
        if (entityMetadata.getRootEntity().isTemplate()) {
            return false;
        }
        return true;
    }

    /**
     * Validates table, primary key and key names against letters, digits and underscore.
     * Pattern.matches requires the whole string to match.
     */
    private void checkFormResult(String pkFieldName, String tableName, String key, boolean checkEmpty,
        EntityMetadata entityMetadata) {
        String regex = "[a-z0-9A-Z_]+";
        // A blank table name is reported only when checkEmpty is set, and then at level 1;
        // otherwise it passes silently.
        if (StringUtils.isBlank(tableName)) {
            if (checkEmpty) {
                addBuildError(1,
                    "TableName", String.format(
                        ResManager.loadKDString("%s表名不能为空。", "DesignerData_120",
                                "bos-designer-plugin", new Object[0]),
                        entityMetadata.getRootEntity().getName().getLocaleValue()),
                    entityMetadata);
            }
        } else {
            // Length and character rules are checked independently, so
            // "t_my-table-name-that-is-long" gets both errors.
            if (tableName.length() > 25) {
                addBuildError(2, "TableName", ResManager.loadKDString("表名长度不能超过25个字符。",
                        "DesignerData_33", "bos-designer-plugin", new Object[0]),
                    entityMetadata);
            }
            if (!Pattern.matches(regex, tableName)) {
                addBuildError(2, "TableName",
                    ResManager.loadKDString("表名必须由字母、数字或下划线组成。", "DesignerData_34",
                            "bos-designer-plugin", new Object[0]),
                    entityMetadata);
            }
        }

        // A blank primary key name skips both checks. A character-rule failure is recorded at
        // level 1, while a length failure is recorded at level 2.
        if (StringUtils.isNotBlank(pkFieldName)) {
            if (pkFieldName.length() > 25) {
                addBuildError(2, "PkFieldName", ResManager.loadKDString("主键长度不能超过25个字符。",
                        "DesignerData_35", "bos-designer-plugin", new Object[0]),
                    entityMetadata);
            }
            if (!Pattern.matches(regex, pkFieldName)) {
                addBuildError(1, "PkFieldName",
                    ResManager.loadKDString("主键必须由字母、数字或下划线组成。", "DesignerData_36",
                            "bos-designer-plugin", new Object[0]),
                    entityMetadata);
            }
        }
        // isEmpty, not isBlank, is used here, so a key of spaces passes this test and then fails
        // the character rule below.
        if (StringUtils.isEmpty(key)) {
            addBuildError(2, "Key", ResManager.loadKDString("标识不能为空。", "DesignerData_37",
                    "bos-designer-plugin", new Object[0]),
                entityMetadata);
        } else if (!Pattern.matches(regex, key)) {
            addBuildError(2, "Key",
                ResManager.loadKDString("标识必须由字母、数字或下划线组成。", "DesignerData_38",
                        "bos-designer-plugin", new Object[0]),
                entityMetadata);
        }
    }

    /**
     * Collects mapping errors for one form and, by recursion, for the mobile list and mobile form
     * of any BillFormAp among its items. The predicates list is shared across these calls, so card
     * entry keys gathered from the desktop form are still tested against mobile tables found in
     * the nested mobile metadata. Input that is null or not a FormMetadata does nothing, since
     * instanceof fails.
     */
    private void checkEmptyFieldId(AbstractMetadata am, EntityMetadata entityMetadata, List<Predicate<MobTableAp>> predicates) {
        if (am instanceof FormMetadata) {
            FormMetadata formMetadata = (FormMetadata) am;
            List<ControlAp<?>> controlAps = formMetadata.getItems();
            List<MobTableAp> dataSourceMobTableList = new ArrayList<>();
            List<MobTableColumnAp> mobTableColumnApList = new ArrayList<>();

            // The first pass only registers predicates. It must run before the second loop so the
            // predicates exist when the recursive calls check mobile tables.
            for (ControlAp<?> ap : controlAps) {
                if (ap instanceof CardEntryAp && !(formMetadata.getRootAp() instanceof MobileBillFormAp)) {
                    // The lambda captures ap and is tested later, only against tables whose data
                    // source is non-null, so get is never called on a null map. It matches a
                    // mobile table whose data source Key equals this card entry's key.
                    predicates.add(mobTableAp -> ap.getKey().equals(mobTableAp.getMobTableDataSource().get("Key")));
                }
            }
            // The second pass reports blank mappings at once and buffers mobile tables and
            // columns. These are checked after the loop because a column and its parent table can
            // appear in either order in the item list.
            for (ControlAp<?> ap : controlAps) {
                if (ap instanceof BillFormAp) {
                    checkEmptyFieldId(((BillFormAp) ap).getMobListMeta(), entityMetadata, predicates);
                    checkEmptyFieldId(((BillFormAp) ap).getMobMeta(), entityMetadata, predicates);
                }
                // 列表的字段栏位映射
                if (ap instanceof ListColumnAp && StringUtils.isBlank(((ListColumnAp) ap).getListFieldId())) {
                    this.addBuildError(2,
                            "ListFieldId", String
                                    .format(ResManager.loadKDString("请设置“%1$s”、“%2$s”的字段映射。", "DesignerData_41",
                                            "bos-designer-plugin", new Object[] {}), ap.getKey(),
                                            ap.getName()) + "\r\n",
                            entityMetadata);
                }
                // 表单的字段栏位映射
                if (ap instanceof FieldAp && StringUtils.isBlank(((FieldAp) ap).getFieldId())) {
                    // Same check and message as for list columns, but against the field id of a
                    // form field control.
                    this.addBuildError(2,
                            "FieldId", String
                                    .format(ResManager.loadKDString("请设置“%1$s”、“%2$s”的字段映射。", "DesignerData_41",
                                            "bos-designer-plugin", new Object[] {}), ap.getKey(),
                                            ap.getName()) + "\r\n",
                            entityMetadata);
                }
                // 移动设备控件映射字段检查
                if (ap instanceof MobTableAp) {
                    dataSourceMobTableList.add((MobTableAp) ap);
                }
                if (ap instanceof MobTableColumnAp) {
                    mobTableColumnApList.add((MobTableColumnAp) ap);
                }


                // 移动过滤列开启必录时需设置默认值
                if (!(ap instanceof MobCommonFilterColumnAp || ap instanceof MobCommonDateFilterColumnAp
                        || ap instanceof MobCommonBaseDataFilterColumnAp
                        || ap instanceof MobCommonCheckBoxFilterColumnAp)) {
                    // Any control other than the four mobile filter column types stops here, so
                    // the mapping and collection steps above must stay before this skip.
                    continue;
                }
                // The cast relies on all four accepted types being CommonFilterColumnAp, since no
                // other type reaches it.
                CommonFilterColumnAp filterColumnAp = (CommonFilterColumnAp) ap;
                // A required filter column with a blank default value gives a level 1 error that
                // names the field and the control.
                if (filterColumnAp.isMustInput() && StringUtils.isBlank(filterColumnAp.getDefValue())) {
                    this.addBuildError(
                            1,
                            "FieldId", String.format(
                                    ResManager.loadKDString("%1$s(%2$s)字段已开启必录，需设置默认值。", "DesignerData_76",
                                            "bos-designer-plugin", new Object[] {}), filterColumnAp.getFieldName(),
                                    ap.getName()),
                            entityMetadata);
                }
            }
            // Each buffered table takes one of three paths. An entryTable without a data source is
            // reported. A table with a data source is checked against the card entry predicates
            // and its columns. Any other table without a data source is skipped.
            for (MobTableAp mobTableAp : dataSourceMobTableList) {
                Map<String, Object> mobTableDataSource = mobTableAp.getMobTableDataSource();
                // 明细表，未设置数据源
                if (StringUtils.equals("entryTable", mobTableAp.getMobTableType()) && mobTableDataSource == null) {
                    this.addBuildError(2,
                            "MobTableField", String.format(
                                    ResManager.loadKDString("请设置%1$s(%2$s)数据源。",
                                            "MobTableDesignerData_2", "bos-designer-plugin", new Object[] {}),
                                    mobTableAp.getName(), mobTableAp.getKey()),
                            entityMetadata);
                    // 设置了数据源，判断卡片分录映射情况
                } else if (mobTableDataSource != null) {
                    // Stays true unless some predicate matches. Every matching predicate adds its
                    // own error, so a table matched by two registered card entries is reported
                    // twice.
                    boolean isNotCardEntryMapping = true;
                    for (Predicate<MobTableAp> predicate : predicates) {
                        if (predicate.test(mobTableAp)) {
                            // 映射了卡片分录时提示不支持，且不再检查列的字段映射
                            this.addBuildError(2,
                                    "MobTableField", String.format(
                                            ResManager.loadKDString("%1$s(%2$s)暂不支持映射卡片分录。",
                                                    "MobTableDesignerData_1", "bos-designer-plugin", new Object[] {}),
                                            mobTableAp.getName(), mobTableAp.getKey()),
                                    entityMetadata);
                            isNotCardEntryMapping = false;
                        }
                    }
                    // A column belongs to this table when its parent id equals the table id. A
                    // blank mobile field on such a column is reported only if the table did not
                    // map a card entry. Example: for table id T1, with columns parented to T1 and
                    // to T2, only the T1 columns are checked.
                    for (MobTableColumnAp ap : mobTableColumnApList) {
                        // 未映射卡片分录时，对未映射字段的列进行报错
                        if (isNotCardEntryMapping && StringUtils.equals(mobTableAp.getId(), ap.getParentId())
                                && StringUtils.isBlank(ap.getMobTableField())) {
                            this.addBuildError(2,
                                    "MobTableField", String.format(
                                            ResManager.loadKDString("请设置“%1$s”、“%2$s”的字段映射。", "DesignerData_41",
                                                    "bos-designer-plugin", new Object[] {}), ap.getKey(),
                                            ap.getName()),
                                    entityMetadata);
                        }

                    }
                }
            }
        }
    }

    /**
     * Keeps the root entity's permission data dimension pointing at its main organization. Returns
     * without change when the entity, the root entity, the main org id, the item for that id or
     * the permission dimension is missing.
     */
    private void checkDataDimension(EntityMetadata entityMetadata) {
        if (null == entityMetadata || null == entityMetadata.getRootEntity()) {
            return;
        }

        String mainOrgId = entityMetadata.getRootEntity().getMainOrg();
        if (StringUtils.isBlank(mainOrgId)) {
            return;
        }

        EntityItem<?> item = entityMetadata.getItemById(mainOrgId);

        PermissionDimension permissionDimension = entityMetadata.getRootEntity().getPermissionDimension();
        if (null == item || null == permissionDimension) {
            return;
        }
        // Only an organization dimension (DIM_ORG, compared ignoring case) is synchronized; other
        // dimension types are left as they are.
        String controllType = permissionDimension.getDimension();
        if (StringUtils.isNotBlank(controllType) && "DIM_ORG".equalsIgnoreCase(controllType)) {
            String dataDimension = permissionDimension.getDataDimension();

            // 主实体的主组织字段
            String manOrgField = item.getKey();
            // 如果实体中的主组织发生变化 则更改实体数据维度
            if (!mainOrgId.equals(dataDimension)) {
                permissionDimension.setDataDimension(mainOrgId);
                permissionDimension.setDataDimensionField(manOrgField);
                // The same mutated dimension object is set back on the root entity.
                entityMetadata.getRootEntity().setPermissionDimension(permissionDimension);
            }
        }
    }

    /**
     * Runs the exchange-rate group check on the desktop form and then, for a bill, on its mobile
     * form, both against the same entity metadata; a missing mobile form is skipped.
     */
    private void checkExchangeRateGroupField(FormMetadata rootVersion, EntityMetadata rootEntityMeta) {
        // 1.当前表单的汇率组处理
        ExchangeRateGroupCheckUtil.checkExchangeRateGroupField(rootVersion, rootEntityMeta);

        // 2.单据对应移动表单的汇率组字段处理
        FormAp rootAp = rootVersion.getRootAp();
        if (rootAp instanceof BillFormAp) {
            FormMetadata mobileBillFormMeta = ((BillFormAp) rootAp).getMobMeta();
            if (mobileBillFormMeta != null) {
                ExchangeRateGroupCheckUtil.checkExchangeRateGroupField(mobileBillFormMeta, rootEntityMeta);
            }
        }
    }

    /**
     * Reports table and field renames between the current entity and the base entity, only for
     * bill and base form models and only when a base exists. All findings are numbered into one
     * message and added as a single level 1 error.
     */
    private void checkTableAndFieldChange(EntityMetadata rootEntityMeta, EntityMetadata baseEntityMeta,
                                          String modelType) {

        if (baseEntityMeta == null) {
            return;
        }

        if ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType)) {
            List<EntityItem<?>> rootEntityMetaItems = rootEntityMeta.getItems();
            List<EntityItem<?>> baseEntityMetaItems = baseEntityMeta.getItems();

            // Keys are item ids, with TableName appended for table-bearing items, so the same item
            // matches across both maps by key.
            Map<String, String> tableAndFieldNameMapForRoot = new HashMap<>(16);
            Map<String, String> tableAndFieldNameMapForBase = new HashMap<>(16);
            getTableAndFieldNameMap(rootEntityMetaItems, tableAndFieldNameMapForRoot);
            getTableAndFieldNameMap(baseEntityMetaItems, tableAndFieldNameMapForBase);

            // The numbering is shared by both passes, so table changes always come first and field
            // changes continue the count.
            int i = 1;
            StringBuilder temp = new StringBuilder();

            // Within each pass the order follows HashMap iteration, not item order.
            for (Map.Entry<String, String> entry : tableAndFieldNameMapForRoot.entrySet()) {
                if (entry.getKey().contains("TableName")) {
                    String tableNameForRoot = entry.getValue();
                    String tableNameForBase = tableAndFieldNameMapForBase.get(entry.getKey());
                    // An item missing from the base, or with an empty name on either side, is
                    // skipped rather than reported as a change.
                    if (!StringUtils.isNotEmpty(tableNameForBase) || !StringUtils.isNotEmpty(tableNameForRoot)) {
                        continue;
                    }
                    // 原表单的表名和现在的表单不一致，存在变更
                    if (!StringUtils.equals(tableNameForRoot, tableNameForBase)) {
                        // Example: base table t_old and current table t_new append a newline, then
                        // "1、", then the message naming t_old as the old table and t_new as the
                        // target.
                        temp.append("\n").append(i++).append("、")
                                .append(String.format(
                                        ResManager.loadKDString("表名%1$s已经发生变化，请将已有数据迁移到%2$s表中。", "DesignerData_92",
                                                "bos-designer-plugin", new Object[] {}),
                                        tableNameForBase, tableNameForRoot));
                    }
                }
            }

            // The second pass covers keys without the TableName suffix, i.e. plain field names;
            // the variables reuse the table wording but hold field names.
            for (Map.Entry<String, String> entry : tableAndFieldNameMapForRoot.entrySet()) {
                if (!entry.getKey().contains("TableName")) {
                    String tableNameForRoot = entry.getValue();
                    String tableNameForBase = tableAndFieldNameMapForBase.get(entry.getKey());
                    if (!StringUtils.isNotEmpty(tableNameForBase) || !StringUtils.isNotEmpty(tableNameForRoot)) {
                        continue;
                    }
                    // 原表单的字段名和现在的表单不一致，存在变更
                    if (!StringUtils.equals(tableNameForRoot, tableNameForBase)) {
                        temp.append("\n").append(i++).append("、")
                                .append(String.format(
                                        ResManager.loadKDString("字段名%1$s已经发生变化，请将已有数据迁移到%2$s字段中。", "DesignerData_93",
                                                "bos-designer-plugin", new Object[] {}),
                                        tableNameForBase, tableNameForRoot));
                    }
                }
            }

            // The header text is prefixed only when at least one change was found; otherwise
            // nothing is added.
            if (StringUtils.isNotEmpty(temp)) {
                String tempVal =
                        ResManager.loadKDString("还有如下问题需要您关注：", "DesignerData_94", "bos-designer-plugin", new Object[] {});
                addBuildError(1, "", tempVal + temp, rootEntityMeta);
            }
        }
    }

    /**
     * Fills the given map in place; a null or empty list leaves it untouched. Bill entities, entry
     * entities and multi-select basedata fields record a table name under id plus TableName. Other
     * fields record their field name under the bare id, and remaining item types are ignored.
     */
    private void getTableAndFieldNameMap(List<EntityItem<?>> entityItems, Map<String, String> tableAndFieldNameMap) {
        if (CollectionUtils.isEmpty(entityItems)) {
            return;
        }
        for (EntityItem<?> entityItem : entityItems) {
            String id = entityItem.getId();
            if (entityItem instanceof BillEntity) {
                id += "TableName";
                String tableName = ((BillEntity) entityItem).getTableName();
                tableAndFieldNameMap.put(id, tableName);
            } else if (entityItem instanceof EntryEntity) {
                id += "TableName";
                String tableName = ((EntryEntity) entityItem).getTableName();
                tableAndFieldNameMap.put(id, tableName);
            } else if (entityItem instanceof MulBasedataField) {
                id += "TableName";
                String tableName = ((MulBasedataField) entityItem).getTableName();
                tableAndFieldNameMap.put(id, tableName);
            } else if (entityItem instanceof Field) {
                String fieldName = ((Field) entityItem).getFieldName();
                tableAndFieldNameMap.put(id, fieldName);
            }
        }
    }

    /**
     * Runs only when both metadata objects exist and the current one has a master id. A change of
     * the root entity's template flag relative to the base is reported as a level 2 error.
     */
    private void checkExtIsChangeTemplate(EntityMetadata rootEntityMeta, EntityMetadata baseEntityMeta) {

        // 检测扩展实体的模板属性是否被修改
        if (rootEntityMeta == null || baseEntityMeta == null || StringUtils.isBlank(rootEntityMeta.getMasterId())) {
            return;
        }

        // 当前实体和原实体的模板状态不一致
        if (rootEntityMeta.getRootEntity().isTemplate() != baseEntityMeta.getRootEntity().isTemplate()) {
            this.addBuildError(2,
                    "", ResManager.loadKDString("【模板】属性不支持扩展修改，请检查实体属性。", "DesignerData_122", "bos-designer-plugin",
                            new Object[] {}),
                    rootEntityMeta);
        }
    }

    /**
     * Applies only to root entities implementing IWideTableMainEntity. Errors from checkEntity are
     * added and stop processing, so linkToTable runs only on an entity that passed the check; its
     * errors, if any, are added too.
     */
    private void processAndCheckWideTableMapping(EntityMetadata entityMetadata) {
        if (entityMetadata.getRootEntity() instanceof IWideTableMainEntity) {
            List<ErrorInfo> checkErrorList = IWideTableMainEntity.checkEntity(entityMetadata);
            if (checkErrorList != null && !checkErrorList.isEmpty()) {
                for (ErrorInfo err : checkErrorList) {
                    entityMetadata.addError(err);
                }
                return;
            }
            List<ErrorInfo> errorInfoList = IWideTableMainEntity.linkToTable(entityMetadata);
            if (errorInfoList == null || errorInfoList.isEmpty()) {
                return;
            }
            for (ErrorInfo err : errorInfoList) {
                entityMetadata.addError(err);
            }
        }
    }

    /**
     * Loads application parameters from cache for a fixed app id, the parameter root organization
     * returned by IParameterHelperService, and view type 15 passed as the string "15".
     */
    private static Map<String, Object> getSystemParam() {
        AppParam systemParamObj = new AppParam();
        systemParamObj.setAppId("83bfebc800003dac");
        long orgId = ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId();
        systemParamObj.setOrgId(orgId);
        systemParamObj.setViewType(Long.valueOf(15).toString());
        return SystemParamServiceHelper.loadAppParameterFromCache(systemParamObj);
    }

    /**
     * Joins collected parameter errors. Null or empty input gives an empty string, and a single
     * entry is returned as is. Several entries are separated by newlines, e.g. [a, b] gives a and
     * b on two lines.
     */
    private String buildMessage(List<String> paramNumError) {
        if (paramNumError == null || paramNumError.isEmpty()) {
            return "";
        }
        if (paramNumError.size() < 2) {
            return String.join(" ", paramNumError);
        }
        return String.join("\n", paramNumError);
    }

    /**
     * Kinds of metadata with fixed codes 1 to 4, stored as short and exposed through getValue.
     */
    enum MetaType {
        Form(1), List(2), MobForm(3), MobList(4);

        private short nCode;

        private MetaType(int _nCode) {
            this.nCode = (short) _nCode;
        }

        public short getValue() {
            return nCode;
        }
    }

    /**
     * A non-static inner class, so creating it needs a DesignerData instance. It carries the
     * caller's RequestContext and the ids of the sub-bill forms to clear.
     */
    public class ClearSubRuntimeMetaRunnable implements Runnable {
        private final Log logger = LogFactory.getLog(ClearSubRuntimeMetaRunnable.class);
        private List<String> formIds;
        private RequestContext ctx;

        public ClearSubRuntimeMetaRunnable(RequestContext ctx, List<String> formIds) {
            this.formIds = formIds;
            this.ctx = ctx;
        }

        @Override
        public void run() {
            logger.debug("保存元数据完成，开始清除子单据的运行时缓存，并重建");
            // Installs a copy of the captured context on the thread running this task, so the
            // MetadataDao call sees the caller's context even on a worker thread.
            RequestContext.copyAndSet(this.ctx);
            try {
                MetadataDao.clearSubRuntimeMeta(formIds);
            } catch (Exception e) {
                String stack = ExceptionUtils.getExceptionStackTraceMessage(e);
                logger.warn("保存元数据已成功，但是重建子单据运行时出现了一些异常，ERR:" + stack);
            }
        }
    }
}
