/*
 * Runs build-time checks over designer form and entity metadata, recording problems through
 * addBuildError or the entity's own error list, and adjusts a few entity settings along the way.
 * checkEmptyFieldId walks a form's controls for missing field mappings and mobile table issues,
 * and recurses into the mobile list and mobile form. checkTableAndFieldChange compares current and
 * base entity items to report renamed tables and fields. Other helpers sync the permission data
 * dimension and check exchange-rate groups, the template flag and the wide-table mapping.
 * ClearSubRuntimeMetaRunnable rebuilds sub-bill runtime metadata as a task that carries the
 * request context with it.
 */
package kd.bos.designer.dao;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.IWideTableMainEntity;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.control.ExchangeRateGroupCheckUtil;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.mcontrol.MobCommonBaseDataFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonCheckBoxFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonDateFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonFilterColumnAp;
import kd.bos.metadata.form.mcontrol.mobtable.MobTableAp;
import kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.MobTableColumnAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 设计器数据 操作dao
 */
@SdkPublic
public class DesignerData {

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
