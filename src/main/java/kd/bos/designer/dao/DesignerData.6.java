/*
 * Validates designer metadata and reports each broken rule through addBuildError, passing a level,
 * a property name, a localized message and the entity metadata. checkInShardingOrIndicesField
 * treats vo as the baseline and checks emeta against it, so fields stored in sharding or
 * sharding-index columns keep their key and column name. The other checks scan entity items for
 * three things: table names ending in _u, date or time ranges with a blank start or end column
 * name, and keys, column names or table names that begin with a digit. checkNumberConstraint first
 * walks a form's controls and then the entity items. It then calls itself on the bill form's list,
 * mobile form and mobile list metadata.
 */
package kd.bos.designer.dao;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.isv.ISVService;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.IWideTableMainEntity;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.MobileListAp;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.sdk.annotation.SdkPublic;

/**
 * The checks report through addBuildError and return normally, so one pass can collect several
 * problems. checkInShardingOrIndicesField is the exception: it stops at its first error.
 */
@SdkPublic
public class DesignerData {
    /**
     * 是否忽略数字开头检查
     */
    private static boolean ignoreCheckNumber;

    /**
     * meta type, for specified data type
     */
    enum MetaType {
        /**
         * The codes 1 to 4 are narrowed to short in the constructor. checkNumberConstraint passes
         * Form on its top call and List, MobForm or MobList on its sub-metadata passes.
         */
        Form(1),
        List(2),
        MobForm(3),
        MobList(4);

        private short nCode;

        MetaType(int _nCode) {
            nCode = (short) _nCode;
        }

        /**
         * Returns the narrowed code; for example, MobForm gives 3.
         */
        public short getValue() {
            return nCode;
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
            String fieldKey = item.getKey();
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
}
