/*
 * Builds a new, unsaved pair of form metadata and entity metadata for the designer from a
 * parameters map, and returns either the metadata itself or its design-time map. createBlankModel
 * sends the request either to copyMeta or to createBlankMetadata. createOriginalLayout is a
 * simpler path that starts from a default layout. Each path picks a starting form: a model-type
 * template when there is no parent, or a copy of the parent's form with a fresh id and an extended
 * inherit path. It then resolves the entity from an explicit entityId, from the parent, or from
 * the template, and finally stamps the shared bizapp, ISV, env region and build context on both
 * metadata objects.
 */
package kd.bos.designer.dao;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.devlang.DevLangParamUtil;
import kd.bos.devportal.business.devlang.IDevLangMetadataDao;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.metadata.MetaBuildContext;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.extensible.LightExt;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.report.ReportFilterAp;
import kd.bos.metadata.report.ReportListAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DesignerData {

    /**
     * Locale used to wrap a plain-string name into a LocaleString, and to build the design map in
     * createOriginalLayout; no shown code changes it.
     */
    private String localeId = "zh_CN";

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
                formMeta.setInheritPath(formMeta.getInheritPath() + "," + formMeta.getId());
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

}
