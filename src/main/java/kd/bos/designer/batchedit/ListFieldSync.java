/*
 * Reconciles the list layout inside a designer payload with that payload's entity metadata,
 * changing the payload's own maps in place. The constructor follows content's "formmeta", the
 * first entry of its Items, and that entry's "ListMeta", and it indexes the Items of "entitymeta"
 * by Id into entityMetaMapping. syncField then walks the ListMeta items and uses the Id-to-field
 * maps in ListFieldSyncInfo to find each item's entity field. An item whose field is missing from
 * the entity is removed, and the rest have ListFieldId and FieldName rewritten to the entity
 * field's Key.
 */
package kd.bos.designer.batchedit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

/**
 * <pre>
 *     ListGrid/ListSchemeFilter 字段同步
 * </pre>
 **/
public class ListFieldSync {

    /**
     * 接口完整内容
     */
    private final Map<String, Object> content;

    /**
     * ListGrid/ListGridSchemeFilter 同步信息
     */
    private final ListFieldSyncInfo listFieldSyncInfo;

    /**
     * 动态表单 ListMetadata
     */
    private Map<String, Object> listMeta;

    /**
     * 实体 metadata
     */
    private Map<String, Object> entityMeta;

    /**
     * Maps entity field Id to that field's metadata map and is filled once during construction; it
     * stays empty when entitymeta is absent, and then every list item that matches a sync map is
     * removed.
     */
    private final Map<String, Object> entityMetaMapping;

    private static final String FORM_META = "formmeta";
    private static final String ITEMS = "Items";
    private static final String LIST_FIELD_ID = "ListFieldId";
    private static final String FIELD_NAME = "FieldName";
    private static final String DATE_RANGE_FIELD = "DateRangeField";
    private static final String TIME_RANGE_FIELD = "TimeRangeField";

    /**
     * All parsing happens here; if any step of the formmeta path is missing, listMeta stays null
     * and syncField does nothing.
     */
    public ListFieldSync(Map<String, Object> content, ListFieldSyncInfo listFieldSyncInfo) {
        this.content = content;
        this.listFieldSyncInfo = listFieldSyncInfo;
        this.entityMetaMapping = new HashMap<>(16);
        initMetadata();
    }

    /**
     * 同步字段
     */
    public void syncField() {
        if (listMeta == null || listFieldSyncInfo == null) {
            return;
        }
        syncListColumn();

    }

    /**
     * 初始化元数据
     */
    private void initMetadata() {
        // The casts are unchecked, so a value of another type under these keys throws
        // ClassCastException instead of being skipped.
        Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
        if (formMeta == null) {
            return;
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>) formMeta.get(ITEMS);
        if (items == null || items.isEmpty()) {
            return;
        }
        // Only the first (root) item is searched for ListMeta.
        Map<String, Object> rootAp = items.get(0);
        Map<String, Object> listMeta = (Map<String, Object>) rootAp.get("ListMeta");
        if (listMeta == null) {
            return;
        }
        this.listMeta = listMeta;
        // entityMeta may be null, and initEntityMetaMapping then leaves the mapping empty.
        this.entityMeta = (Map<String, Object>) content.get("entitymeta");
        initEntityMetaMapping();
    }

