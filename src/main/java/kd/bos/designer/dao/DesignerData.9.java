/*
 * Validates an entity's form metadata before it is saved and records each problem through
 * addBuildError against that metadata, as either a level 1 or a level 2 message. checkForm is the
 * entry point: it walks the entity's item list once and sends each item to a type-specific check
 * by its runtime type. Some checks compare the edited metadata with the previous version
 * (oldEntityMetadata); the max-length lock check instead compares it with the metadata read by
 * master id. Table names are collected during the walk and then checked against other entities in
 * the metadata database.
 */
package kd.bos.designer.dao;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.collect.BosCaseInsensitiveMap;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.IWideTableMainEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.GroupField;
import kd.bos.metadata.entity.businessfield.ItemClassTypeField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.StepperField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.mservice.svc.attach.IAttachmentCountField;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.sdk.annotation.SdkPublic;

/**
 * Stateless metadata validator; the only static state is the shared logger, plus a static String
 * field that the shown methods never read.
 */
@SdkPublic
public class DesignerData {

    /**
     * Used only by checkForm to log a failed table-conflict query; that failure never becomes a
     * build error.
     */
    private static final Log log = LogFactory.getLog(DesignerData.class);
    private static String checkNumber;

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

}
