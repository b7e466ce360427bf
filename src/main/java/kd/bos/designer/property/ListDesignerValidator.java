/*
 * Checks list designer metadata for repeated filter and sort fields and returns the problems as
 * one CRLF-joined message, or null when there are none. validate runs checkRepeat over the PC
 * fast-search, common-condition and scheme views, then checks the mobile filter, sort and advanced
 * panels, stopping at the first stage that reports a problem. It detects the same field name used
 * twice in one view and, where the base data rule applies, two non-drop-down properties under one
 * base data field, decided by isNotCombo. Metadata lookups are cached in instance maps.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.businessfield.IBasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.filter.FastSearchGridViewAp;
import kd.bos.metadata.filter.FilterColumnAp;
import kd.bos.metadata.filter.FilterGridViewAp;
import kd.bos.metadata.filter.SchemeFilterViewAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.mcontrol.MobAdvFilterPanelAp;
import kd.bos.metadata.form.mcontrol.MobCommonBaseDataFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobFilterPanelAp;
import kd.bos.metadata.form.mcontrol.MobSortColumnAp;
import kd.bos.metadata.form.mcontrol.MobSortPanelAp;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.Nullable;

/**
 * 列表设计器过滤、排序字段重复校验器
 */
public final class ListDesignerValidator {

    /**
     * 定义国际化资源包名
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    /**
     * 表单类型
     */
    private static final String TYPE = "_Type_";
    /**
     * 表单元数据
     */
    private static final String FORM_META = "formmeta";

    public String validate(FormMetadata formMetadata, EntityMetadata entityMetadata) {
        // Builds the item index so that getItem can find the views by key below.
        formMetadata.createIndex(true);

        //快速过滤
        ControlAp<?> fastSearchGridAp = formMetadata.getItem("fastsearchgridview");
        //常用条件
        ControlAp<?> filterGridAp = formMetadata.getItem("filtergridview");
        //方案过滤
        ControlAp<?> schemeGridAp = formMetadata.getItem("schemefilterview");

        String validate = checkRepeat(new ControlAp<?>[]{fastSearchGridAp, filterGridAp, schemeGridAp}, entityMetadata);
        // checkRepeat returns an empty string, never null, when nothing repeats, so the mobile
        // checks only run after the PC views pass.
        if (!validate.equals("")) {
            return validate;
        }

        validate = checkMobFilterSortPanel(formMetadata.getItems(), entityMetadata);
        if (StringUtils.isNotBlank(validate)) {
            return validate;
        }

        // Callers read null as a valid layout.
        return null;
    }

    @Nullable
    public String validate(Map<String, Object> content, String propName, List<Map<String, Object>> context) {
        // content must hold a formmeta map whose Items list is the raw control list; the first
        // entry of that list is tagged below when MobListMeta is validated.
        Map<String, Object> map = (Map) content.get(FORM_META);
        List<Map<String, Object>> list = (List) map.get("Items");
        if ("MobListMeta".equals(propName)) {
            // Tagging the first item as MobileListFormAp sets its _Type_ before FormMetadataUtil
            // builds the form metadata from the list.
            list.get(0).put(TYPE, ListDesignerValidator.MOB_LIST_FORM_AP);
        }
        FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(list);
        formMetadata.createIndex(true);
        // The entity metadata is rebuilt from the designer context so field keys can be resolved
        // against the bound entity.
        EntityMetadata entityMetadata = EntityMetadataUtil.getEntityMetadata(context);
        return validate(formMetadata, entityMetadata);
    }


    /**
     * Returns true only when a base data repeat is found, which makes checkFilterViewAp stop
     * scanning; plain name repeats are collected and scanning continues. list holds every field
     * name seen so far in the view, and parentList holds the controls with a non-null name that
     * later fields are compared against.
     */
    private boolean checkFilterColumnAp(ControlAp<?> ap, ControlAp<?> refprop, List<ControlAp<?>> parentList, List<String> list, Set<String> repeateList, Set<ControlAp<?>> baseDataRepeatList,
                                        EntityMetadata entityMetadata) {
        FilterColumnAp filterColumnAp = (FilterColumnAp) refprop;
        String fieldName = filterColumnAp.getFieldName();
        //检查控件字段是否重复：常用条件及移动过滤面板中，同一基础资料下不能放两个非下拉字段
        if ((ap instanceof FilterGridViewAp || ap instanceof MobAdvFilterPanelAp || ap instanceof MobFilterPanelAp) &&
                fieldName != null && checkControlRepeat(parentList, fieldName, entityMetadata, baseDataRepeatList, refprop)) {
            return true;
        }
        //检查字段重复
        if (!list.contains(fieldName)) {
            if (fieldName != null) {
                // Null names are kept out of parentList because checkControlRepeat calls
                // getParentKey on each stored name, which needs a non-null string.
                parentList.add(refprop);
            }
            list.add(fieldName);
        } else {
            // The repeated column's display name, not its field name, is reported; the set keeps
            // each name once.
            repeateList.add(refprop.getName().getLocaleValue());
        }
        return false;
    }

