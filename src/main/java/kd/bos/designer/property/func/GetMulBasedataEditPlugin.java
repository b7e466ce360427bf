/*
 * Edits the default value of a multi-select base-data field. defaultvalue holds a comma-joined
 * list of primary keys, and name and number hold comma-joined display texts for them.
 * afterCreateNewData restores the id list only when FuncType is getMulBasedata, then looks up
 * numbers and names. Clicking name opens a multi-select list with the current ids preselected, and
 * closedCallBack rebuilds all three fields from the rows returned. returnParameter saves only the
 * id list, so name and number are re-derived each time the form opens. Because ids travel as
 * strings, convertIds turns them into the key's db type before they are queried or preselected.
 */
package kd.bos.designer.property.func;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.fielddefvalue.AbstractDefValueParamPlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.utils.DbTypeConverter;

/**
 * 获取多基础控件编辑插件
 */
public class GetMulBasedataEditPlugin extends AbstractDefValueParamPlugIn {

    /**
     * Used only by setNumberAndName to log lookup failures instead of throwing them to the form.
     */
    private static final Log log = LogFactory.getLog(GetMulBasedataEditPlugin.class);
    private static final String ENABLE = "enable";
    private static final String DEFAULT_VALUE = "defaultvalue";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String CONTEXT = "Context";
    /**
     * Key of the stored function type, checked before FuncParameter is parsed.
     */
    private static final String FUNC_TYPE = "FuncType";
    private static final String BASE_ENTITY_ID = "BaseEntityId";


