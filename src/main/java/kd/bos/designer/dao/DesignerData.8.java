/*
 * Checks the entity metadata for names that collide and reports each collision through
 * addBuildError instead of throwing or returning a result. Three checks walk every entity's items.
 * The first compares database field names, including the extra columns of date range, time range
 * and geo point fields. The second compares range start and end keys with range field names within
 * one entity. The third compares range start and end keys against every field key across all
 * entities. Each check maps a name to the first item that claimed it, so the later item is the one
 * reported, and a check stops scanning an entity's items after its first report there.
 */
package kd.bos.designer.dao;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.GeoPointField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.sdk.annotation.SdkPublic;

/**
 * Holds no state. Each check takes the metadata to inspect and passes every problem to
 * addBuildError along with that metadata, so the checks do not depend on each other's order.
 */
@SdkPublic
public class DesignerData {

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
            boolean fieldSame = StringUtils.containsIgnoreCase(startDateFieldKey, endDateFieldKey);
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
            boolean fieldSame = StringUtils.containsIgnoreCase(startDateFieldKey, endDateFieldKey);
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
}