    private String getParentKey(String fieldName) {
        // Returns everything before the last dot, so customer.group.name gives customer.group, and
        // a key with no dot gives an empty string.
        int lastIndexOf = fieldName.lastIndexOf('.');
        String parentKey = "";
        if (lastIndexOf > -1) {
            parentKey = fieldName.substring(0, lastIndexOf);
        }
        return parentKey;
    }


    /**
     * 检查新字段与前面的字段是否属于同一基础资料，且两者都不是下拉类字段
     *
     * @param parentList            前面的字段
     * @param fieldKey              新字段的字段名
     * @param entityMetadata        实体元数据
     * @param baseDataRepeatList    重复的控件结果集
     * @param refprop               新字段
     */
    private boolean checkControlRepeat(List<ControlAp<?>> parentList, String fieldKey, EntityMetadata entityMetadata,
                                       Set<ControlAp<?>> baseDataRepeatList, ControlAp<?> refprop) {
        String parentKey = getParentKey(fieldKey);
        // A top-level field has no parent, so it can never clash under this rule.
        if ("".equals(parentKey)) {
            return false;
        }
        boolean notCombo = isNotCombo(fieldKey, entityMetadata);

        // Example: with customer.name already in parentList, a new customer.number shares the
        // parent customer. If both resolve to ordinary properties, the pair is recorded and true
        // is returned; if either is a drop-down, boolean or date property, the pair is allowed.
        for (ControlAp<?> controlAp : parentList) {
            FilterColumnAp filterColumnAp = (FilterColumnAp) controlAp;
            String fieldName = filterColumnAp.getFieldName();
            // 父字段相同
            if (parentKey.equals(getParentKey(fieldName))) {
                // 两个字段都不是下拉类字段时认为重复
                if (notCombo && isNotCombo(fieldName, entityMetadata)) {
                    baseDataRepeatList.add(controlAp);
                    baseDataRepeatList.add(refprop);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Base data entity types keyed by entity number and runtime properties, filled only for base data fields and kept for
     * the life of this instance.
     */
    private Map<String, BillEntityType> basedataEntityTypeCacheMap = new HashMap<>();

    /**
     * Runtime entity metadata keyed by entity number; a null value marks a number whose metadata
     * was already read and came back null.
     */
    private Map<String, EntityMetadata> entityMetadataCacheMap = new HashMap<>();

    /**
     * 判断字段是否不是下拉、布尔或日期字段（基础资料字段则判断其下属性）
     */
    private boolean isNotCombo(String fieldKey, EntityMetadata entityMetadata) {
        if (fieldKey == null) {
            return false;
        }
        // Resolves the key segment by segment. The first segment names a field of the entity or,
        // for a query entity, a field of its main entity or the name of a joined entity.
        String[] split = fieldKey.split("\\.");
        int length = split.length;
        Field<?> preField = entityMetadata.getFieldByKey(split[0]);
        String number = null;
        // Only multi-segment keys missing from the current entity take the query entity route; for
        // any other root entity type, number stays null and the method returns false.
        if (preField == null && length > 1 ) {
            // 当前实体中找不到该字段时，若为查询实体，则到其主实体及关联实体中查找
            if (entityMetadata.getRootEntity() instanceof QueryEntity) {
                String entityName = ((QueryEntity) entityMetadata.getRootEntity()).getEntityName();
                EntityMetadata joinRootMetadata = getEntityMetadata(entityName);
                if (joinRootMetadata != null) {
                    preField = joinRootMetadata.getFieldByKey(split[0]);
                    if (!(preField instanceof IBasedataField)) {
                        // A first segment that is not base data is matched against joined entity
                        // names, so for a join named customer the key customer.name is looked up
                        // in that entity.
                        List<JoinEntity> joinEntitys = ((QueryEntity) entityMetadata.getRootEntity())
                                .getJoinEntitys();
                        for (JoinEntity joinEntity : joinEntitys) {
                            if (split[0].equals(joinEntity.getEntityName())) {
                                number = joinEntity.getEntityName();
                                break;
                            }
                        }
                    } else {
                        IBasedataField basedataField = (IBasedataField) preField;
                        number = MetadataDao.getEntityNumberById(basedataField.getBaseEntityId());
                    }
                }
            }
            if (number == null) {
                return false;
            }
        }
        // Here number is filled for a base data field of the current entity; when the first
        // segment is a plain field, number stays null and the result is false.
        if (number == null && preField instanceof IBasedataField) {
            number = MetadataDao.getEntityNumberById(((IBasedataField) preField).getBaseEntityId());
        }
        IDataEntityProperty findProperty = null;
        if (number != null) {
            String cacheKey = preField instanceof IBasedataField
                    ? number + ((IBasedataField) preField).getRuntimeRefProps() : number;
            BillEntityType dt = basedataEntityTypeCacheMap.get(cacheKey);
            if (dt == null) {
                if (preField instanceof IBasedataField) {
                    IBasedataField basedataField = (IBasedataField) preField;
                    // The sub entity type is limited to the properties the base data field loads
                    // at runtime.
                    dt = (BillEntityType) EntityMetadataCache.getSubDataEntityType(number,
                            basedataField.getRuntimeRefProps());
                    basedataEntityTypeCacheMap.put(cacheKey, dt);
                } else {
                    // 关联实体按所需属性动态获取实体类型
                    dt = (BillEntityType) EntityMetadataCache.getSubDataEntityType(number, Collections.singletonList(split[1]));
                }

            }

            // 多选基础资料字段形如 field.fbasedataid.number，需跳过中间的 fbasedataid
            int index = ((length > 2) && (fieldKey.split("\\.")[1].equals("fbasedataid"))
                    && (preField instanceof MulBasedataField))?2:1;

            // A key with a single segment never gets a property, so it always yields false.
            if (length > 1) {
                findProperty = dt.findProperty(fieldKey.split("\\.")[index]);
            }

            // One more level is followed when the property found is itself base data:
            // customer.group.name finds group on customer, then name on the group type.
            if (length > index+1 && findProperty instanceof BasedataProp) {
                BasedataEntityType complexType = (BasedataEntityType) ((BasedataProp) findProperty).getComplexType();
                findProperty = complexType.findProperty(fieldKey.split("\\.")[index+1]);

            }
            // Unresolved properties fall through to false, so unknown fields are treated like
            // drop-downs and never trigger the base data rule.
            if (findProperty != null) {
                return !(findProperty instanceof ComboProp || findProperty instanceof BooleanProp
                        || findProperty instanceof DateTimeProp);
            }
        }
        return false;
    }

    @Nullable
    private EntityMetadata getEntityMetadata(String entityName) {
        EntityMetadata entityMetadata = entityMetadataCacheMap.get(entityName);
        // The containsKey check stops a number whose metadata read returned null from being read
        // again; a blank id stores nothing, so that number is looked up again on every call.
        if (entityMetadata == null && !entityMetadataCacheMap.containsKey(entityName)) {
            String id = MetadataDao.getIdByNumber(entityName, MetaCategory.Entity);
            if (StringUtils.isNotBlank(id)) {
                entityMetadata = (EntityMetadata) MetadataDao
                        .readRuntimeMeta(id, MetaCategory.Entity);
                entityMetadataCacheMap.put(entityName, entityMetadata);
            }

        }
        return entityMetadata;
    }

    private void checkFilterViewAp(ControlAp<?> ap, List<ControlAp<?>> items, String format, List<String> repeateMessages,
                                   EntityMetadata entityMetadata) {
        // All collections are created fresh for each view, so repeats are detected only within one
        // view.
        List<String> list = new ArrayList<>();
        Set<String> repeateList = new HashSet<>();
        Set<ControlAp<?>> baseDataRepeatList = new HashSet<>();
        List<ControlAp<?>> parentList = new ArrayList<>();
        for (ControlAp<?> refprop : items) {
            if (refprop instanceof FilterColumnAp &&
                    checkFilterColumnAp(ap, refprop, parentList, list, repeateList, baseDataRepeatList,
                            entityMetadata)) {
                // Scanning stops at the first base data clash, so at most one pair is reported and
                // later name repeats in the same view are not seen.
                break;
            }
        }
        if (!baseDataRepeatList.isEmpty()) {
            List<String> baseDataRepeatNameList = new ArrayList<>(10);
            for (ControlAp<?> controlAp : baseDataRepeatList) {
                baseDataRepeatNameList.add(controlAp.getName().getLocaleValue());
            }
            repeateMessages.add(String.format(
                    ResManager.loadKDString("%1$s的常用不支持放两个相同的基础资料：%2$s。", "BillListCDWDesignerPlugin_10",
                            BOS_DESIGNER_PLUGIN),
                    ap.getName(), String.join(",", baseDataRepeatNameList)));
        }
        if (!repeateList.isEmpty()) {
            repeateMessages.add(String.format(format, ap.getName(), String.join(",", repeateList)));
        }
    }

    private String checkRepeat(ControlAp<?>[] aps, EntityMetadata entityMetadata) {
        List<String> repeateMessages = new ArrayList<>();
        List<ControlAp<?>> items = null;
        String format = ResManager.loadKDString("%1$s的字段“%2$s”重复。", "BillListCDWDesignerPlugin_11",
                BOS_DESIGNER_PLUGIN);
        for (ControlAp<?> ap : aps) {
            items = null;
            if (ap instanceof FastSearchGridViewAp) {
                FastSearchGridViewAp sFilterViewAp = (FastSearchGridViewAp) ap;
                items = sFilterViewAp.getItems();
            } else if (ap instanceof SchemeFilterViewAp) {
                SchemeFilterViewAp sFilterViewAp = (SchemeFilterViewAp) ap;
                items = sFilterViewAp.getItems();
            } else if (ap instanceof FilterGridViewAp) {
                FilterGridViewAp sFilterViewAp = (FilterGridViewAp) ap;
                items = sFilterViewAp.getItems();
            }
            if (items == null || items.isEmpty()) {
                continue;
            }
            checkFilterViewAp(ap, items, format, repeateMessages, entityMetadata);
        }
        // Messages from all views are joined with CRLF; an empty result means no repeats.
        return String.join("\r\n", repeateMessages);
    }


    private static final String MOB_LIST_FORM_AP = "MobileListFormAp";

    /**
     * 校验移动过滤排序字段，不能重复
     */
    private String checkMobFilterSortPanel(List<ControlAp<?>> items, EntityMetadata entityMetadata) {
        List<ControlAp<?>> mobAdvFilterPanelItems = new ArrayList<>(10);
        List<ControlAp<?>> mobFilterPanelApItems = new ArrayList<>(10);
        List<ControlAp<?>> mobSortPanelApItems = new ArrayList<>(10);
        MobAdvFilterPanelAp mobAdvFilterPanelAp = null;
        // count tracks how many advanced filter panels exist. Items from every panel of each kind
        // are merged, while only the last advanced panel is kept for naming messages.
        int count = 0;
        for (ControlAp<?> ap : items) {
            if (ap instanceof MobAdvFilterPanelAp) {
                mobAdvFilterPanelAp = (MobAdvFilterPanelAp) ap;
                mobAdvFilterPanelItems.addAll(mobAdvFilterPanelAp.getItems());
                ++count;
            }
            if (ap instanceof MobFilterPanelAp) {
                MobFilterPanelAp mobFilterPanelAp = (MobFilterPanelAp) ap;
                mobFilterPanelApItems.addAll(mobFilterPanelAp.getItems());
            }
            if (ap instanceof MobSortPanelAp) {
                MobSortPanelAp mobSortPanelAp = (MobSortPanelAp) ap;
                mobSortPanelApItems.addAll(mobSortPanelAp.getItems());
            }
        }
        List<String> repeatMessages = new ArrayList<>();
        // Filter and sort panels are checked separately, so one field may appear once in each.
        checkMobRepeatField(mobFilterPanelApItems, repeatMessages, ResManager
                .loadKDString("过滤字段“%s”重复，请移除重复过滤字段。", "BillListCDWDesignerPlugin_15", BOS_DESIGNER_PLUGIN));
        checkMobRepeatField(mobSortPanelApItems, repeatMessages, ResManager
                .loadKDString("排序字段“%s”重复，请移除重复排序字段。", "BillListCDWDesignerPlugin_16", BOS_DESIGNER_PLUGIN));
        checkMobAdvFilterPanel(count, mobAdvFilterPanelAp, mobAdvFilterPanelItems, mobFilterPanelApItems, repeatMessages, entityMetadata);

        return String.join("\r\n", repeatMessages);
    }

    /**
     * 校验移动排序和过滤字段不能重复
     */
    private void checkMobRepeatField(List<ControlAp<?>> filterSortItems, List<String> repeatMessages, String message) {
        StringBuilder filterSortMessage = new StringBuilder();
        Map<String, String> filterItemsName = new HashMap<>(16);
        for (ControlAp<?> ap : filterSortItems) {
            String fieldName;
            // Items that are neither filter nor sort columns are skipped.
            if (ap instanceof FilterColumnAp) {
                FilterColumnAp filterAp = (FilterColumnAp) ap;
                fieldName = filterAp.getFieldName();
            } else if (ap instanceof MobSortColumnAp) {
                MobSortColumnAp filterAp = (MobSortColumnAp) ap;
                fieldName = filterAp.getFieldName();
            } else {
                continue;
            }
            if (filterItemsName.containsKey(fieldName)) {
                // Each repeat adds the control name followed directly by the field name and a
                // space, and the whole string fills the single %s of the message.
                filterSortMessage.append(ap.getName().toString()).append(fieldName).append(' ');
            } else {
                filterItemsName.put(fieldName, ap.getName().toString());
            }
        }
        // 过滤字段或排序字段有重复，提示
        if (StringUtils.isNotBlank(filterSortMessage.toString())) {
            repeatMessages.add(String.format(message, filterSortMessage.toString()));
        }
    }

    /**
     * 校验移动端高级过滤面板
     */
    private void checkMobAdvFilterPanel(int count, MobAdvFilterPanelAp mobAdvFilterPanelAp, List<ControlAp<?>> mobAdvFilterPanelItems, List<ControlAp<?>> mobFilterPanelApItems,
                                        List<String> repeatMessages, EntityMetadata entityMetadata) {
        // If there is no advanced panel, or it has no items, there is nothing to check.
        if (mobAdvFilterPanelAp == null || CollectionUtils.isEmpty(mobAdvFilterPanelItems)) {
            return;
        }
        //只能添加一个高级筛选面板
        if (count > 1) {
            // With more than one advanced panel, only this message is added and the field checks
            // are skipped.
            repeatMessages.add(ResManager.loadKDString("只能添加一个高级筛选面板。", "BillListCDWDesignerPlugin_12", BOS_DESIGNER_PLUGIN));
            return;
        }
        String format = ResManager.loadKDString("%1$s的字段“%2$s”重复。", "BillListCDWDesignerPlugin_11", BOS_DESIGNER_PLUGIN);
        //校验高级筛选面板单个的不能重复
        checkFilterViewAp(mobAdvFilterPanelAp, mobAdvFilterPanelItems, format, repeatMessages, entityMetadata);
        //校验高级筛选面板和移动过滤项的不能重复
        Map<String, ControlAp<?>> filterItems = mobFilterPanelApItems.stream().collect(Collectors.toMap(item -> {
                    String fieldKey = ((FilterColumnAp) item).getFieldName();
                    if (item instanceof MobCommonBaseDataFilterColumnAp) {
                        if (isNotCombo(fieldKey, entityMetadata)) {
                            // 非下拉类的基础资料属性按基础资料字段比较
                            fieldKey = getParentKey(fieldKey);
                        }
                    }
                    return fieldKey;
                }
                , Function.identity(), (key1, key2) -> key2));
        Set<String> repeatList = new HashSet<>();
        for (ControlAp<?> mobAdvFilterPanelItem : mobAdvFilterPanelItems) {
            String fieldKey = ((FilterColumnAp) mobAdvFilterPanelItem).getFieldName();
            if (mobAdvFilterPanelItem instanceof MobCommonBaseDataFilterColumnAp) {
                if (isNotCombo(fieldKey, entityMetadata)) {
                    fieldKey = getParentKey(fieldKey);
                }
            }
            // Only the presence of the key matters; the mapped control is not used.
            if (filterItems.containsKey(fieldKey)) {
                repeatList.add(mobAdvFilterPanelItem.getName().toString());
            }
        }
        if (CollectionUtils.isNotEmpty(repeatList)) {
            format = ResManager.loadKDString("%1$s的字段%2$s与移动过滤项中的重复。", "BillListCDWDesignerPlugin_14", BOS_DESIGNER_PLUGIN);
            repeatMessages.add(String.format(format, mobAdvFilterPanelAp.getName(), String.join(",", repeatList)));
        }
    }
}