    @Override
    public void initialize() {
        this.addClickListeners(NAME);

    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        List<Map<String, Object>> context = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam(CONTEXT);
        if (context == null || context.isEmpty()) {
            return;
        }

        Object valueObject = context.get(0).get("DefValueDesign");
        Map<String, Object> defValue;
        if (valueObject instanceof Map) {
            defValue = (Map<String, Object>) valueObject;
            Object funcType=defValue.get(FUNC_TYPE);
            // A value saved by any other default-value function is ignored, so the form starts
            // empty.
            if(funcType==null||!funcType.toString().equals("getMulBasedata")){
                return;
            }
            Object valueJson = defValue.get("FuncParameter");
            if (valueJson instanceof String && StringUtils.isNotBlank((String) valueJson)) {
                defValue = (Map<String, Object>) SerializationUtils.fromJsonString((String) valueJson, Map.class);
                Object idValue = defValue.get(ID);
                // The stored id list goes straight into defaultvalue; name and number are filled
                // only if the lookup below finds records.
                getModel().setValue(DEFAULT_VALUE, idValue);
                if (idValue != null && StringUtils.isNotBlank(idValue.toString())) {
                    // For example, "11,12" splits into ["11","12"] as strings, which
                    // setNumberAndName converts before querying.
                    List<Object> ids = Arrays.asList(idValue.toString().split(","));
                    setNumberAndName(ids, getBaseEntityId(context.get(0)));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void click(EventObject evt) {
        if (!NAME.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        List<Map<String, Object>> context = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam(CONTEXT);
        // Without a context there is no entity to list, so nothing opens.
        if (CollectionUtils.isEmpty(context)) {
            return;
        }
        String baseEntityId = (String) context.get(0).get(BASE_ENTITY_ID);
        String fieldType = (String) context.get(0).get("_Type_");
        if (StringUtils.isBlank(baseEntityId)) {
            MulBasedataField fld = (MulBasedataField) EntityMetadataUtil.getEntityItem(context.get(0));
            baseEntityId = fld.getBaseEntityId();
        }
        if (StringUtils.isNotBlank(baseEntityId)) {
            String entityNumber = MetadataDao.getEntityNumberById(baseEntityId);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            List<QFilter> qFilters = new ArrayList<>();
            IDataEntityProperty enableProp = mainEntityType.findProperty(ENABLE);
            if (enableProp != null) {
                qFilters.add(new QFilter(ENABLE, "=", "1"));
            }
            Object flt = context.get(0).get("Filter");
            if (flt instanceof Map) {
                List<IDataEntityType> dts = new ArrayList<>();
                dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
                FilterCondition condition = (FilterCondition) new DcJsonSerializer(new ListDcxmlBinder(false, dts)).deserializeFromMap((Map) flt, null);
                // This builder also receives this form's model, and the QFilters it builds are
                // added to the list filter.
                FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, condition, this.getModel());
                filterBuilder.buildFilter();
                qFilters.addAll(filterBuilder.getQFilters());
            }
            ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters, null);
            ListShowParameter para = (ListShowParameter) ShowFormHelper.createShowListForm(entityNumber, false);
            para.setListFilterParameter(listFilterParameter);

            //设置已选择的数据
            Object idValue = getModel().getValue(DEFAULT_VALUE);
            // The current ids are preselected after conversion to the key type so that they match
            // the list's row keys; a blank value preselects nothing.
            if (idValue != null && StringUtils.isNotBlank(idValue.toString())) {
                List<Object> ids = Arrays.asList(idValue.toString().split(","));
                Object[] newIds = convertIds(mainEntityType, ids);
                if (newIds != null) {
                    para.setSelectedRows(newIds);
                }

            }

            // 回调参数赋值
            CloseCallBack eventCallBack = new CloseCallBack(this, "GetBaseData");
            para.setCloseCallBack(eventCallBack);
            // Multi-select mode lets the list return several rows, all of which closedCallBack
            // handles.
            para.setMultiSelect(true);
            getView().showForm(para);

        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (!"GetBaseData".equals(evt.getActionId())) {
            return;
        }
        ListSelectedRowCollection selRow = (ListSelectedRowCollection) evt.getReturnData();
        if (selRow == null || selRow.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>(selRow.size());
        List<String> numbers = new ArrayList<>(selRow.size());
        List<String> names = new ArrayList<>(selRow.size());
        //依次从结果表中获取主键
        StringBuilder idBuilder = new StringBuilder();
        // Rows without a primary key are skipped. Number and name are added only when non-null, so
        // the three lists can differ in length.
        for (ListSelectedRow row : selRow) {
            if (row.getPrimaryKeyValue() == null) {
                continue;
            }
            ids.add(row.getPrimaryKeyValue());
            idBuilder.append(row.getPrimaryKeyValue()).append(",");
            if (row.getNumber() != null) {
                numbers.add(row.getNumber());
            }
            if (row.getName() != null) {
                names.add(row.getName());
            }
        }
        //设置默认值字段
        if (idBuilder.length() > 1) {
            // The trailing comma is removed; for example, keys 11 and 12 build "11,12," and store
            // "11,12".
            getModel().setValue(DEFAULT_VALUE, idBuilder.substring(0, idBuilder.length() - 1));
        }
        //如果name为空，则根据id查询，否则直接设置
        if (CollectionUtils.isEmpty(names)) {
            // When no returned row carries a name, number and name are fetched by id; otherwise
            // the row values are joined directly.
            List<Map<String, Object>> context = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam(CONTEXT);
            if (CollectionUtils.isEmpty(context)) {
                return;
            }
            setNumberAndName(ids, getBaseEntityId(context.get(0)));
        } else {
            //设置多基础的名称和编码
            this.getModel().setValue(NAME, String.join(",", names));
            // Number and name are joined in row order, which the id list follows as well.
            this.getModel().setValue(NUMBER, String.join(",", numbers));
        }
    }


    @Override
    public String returnParameter() {
        Map<String, Object> param = new HashMap<>(5);
        // Only the id list is saved, under the key id that afterCreateNewData reads back.
        param.put(ID, getModel().getValue(DEFAULT_VALUE));
        return SerializationUtils.toJsonString(param);
    }

    @Override
    protected void showParameter(String funcParameter) {

    }

    /**
     * 获取基础资料的名称和编号
     */
    private void setNumberAndName(List<Object> ids, Object baseEntityId) {
        // Fills number and name for the given ids, joined by commas in the order of the ids. Empty
        // ids, a non-string or blank entity id, an unknown or non-base-data entity, no selectable
        // field, or no data all return without changes. Exceptions are only logged.
        try {
            if (CollectionUtils.isEmpty(ids) || !(baseEntityId instanceof String) || StringUtils.isEmpty((String) baseEntityId)) {
                return;
            }
            String entityNumber = MetadataDao.getEntityNumberById((String) baseEntityId);
            if (StringUtils.isBlank(entityNumber)) {
                return;
            }
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (!(mainEntityType instanceof BasedataEntityType)) {
                return;
            }
            BasedataEntityType entityType = (BasedataEntityType) mainEntityType;
            //只查询编码和名称,减少性能损耗
            List<String> selectFields = new ArrayList<>(3);
            String numberProperty = entityType.getNumberProperty();
            if (StringUtils.isNotEmpty(numberProperty) && entityType.getProperty(numberProperty) != null) {
                selectFields.add(numberProperty);
            }
            String nameProperty = entityType.getNameProperty();
            if (StringUtils.isNotEmpty(nameProperty) && entityType.getProperty(nameProperty) != null) {
                selectFields.add(nameProperty);
            }
            if (CollectionUtils.isEmpty(selectFields)) {
                return;
            }

            Object[] newIds = convertIds(entityType, ids);
            if (newIds == null) {
                return;
            }
            QFilter idFilter = new QFilter(entityType.getPrimaryKey().getName(), "in", newIds);
            // The selected fields are joined by commas, such as "number,name", so that only those
            // columns are loaded.
            Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache(entityNumber, String.join(",", selectFields), new QFilter[]{idFilter});
            if (data == null || data.isEmpty()) {
                return;
            }
            //按照ids的顺序依次添加
            StringBuilder numberBuilder = new StringBuilder();
            StringBuilder nameBuilder = new StringBuilder();
            // Walking newIds instead of the result map keeps the input order. The lookup relies on
            // map keys having the converted key type, and ids with no record are skipped.
            for (Object newId : newIds) {
                DynamicObject dynamicObject = data.get(newId);
                if (dynamicObject == null) {
                    continue;
                }
                if (selectFields.contains(numberProperty)) {
                    numberBuilder.append(dynamicObject.getString(numberProperty)).append(",");
                }
                if (selectFields.contains(nameProperty)) {
                    nameBuilder.append(dynamicObject.getString(nameProperty)).append(",");
                }
            }
            // Each text is written only if something was appended, with its trailing comma
            // trimmed, just as closedCallBack does for ids.
            if (numberBuilder.length() > 1) {
                this.getModel().setValue(NUMBER, numberBuilder.substring(0, numberBuilder.length() - 1));
            }
            if (nameBuilder.length() > 1) {
                this.getModel().setValue(NAME, nameBuilder.substring(0, nameBuilder.length() - 1));
            }
        } catch (Exception e) {
            log.info("获取名称多语言异常", e);
        }

    }

    private Object getBaseEntityId(Map<String, Object> ctx) {
        Object baseEntityId = ctx.get(BASE_ENTITY_ID);
        if (baseEntityId instanceof String && StringUtils.isNotBlank((String) baseEntityId)) {
            return baseEntityId;
        }
        Object fld = EntityMetadataUtil.getEntityItem(ctx);
        return fld instanceof MulBasedataField ? ((MulBasedataField) fld).getBaseEntityId() : null;
    }

    /**
     * 转换类型
     */
    private Object[] convertIds(MainEntityType mainEntityType, List<Object> ids) {
        // Returns null for a null or empty list, and every caller treats null as nothing to query
        // or preselect.
        if (CollectionUtils.isEmpty(ids)) {
            return null;
        }
        //传入的id是字符串，查询前需根据主键的类型转换
        int dbType = mainEntityType.getPrimaryKey().getDbType();
        // One converted element is made per input, in the same order, using the primary key's
        // dbType.
        Object[] newIds = new Object[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            newIds[i] = DbTypeConverter.safeConvert(dbType, ids.get(i));
        }
        return newIds;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Blanking name clears both the saved id list and number, so clearing the display text
        // empties the default value; only the first change is checked.
        if ("name".equals(e.getProperty().getName())
                && StringUtils.isBlank(e.getChangeSet()[0].getNewValue())) {
            getModel().setValue(DEFAULT_VALUE, null);
            getModel().setValue(NUMBER, null);
        }
    }


}
