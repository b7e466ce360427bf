/*
 * Turns a field's stored default-value setting into a readable label for the designer. The
 * inherited context describes the field. It may be one list of maps, or such a list nested once
 * inside an outer list. Its first map gives the field type. Base data types use DefValueDesign's
 * FuncParameter: a known placeholder maps to a localized label, and anything else is read as JSON
 * whose name may be replaced by names loaded from the entity cache. Date and date-time types map
 * DefValueDesign's FuncType through dateAlias.
 */
package kd.bos.designer.property.alias;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.DbTypeConverter;

/**
 * 字段默认值转换器
 */
public class DefValueConverter extends AbstractPropertyConverter {
    private static final Log log = LogFactory.getLog(DefValueConverter.class);

    private static final String DEF_VALUE_DESIGN = "DefValueDesign";

    @Override
    public Object convert(Object value) {
        if (StringUtils.isNotBlank(value)) {
            String queryName = queryName(value);
            if (StringUtils.isNotBlank(queryName)) {
                return queryName;
            }
        }
        return null;
    }

    /**
     * The result starts as "" and each early exit returns it unchanged. Any non-blank value set
     * below becomes the alias.
     */
    private String queryName(Object value) {
        String name = "";
        if (context instanceof List) {
            List<Map<String, Object>> ctx = (List<Map<String, Object>>)context;
            if (ctx.isEmpty()) {
                return name;
            }
            // Unwraps one level of nesting only, so the field description is always read from the
            // first map of the inner list.
            if (ctx.get(0) instanceof  List){
               ctx = (List<Map<String, Object>>) ctx.get(0);
                if (ctx.isEmpty()) {
                    return name;
                }
            }
            String type = (String) ctx.get(0).get("_Type_");
            if (isBaseDataType(type)) {
                Map<String, Object> defValueDesign = (Map<String, Object>) ctx.get(0).get(DEF_VALUE_DESIGN);
                if (defValueDesign == null) {
                    return name;
                }
                String param = (String) defValueDesign.get("FuncParameter");
                if (param == null) {
                    return name;
                }
                // Placeholders are checked before any JSON parsing. For example, "#CurrentUser#"
                // yields the localized current-user label and never reaches the database.
                if (functionTypes.containsKey(param)) {
                    name = functionTypes.get(param);
                } else {
                    //该参数值对应为：{"id":c9878d0c00006a19, "number":"admin", "name":"管理员"}
                    try {
                        Map<String, Object> defValueItem = (Map<String, Object>) SerializationUtils.fromJsonString(param,
                                Map.class);
                        Object nameObject = defValueItem.get("name");
                        // A map-valued name is a multilingual text and is used as shown, with no
                        // database lookup. A plain string name is only a fallback that a cached
                        // name can overwrite.
                        if (nameObject instanceof Map) {
                            ILocaleString localName = LocaleString.fromMap((Map<String, String>) nameObject);
                            name = localName.getLocaleValue();
                        } else {
                            name = (String) defValueItem.get("name");
                            String baseEntityId = (String) ctx.get(0).get("BaseEntityId");
                            Object id = defValueItem.get("id");
                            // Gets null when the id or BaseEntityId is blank or nothing is found,
                            // and in that case the name from the JSON is kept.
                            String nameFormDB = loadName(type, baseEntityId, id, defValueDesign.get("FuncType"));
                            if (nameFormDB != null) {
                                name = nameFormDB;
                            }
                        }
                    } catch (KDException e) {
                        log.info(e.getMessage());
                    }
                }
            } else if (type.equals("DateField") || type.equals("DateTimeField")) {
                if (ctx.get(0).get(DEF_VALUE_DESIGN) instanceof Map) {
                    Map<String, Object> defValueDesign = (Map<String, Object>) ctx.get(0).get(DEF_VALUE_DESIGN);
                    // Example: DateField with FuncType "getToday" gives the user-timezone date
                    // label. A FuncType absent from the inner map gives null from get, so the
                    // result becomes "".
                    name = StringUtils.isNotBlank(dateAlias.get(type).get(defValueDesign.get("FuncType"))) ? dateAlias.get(
                            type).get(defValueDesign.get("FuncType")) : "";
                }
            }
        }
        return name;
    }

