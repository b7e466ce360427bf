/*
 * Checks designer form and entity metadata before it is saved and records problems as build errors
 * on the metadata instead of throwing. Each check reads the form or entity tree, collects
 * offending items, and reports through addBuildError at level 1 or level 2, or through addError
 * for the mobile suffix rule. Level 2 is used for duplicate keys on the main form, missing entity
 * ids, encryption changes on tables that hold data, and summary-field conflicts. Level 1 is used
 * for softer naming rules. The encryption check compares the new metadata with the old version and
 * queries the live table. clearSubRuntimeMeta sends the affected form ids to PageRebuild.
 */
package kd.bos.designer.dao;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.devportal.business.page.PageRebuild;
import kd.bos.entity.SummaryToField;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.report.ReportListAp;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DesignerData {

    /**
     * Digit prefixes that startWithNumber passes to StringUtils.startsWithAny.
     */
    private static final String[] NUMBERS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    private static String checkNumber;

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
}
