/*
 * Validates an entity's designer metadata and records each problem as an error on that metadata
 * instead of throwing, so one check can report several errors and checking continues. It covers
 * date defaults against the min/max dates, duplicate table names, the permission-dimension field,
 * text default lengths, decimal defaults against precision and numeric range, and table, primary
 * key and key naming. Every check ends in addBuildError, which appends an ErrorInfo to the
 * EntityMetadata passed in. checkRepeatTable depends on a caller-owned map that fills up across
 * calls, and validScope gates the range checks in checkDecimalDefValueAndScope.
 */
package kd.bos.designer.dao;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.DefaultValueCalculator;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.exception.ErrorInfo;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.beanutils.ConvertUtils;

@SdkPublic
public class DesignerData {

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
}