    /**
     * 同步 ListGrid 列
     */
    private void syncListColumn() {
        // Items must be present and mutable, because entries are removed through the iterator
        // while walking; a null Items throws NullPointerException.
        List<Map<String, Object>> listItems = (List<Map<String, Object>>) listMeta.get(ITEMS);
        Iterator<Map<String, Object>> iterator = listItems.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> meta = iterator.next();
            String id = (String) meta.get("Id");
            // The grid-column map is checked first, so an Id present in both maps is handled only
            // as a grid column. For example, if Id "c1" maps to field "f9" and no entity item has
            // Id "f9", then "c1" is removed.
            String fieldId = listFieldSyncInfo.getListGridFieldIdMap().get(id);
            if (StringUtils.isNotBlank(fieldId)) {
                // ListGrid 列
                Map<String, Object> field = (Map<String, Object>) entityMetaMapping.get(fieldId);
                if (field == null) {
                    // 若在实体元数据定义中找不到，则从 ListMeta 定义中删除掉
                    iterator.remove();
                } else {
                    compareAndReplaceId(meta, field, true);
                }
                // Skipping ahead stops a grid column from also being processed as a scheme filter
                // field.
                continue;
            }

            String schemeFieldId = listFieldSyncInfo.getListSchemeFilterFieldIdMap().get(id);
            // Items that match neither map are left unchanged.
            if (StringUtils.isNotBlank(schemeFieldId)) {
                // 方案过滤栏字段
                Map<String, Object> field = (Map<String, Object>) entityMetaMapping.get(schemeFieldId);

                if (field == null) {
                    // 若在实体元数据定义中找不到，则从 ListMeta 定义中删除掉
                    iterator.remove();
                } else {
                    // Scheme filter fields get only FieldName reconciled, never ListFieldId.
                    compareAndReplaceId(meta, field, false);
                }
            }
        }
    }

    /**
     * 比较编码是否相等，若不相等以实体中为准
     */
    private void compareAndReplaceId(Map<String, Object> item, Map<String, Object> field, boolean isListGrid) {
        // Grid columns carry both ListFieldId and FieldName, and both are aligned with the same
        // entity field.
        if (isListGrid) {
            String fieldId = (String) item.get(LIST_FIELD_ID);
            if (fieldId != null) {
                compareAndReplaceId(item, fieldId, field, LIST_FIELD_ID);
            }
        }

        String filedName = (String) item.get(FIELD_NAME);
        if (filedName != null) {
            compareAndReplaceId(item, filedName, field, FIELD_NAME);
        }
    }

    /**
     * Rewrites item[type] so that it names the entity field's current Key and keeps any path
     * suffix. For example, with Key "dept", "org.name" becomes "dept.name" and plain "org" becomes
     * "dept".
     */
    private void compareAndReplaceId(Map<String, Object> item, String filedName, Map<String, Object> field, String type) {
        String fieldKey = (String) field.get("Key");
        String fieldType = (String) field.get("_Type_");
        if (filedName != null) {
            // For a dotted path, only the segment before the first dot is compared with the Key.
            int index = filedName.indexOf(".");
            if (index != -1) {
                // 若存在 root-> 则首个字段必须要相等
                String firstKey = filedName.substring(0, index);
                if (!firstKey.equals(fieldKey)) {
                    item.put(type, fieldKey + filedName.substring(index));
                }
            } else {
                // A column on a date or time range field refers to one end of the range, so the
                // bare Key is not the right value there.
                if (!DATE_RANGE_FIELD.equals(fieldType) && !TIME_RANGE_FIELD.equals(fieldType)) {
                    if (!filedName.equals(fieldKey)) {
                        item.put(type, fieldKey);
                    }
                } else {

                    String id = (String) item.get("Id");
                    // The side comes from listRangeFieldIdMap by item Id; any value other than
                    // "start" or "end" leaves both keys null, and the item is not changed.
                    String rangeType = listFieldSyncInfo.getListRangeFieldIdMap().get(id);
                    String rangeFieldKey = null;
                    String rangeKey = null;
                    if (rangeType != null && rangeType.equals("start")) {
                        rangeFieldKey = (String) field.get("StartDateFieldKey");
                        rangeKey = DATE_RANGE_FIELD.equals(fieldType) ? "_startdate" : "_starttime";
                    } else if (rangeType != null && rangeType.equals("end")) {
                        rangeFieldKey = (String) field.get("EndDateFieldKey");
                        rangeKey = DATE_RANGE_FIELD.equals(fieldType) ? "_enddate" : "_endtime";
                    }
                    // When the field has no explicit start or end key, the name becomes Key plus
                    // the suffix, but only if the current name already contains that suffix. For
                    // example, DateRangeField Key "period", side "start" and name "old_startdate"
                    // give "period_startdate".
                    if (StringUtils.isBlank(rangeFieldKey)) {

                        // 日期/时间段

                        if (rangeKey != null) {
                            int startDataIndex = filedName.indexOf(rangeKey);
                            if (startDataIndex != -1) {
                                item.put(type, fieldKey + rangeKey);
                            }
                        }

                    } else {
                        // When an explicit start or end key exists, it replaces the name outright.
                        if (!filedName.equals(rangeFieldKey)) {
                            item.put(type, rangeFieldKey);
                        }
                    }

                }
            }
        }
    }


    /**
     * Entries with a blank Id are skipped, and a later entry with the same Id replaces an earlier
     * one; a null Items throws NullPointerException.
     */
    private void initEntityMetaMapping() {
        if (entityMeta == null) {
            return;
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>) entityMeta.get(ITEMS);
        for (Map<String, Object> item : items) {
            String id = (String) item.get("Id");
            if (StringUtils.isNotBlank(id)) {
                entityMetaMapping.put(id, item);
            }
        }
    }
}