    /**
     * Keyed first by field type ("DateField" or "DateTimeField") and then by FuncType, giving the
     * localized label shown for that date function.
     */
    static Map<String, Map<String, String>> dateAlias = new HashMap<>();

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    static {
        Map<String, String> dateFieldAlias = new HashMap<>();
        dateFieldAlias.put("getToday",
                ResManager.loadKDString("获取当前日期-用户时区", "DefValueConverter_0", BOS_DESIGNER_PLUGIN, new Object[0]));
        dateFieldAlias.put("toDate",
                ResManager.loadKDString("获取当前日期-指定时区", "DefValueConverter_1", BOS_DESIGNER_PLUGIN, new Object[0]));
        dateFieldAlias.put("getTodaySysTZ",
                ResManager.loadKDString("获取当前日期-服务器时区", "DefValueConverter_7", BOS_DESIGNER_PLUGIN, new Object[0]));
        dateFieldAlias.put("getTodayOrgTZ",
                ResManager.loadKDString("获取当前日期-组织时区", "DefValueConverter_8", BOS_DESIGNER_PLUGIN, new Object[0]));

        Map<String, String> dateTimeAlias = new HashMap<>();
        dateTimeAlias.put("toDate", ResManager.loadKDString("获取当前指定日期", "DefaultValueEditPlugin_3", BOS_DESIGNER_PLUGIN, new Object[0]));
        dateTimeAlias.put("getNow",
                ResManager.loadKDString("获取当前日期时间", "DefValueConverter_2", BOS_DESIGNER_PLUGIN, new Object[0]));
        dateTimeAlias.put("getNow",
                ResManager.loadKDString("获取当前日期和时间", "DefValueConverter_3", BOS_DESIGNER_PLUGIN, new Object[0]));
        dateTimeAlias.put("getNowUserTZ",
                ResManager.loadKDString("获取当前日期时间-用户时区", "DefValueConverter_9", BOS_DESIGNER_PLUGIN, new Object[0]));
        dateTimeAlias.put("getNowOrgTZ",
                ResManager.loadKDString("获取当前日期时间-组织时区", "DefValueConverter_10", BOS_DESIGNER_PLUGIN, new Object[0]));

        dateAlias.put("DateField", dateFieldAlias);
        dateAlias.put("DateTimeField", dateTimeAlias);
    }

    /**
     * Field types whose default value is a base data reference and is resolved through
     * FuncParameter, not through dateAlias.
     */
    final static Set<String> baseDataTypes = new HashSet<String>() {
        {
            add("BasedataField");
            add("MaterielField");
            add("CurrencyField");
            add("CityField");
            add("GroupField");
            add("UnitField");
            add("OrgField");
            add("UserField");
            add("AssistantField");
            add("MulBasedataField");
        }
    };

    private boolean isBaseDataType(String type) {
        return baseDataTypes.contains(type);
    }

    /**
     * Default-value placeholders that need no lookup, each mapped straight to a localized label.
     */
    final static Map<String, String> functionTypes = new HashMap<String, String>() {
        {
            put("#CurrentOrg#",
                    ResManager.loadKDString("当前组织", "DefValueConverter_4", BOS_DESIGNER_PLUGIN, new Object[0]));
            put("#CurrentCity#",
                    ResManager.loadKDString("当前城市", "DefValueConverter_5", BOS_DESIGNER_PLUGIN, new Object[0]));
            put("#CurrentUser#",
                    ResManager.loadKDString("当前用户", "DefValueConverter_6", BOS_DESIGNER_PLUGIN, new Object[0]));
        }
    };

    /**
     * Splits the id on commas only when funcType is "getMulBasedata", so "a,b" becomes two ids.
     * Any other funcType keeps the id as a single element. Each non-null id is converted to the
     * primary key's database type, so that the query filter and the map lookup in loadName use the
     * same key type. Null entries stay null in the array.
     */
    private Object[] convertIds(Object id, BasedataEntityType entityType, Object funcType) {
        List<Object> ids;
        if (funcType != null && StringUtils.equals(funcType.toString(), "getMulBasedata")) {
            ids = Arrays.<Object>asList(id.toString().split(","));
        } else {
            ids = new ArrayList<>(2);
            ids.add(id);
        }
        Object[] newIds = new Object[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            Object rowId = ids.get(i);
            if (rowId != null) {
                newIds[i] = DbTypeConverter.safeConvert(entityType.getPrimaryKey().getDbType(), rowId);
            }
        }
        return newIds;
    }

    /**
     * Resolves the entity from BaseEntityId and reads the name field of every referenced row from
     * the business data cache. It returns null unless the entity is a base data type with a usable
     * name field and the cache returns rows.
     */
    private String loadName(String type, String baseEntityId, Object id, Object funcType) {
        if (id == null || StringUtils.isBlank(id.toString()) || StringUtils.isBlank(baseEntityId)) {
            return null;
        }

        //加载主数据元数据而不是动态字段元数据
        String entityNumber = MetadataDao.getEntityNumberById(baseEntityId);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (mainEntityType instanceof BasedataEntityType) {
            BasedataEntityType entityType = (BasedataEntityType) mainEntityType;
            String nameProperty = getNameField(type, baseEntityId, entityType);
            if (StringUtils.isNotEmpty(nameProperty)) {
                // The converted ids serve both as the "in" filter values and as the lookup keys
                // below, so both must be in the primary key's type.
                Object[] ids = convertIds(id, entityType, funcType);
                QFilter idFilter = new QFilter(entityType.getPrimaryKey().getName(), "in", ids);
                Map<Object, DynamicObject> data =
                        BusinessDataReader.loadFromCache(entityNumber, nameProperty, new QFilter[] { idFilter });

                if (data != null && !data.isEmpty()) {
                    StringBuilder nameBuilder = new StringBuilder();
                    // Walks the ids in their original order, so the names follow the order of the
                    // stored ids. Ids with no loaded row are skipped.
                    for (Object currentId : ids) {
                        DynamicObject dynamicObject = data.get(currentId);
                        if (dynamicObject != null) {
                            nameBuilder.append(dynamicObject.getString(nameProperty)).append(",");
                        }
                    }
                    // Removes the comma added after the last name. For example, names "A" and "B"
                    // give "A,B".
                    return nameBuilder.substring(0, nameBuilder.length() - 1);
                }
            }
        }

        return null;
    }

    /**
     * Returns the property path whose value serves as the display name, or null when the entity
     * declares no name property or that property does not exist on it.
     */
    private String getNameField(String type, String entityId, BasedataEntityType basedataEntityType) {
        String nameProperty = basedataEntityType.getNameProperty();
        if (StringUtils.isEmpty(nameProperty)) {
            return null;
        }
        if ((basedataEntityType.getProperty(nameProperty) == null)) {
            return null;
        }
        // Only MaterielField fields whose entity id differs from the one listed here are
        // redirected to the master entity's name.
        if (StringUtils.equals("MaterielField", type)) {
            if (!StringUtils.equals("5fa3b2b40000a2ac", entityId)) {
                //物料时，直接取主数据实体的masterid属性
                if (StringUtils.isNotBlank(basedataEntityType.getMasteridPropName())
                        && basedataEntityType.getMasteridType() == 2) {
                    IDataEntityProperty masteridProp = basedataEntityType.findProperty(basedataEntityType.getMasteridPropName());
                    if (masteridProp instanceof MasterBasedataProp) {
                        MasterBasedataProp basedataMasterid = (MasterBasedataProp) masteridProp;
                        RefEntityType refDBType2 = (RefEntityType) basedataMasterid.getComplexType();
                        if (StringUtils.isNotBlank(refDBType2.getNameProperty()) && refDBType2.getProperty(
                                refDBType2.getNameProperty()) != null) {
                            // Builds a dotted path through the master id reference, for example
                            // "<masteridProp>.<refNameProp>", which the cache load then reads as
                            // one field.
                            nameProperty = String.format("%s.%s", basedataEntityType.getMasteridPropName(), refDBType2.getNameProperty());
                        }
                    }
                }
            }
        }
        return nameProperty;
    }
}
