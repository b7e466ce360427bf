/*
 * Runs a designer dialog where the user edits a filter condition for a property and sends it back
 * to the calling designer as a serialized map. All input comes from the show parameter's custom
 * params: "context" is a list of two lists, the first describing the entity being designed and the
 * second holding the serialized source control; "value" carries the existing condition; "itemId",
 * "metaType", "propertyName" and "modelType" are also read. beforeBindData loads the existing
 * condition and gives the FilterGrid its columns for the referenced entity. afterBindData pushes
 * the condition into the grid. setFilterGridLock stores the ids of rows to lock in the page cache,
 * and setFilterCondition reads them from there. The OK button rebuilds the condition from the
 * grid, serializes it, returns it to the parent and closes.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterBuilderParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.GetFilterColumnsParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AbstractBasedataField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.ParentBasedataField;
import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.filter.CommonBaseDataFilterColumnAp;
import kd.bos.metadata.filter.CustomBaseDataFilterColumnAp;
import kd.bos.metadata.filter.SchemeBaseDataFilterColumnAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

public class FiltersNewPlugin extends AbstractFormPlugin {

    private static final String CONTEXT = "context";

    /**
     * Key of the FilterGrid control; it is also sent as the "k" entry of the client action in
     * updateControlLock.
     */
    private static final String FILTER_GRIDAP = "filtergridap";
    private static final String FOR_LIST = "forlist";
    /**
     * Page cache key under which getBaseEntityType keeps the resolved entity id, so the context is
     * parsed and the source control deserialized only once per page.
     */
    private static final String ENTITY_ID = "entityId";
    /**
     * Condition deserialized from the "value" custom param by initFilterCondition; it stays null
     * when no map was passed, and beforeBindData and setFilterCondition then skip their work with
     * it.
     */
    FilterCondition filterCondition;

    @Override
    public void initialize() {
        // Toolbar clicks arrive in itemClick, which only reacts to the "createcondition" item.
        addItemClickListeners("advcontoolbarap");
        addClickListeners("btnok");
        addClickListeners("btncancel");
        super.initialize();
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        // Keys are lower-cased with Locale.ENGLISH so the match does not depend on the server's
        // default locale (for example the Turkish dotted I).
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "btnok":
                closeAndreturnData();
                break;
            case "btncancel":
                getView().close();
                break;
            default:
                break;
        }

    }

    /**
     * Builds the condition from the grid and rewrites its field-compare values. It then serializes
     * the condition and hands it, together with the identifying params it was opened with, to the
     * parent view before closing.
     */
    private void closeAndreturnData() {
        FilterCondition myFilterCondition = createCondition();
        List<Map<String, Object>> filterColumns = getFilterColumns();
        // 基础资料可能存在左侧配置为基础资料，右侧配置为属性的情况，若是，则需要在值上面输出Getvalue()函数：Getvalue(xxx)
        for (SimpleFilterRow simpleFilterRow : myFilterCondition.getFilterRow()) {
            for (Map<String, Object> map : filterColumns) {
                String fieldName = (String) map.get("fieldName");
                String compareType = simpleFilterRow.getCompareType();
                if (fieldName.equals(simpleFilterRow.getFieldName())) {
                    List<CompareTypeDto> compareTypeDtos = (List<CompareTypeDto>) map.get("compareTypes");
                    for (CompareTypeDto compareTypeDto : compareTypeDtos) {
                        if (compareType.equals(compareTypeDto.getId()) && compareTypeDto.isFieldCompare()) {
                            FilterValue filterValue = simpleFilterRow.getValue().get(0);
                            filterValue.setValue(String.format("GetValue(%s)", filterValue.getValue()));
                            break;
                        }

                    }
                    // Stops after the first matching column whether or not a field-compare type
                    // was found.
                    break;
                }
            }
        }

        String modelType = "DynamicFormModel";
        // 此处序列化值使用DynamicFormModel的序列器
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);

        Map<String, Object> serializedCondition = template.serializeToMap(myFilterCondition);
        Map<String, Object> returnParams = new HashMap<>();
        // itemId, metaType and propertyName are echoed back unchanged so the parent knows which
        // property receives the value; a missing param is returned as null.
        returnParams.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
        returnParams.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
        returnParams.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
        returnParams.put("value", serializedCondition);

        // Data is returned before close so the parent still receives it.
        getView().returnDataToParent(returnParams);
        getView().close();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * kd.bos.form.plugin.AbstractFormPlugin#itemClick(kd.bos.form.control.events.
     * ItemClickEvent)
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Rebuilds the condition only to refresh the grid state and the "fdescription" field; the
        // returned condition is discarded here.
        if ("createcondition".equals(evt.getItemKey())) {
            createCondition();
        }
        super.itemClick(evt);
    }

    /**
     * 获取实体对象
     *
     * @return EntityMetadata
     */
    private EntityMetadata getEntityMetadata() {
        // Only the first inner list of the context is used here; it describes the entity being
        // designed. The second list, describing the source control, is read by getBaseEntityType
        // and getSourceControl.
        List<List<Map<String, Object>>> formContext =
            (List<List<Map<String, Object>>>) getView().getFormShowParameter().getCustomParams().get(CONTEXT);
        List<Map<String, Object>> context = formContext.get(0);
        return EntityMetadataUtil.getEntityMetadata(context);
    }

    /**
     * 获取字段宽表列数据
     *
     * @return List<Map<String, Object>>
     */
    private List<Map<String, Object>> getFilterColumns() {
        new EntityTypeUtil();
        // With no base entity the column list is empty, so closeAndreturnData and
        // setFilterCondition match no column and leave every value untouched.
        MainEntityType entityType = getBaseEntityType();
        if (null == entityType) {
            return new ArrayList<>();
        }
        Object sourceControl = getSourceControl();
        // Field-compare and basedata compare types are offered only when the source is none of the
        // common or scheme base data filter columns or a bill list. A null source control also
        // counts as needing them.
        boolean isNeedCompareTypeField =
            !((sourceControl instanceof CommonBaseDataFilterColumnAp) || (sourceControl instanceof SchemeBaseDataFilterColumnAp)
                || (sourceControl instanceof BillListAp));

        GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
        getFilterFieldsParameter.setNeedMulBasedataField(true);
        getFilterFieldsParameter.setNeedFieldCompareType(isNeedCompareTypeField);
        getFilterFieldsParameter.setbCompatibleProductMode(false);
        getFilterFieldsParameter.setNeedBasedataIdField(true);
        getFilterFieldsParameter.setNeedBasedataCompareType(isNeedCompareTypeField);
        return EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
    }

    /**
     * 在绑定数据的时候初始化列表数据
     *
     * @param e 事件对象
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Runs first so that filterCondition is available for the "forlist" value set below.
        initFilterCondition();
        // 获取组件
        FilterGrid filterGrid = (FilterGrid) this.getControl(FILTER_GRIDAP);
        // 获取实体类型
        MainEntityType entityType = getBaseEntityType();
        // Unlike getFilterColumns, a missing base entity here aborts page initialization.
        if (entityType == null) {
            throw new KDException(BosErrorCode.metaNotFound, ResManager.loadKDString("实体对象为空，页面初始化失败。",
                "FiltersNewPlugin_0", "bos-designer-plugin", new Object[0]));
        }

        // 设置实体标识
        filterGrid.setEntityNumber(entityType.getName());
        // 设置字段列集合
        filterGrid.setFilterColumns(getFilterColumns());
        // Filter columns come from the referenced base entity, while the field columns below come
        // from the entity being designed (first context list).
        EntityMetadata entityMetadata = getEntityMetadata();

        EntityMetadataUtil entityMetadataUtil = new EntityMetadataUtil();
        GetFilterColumnsParameter getFilterColumnsParameter = new GetFilterColumnsParameter();
        List<Map<String, Object>> fieldColumns =
            entityMetadataUtil.getFilterColumns(entityMetadata, getFilterColumnsParameter);
        // 设置字段列集合
        filterGrid.setFieldColumns(fieldColumns);
        // 设置列表查询
        if (filterCondition != null) {
            // Restores the "forlist" checkbox from the loaded condition; with no condition the
            // model keeps its default.
            getModel().setValue(FOR_LIST, filterCondition.isForList());
        }

        super.beforeBindData(e);
    }

    /**
     * 初始化条件设置列表
     */
    private void initFilterCondition() {
        Object value = null;
        Object valJson = null;
        value = this.getView().getFormShowParameter().getCustomParams().get("value");
        // The value is used only when it is non-null, has a non-empty string form and is a Map; in
        // any other case filterCondition is left as it was.
        if (value != null && !StringUtils.isEmpty(value.toString())) {
            valJson = value;
        }
        if (valJson == null) {
            return;
        }
        if (!(value instanceof Map)) {
            return;
        }
        Map<String, Object> filterConditionMap = (Map<String, Object>) valJson;

        List<IDataEntityType> dataTypes = new ArrayList<>();
        // Both the condition type and the row type are registered so that the rows nested in the
        // map can be deserialized as SimpleFilterRow objects.
        dataTypes.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dataTypes.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dataTypes);

        filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
    }

    /**
     * 设置查询条件
     */
    private void setFilterCondition() {
        // Reverses the GetValue wrapping applied by closeAndreturnData, marks inherited rows as
        // locked and loads the result into the grid.
        if (filterCondition == null) {
            return;
        }

        FilterGrid filterGrid = (FilterGrid) this.getControl(FILTER_GRIDAP);

        List<Map<String, Object>> filterColumns = getFilterColumns();
        // 基础资料可能存在左侧配置为基础资料，右侧配置为属性的情况，若是，则需要在值上面去除Getvalue(xxx)外面的函数
        for (SimpleFilterRow simpleFilterRow : filterCondition.getFilterRow()) {
            for (Map<String, Object> map : filterColumns) {
                String fieldName = (String) map.get("fieldName");
                String compareType = simpleFilterRow.getCompareType();
                if (fieldName.equals(simpleFilterRow.getFieldName())) {
                    List<CompareTypeDto> compareTypeDtos = (List<CompareTypeDto>) map.get("compareTypes");
                    for (CompareTypeDto compareTypeDto : compareTypeDtos) {
                        if (compareType.equals(compareTypeDto.getId()) && compareTypeDto.isFieldCompare()) {
                            FilterValue filterValue = simpleFilterRow.getValue().get(0);
                            // Removes the "GetValue(" prefix and every ")" character, so
                            // "GetValue(name)" becomes "name" again.
                            filterValue.setValue(
                                filterValue.getValue().toString().replace("GetValue(", "").replace(")", ""));
                            break;
                        }

                    }
                    break;
                }
            }
        }

        Set<String> oriBaseDataFilterRowIds = new HashSet<>();

        // Row ids written by setFilterGridLock; when nothing has been cached yet the set stays
        // empty and no row is locked.
        String oriIdsJson = getPageCache().get("oriBaseDataFilterRowIds");
        if (StringUtils.isNotBlank(oriIdsJson)) {
            oriBaseDataFilterRowIds = SerializationUtils.fromJsonString(oriIdsJson, Set.class);
        }

        // Copied into a final local because the lambda below can only capture effectively final
        // variables.
        Set<String> finalOriBaseDataFilterRowIds = oriBaseDataFilterRowIds;
        filterCondition.getFilterRow().forEach(row -> {
            if (finalOriBaseDataFilterRowIds.contains(row.getId())) {
                row.setLock(true);
            }
        });

        filterGrid.SetValue(filterCondition);
    }

    /**
     * 在数据绑定后设置列表数据
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        // The condition is loaded into the grid before the grid's encoding is set.
        setFilterCondition();
        setEncoding();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Computes the lock state after new data is created.
        setFilterGridLock();
    }

    /**
     * 设置编码
     */
    private void setEncoding() {
        FilterGrid filterGrid = (FilterGrid) getView().getControl(FILTER_GRIDAP);
        filterGrid.setEncoding();
    }

    /**
     * 设置查询组件锁定状态
     */
    private void setFilterGridLock() {
        // The context is read again here. Its first element is itself a list, so the double cast
        // below takes the first map of that inner list and reads its "Id". An empty context
        // returns before anything is written to the page cache.
        String itemId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
        List<Map<String, Object>> context =
            (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        if (null == context || context.isEmpty()) {
            return;
        }
        // 获取实体标识
        String entityId = (String) ((Map<Object, Object>) ((List<Object>) (Object) context.get(0)).get(0)).get("Id");
        if (StringUtils.isBlank(entityId)) {
            return;
        }
        // 根据实体标识，去获取实体的元数据对象
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        // 获取扩展锁类型：元数据类型为Field，约束属性为Filter
        ExtLockTypeEnum opLockType = ExtensibleDao.getExtLockType(metadata, "Field", metadata.getModelType(),
            itemId, "Filter");
        // 更新锁定状态
        updateControlLock(ExtLockTypeEnum.speciallock == opLockType || ExtLockTypeEnum.lock == opLockType);

        Set<String> oriBaseDataFilterRowIds = new HashSet<>(16);

        // Only under a lock are rows collected. A row is collected when the item is a basedata
        // field with a filter and the row's isv is listed in DesignerUtils.ISV_LIST but differs
        // from the isv of the loaded metadata.
        if (ExtLockTypeEnum.speciallock.equals(opLockType) || ExtLockTypeEnum.lock.equals(opLockType)) {
            List<String> isvList = DesignerUtils.ISV_LIST;
            EntityItem<?> entityItem = metadata.getItemById(itemId);
            if (entityItem instanceof AbstractBasedataField) {
                FilterCondition filter = ((AbstractBasedataField<?>)entityItem).getFilter();

                if (filter != null) {
                    List<SimpleFilterRow> filterRows = filter.getFilterRow();

                    for (SimpleFilterRow filterRow : filterRows) {
                        if (isvList.contains(filterRow.getIsv()) && !StringUtils.equals(filterRow.getIsv(), metadata.getIsv())) {
                            oriBaseDataFilterRowIds.add(filterRow.getId());
                        }
                    }
                }
            }
        }

        // Always written once the early returns are passed, possibly as an empty set, and read
        // later by setFilterCondition.
        getPageCache().put("oriBaseDataFilterRowIds", SerializationUtils.toJsonString(oriBaseDataFilterRowIds));
    }

    /**
     * 更新界面锁定状态
     *
     * @param dragDisabled
     */
    private void updateControlLock(boolean dragDisabled) {
        // Builds a client action "u" that updates the control whose key is given in "k" with the
        // dragDisabled flag; the map is sized for its two entries.
        Map<String, Object> dataMap = new HashMap<>(2);
        dataMap.put("k", FILTER_GRIDAP);
        dataMap.put("dragDisabled", dragDisabled);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", dataMap);
    }

    /**
     * 生成条件
     */
    private FilterCondition createCondition() {
        MainEntityType dataType = getBaseEntityType();

        // 获取列表查询组件
        FilterGrid filterGrid = (FilterGrid) this.getControl(FILTER_GRIDAP);
        // 获取列表查询状态
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();

        // The builder checks input and parses base data ids for the condition currently held by
        // the grid state, resolved against the referenced base entity.
        FilterBuilder filterBuilder = new FilterBuilder(
            new FilterBuilderParameter(dataType, filterGridState.getFilterCondition()).setCheckInput(true).setNeedParseBaseDataIds(true));

        filterBuilder.setTimeService(this.getView().getService(ITimeService.class));
        filterBuilder.setUserService(this.getView().getService(IUserService.class));

        EntityMetadata entityMetadata = getEntityMetadata();
        EntityMetadataUtil entityMetadataUtil = new EntityMetadataUtil();
        // Fields of the entity being designed are added as compare fields, so conditions that
        // compare against them can be built.
        List<FilterField> compareFields = entityMetadataUtil.getFilterFields(entityMetadata);
        // 生成筛选信息，包括筛选描述和筛选条件
        filterBuilder.getFilterObject().addCompareFileds(compareFields);
        filterBuilder.buildFilter(false);
        // 设置筛选条件，可能为空，不能根据筛选条件是否为空来判断是否有筛选方案
        filterGridState.getFilterCondition().setFilter(filterBuilder.getFilterObject().getFilter());
        // 设置筛选描述
        getModel().setValue("fdescription", filterBuilder.getFilterObject().getFilterDesc());

        FilterCondition condition = filterGridState.getFilterCondition();
        // The "forlist" checkbox value is copied onto the condition that closeAndreturnData
        // serializes.
        condition.setForList((Boolean)getModel().getValue(FOR_LIST));
        // 返回
        return condition;
    }

    /**
     * 获取基础实体类型
     *
     * @return EntityType
     */
    private MainEntityType getBaseEntityType() {
        String entityId = "";
        // The context is resolved only on the first call; later calls read the cached id. A null
        // return (empty second context list) is not cached, so later calls parse the context
        // again.
        if (getPageCache().get(ENTITY_ID) == null) {
            List<List<Map<String, Object>>> contextList =
                (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
            List<Map<String, Object>> item = contextList.get(1);
            if (item == null || item.isEmpty()) {
                return null;
            }
            entityId = getEntityId(contextList, item);
            // A blank id, for example from a source control of no handled type, fails with the
            // "Name" of the first source item in the message.
            if (StringUtils.isBlank(entityId)) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%s”未设置基础资料类型。",
                    "FiltersNewPlugin_1", "bos-designer-plugin", new Object[0]), item.get(0).get("Name")));
            }
            getPageCache().put(ENTITY_ID, entityId);
        } else {
            entityId = getPageCache().get(ENTITY_ID);
        }

        try {
            return EntityMetadataCache.getDataEntityTypeById(entityId);
        } catch (Exception ex) {
            throw new KDException(BosErrorCode.metaNotFound, String.format(
                ResManager.loadKDString("entityId为%1$s的实体元数据不存在。", "EntityMetadataCache_0", "bos-entity-metadata", new Object[0]),
                entityId));
        }
    }

    /**
     * @return String
     */
    private String getEntityId(List<List<Map<String, Object>>> contextList, List<Map<String, Object>> item) {
        // Picks the referenced entity id according to the runtime type of the deserialized source
        // control; the first matching branch wins. ParentBasedataField is tested before
        // BasedataField, so a control matching both takes the parent branch.
        String modelType = (String)this.getView().getFormShowParameter().getCustomParams().get("modelType");
        // 初始化实体对象
        String entityId = "";
        Object ctrl = getSourceControl(item);
        // 多选基础资料比较特别
        if (ctrl instanceof MulBasedataField) {
            MulBasedataField fld = (MulBasedataField)ctrl;
            entityId = fld.getBaseEntityId();
        } else if (ctrl instanceof CustomBaseDataFilterColumnAp) {
            entityId = ((CustomBaseDataFilterColumnAp)ctrl).getBaseEntityId();
        } else if (ctrl instanceof CommonBaseDataFilterColumnAp) {
            entityId = ((CommonBaseDataFilterColumnAp)ctrl).getBaseEntityId();
        } else if (ctrl instanceof SchemeBaseDataFilterColumnAp) {
            entityId = ((SchemeBaseDataFilterColumnAp)ctrl).getBaseEntityId();
            // 由于基础资料过来参数为基础资料的number，所以需要转换成基础id
            String id = (String)MetadataDao.getIdByNumber(entityId, MetaCategory.Entity);
            if (StringUtils.isNotBlank(id)) {
                entityId = id;
            }
        } else if (ctrl instanceof BillListAp) {
            entityId = ((BillListAp)ctrl).getEntityId();
        } else if (ctrl instanceof ParentBasedataField) {
            // 获取实体的元数据对象
            List<Map<String, Object>> listCustData = contextList.get(0);
            // For a parent basedata field the entity comes from the first map in the first context
            // list whose "_Type_" is BaseEntity or WideTableBaseEntity. If there is none the id
            // stays empty.
            for(Map<String, Object> map : listCustData) {
                String type = (String)map.get("_Type_");
                if (!"BaseEntity".equals(type) && !"WideTableBaseEntity".equals(type)) {
                    continue;
                }
                entityId = (String)map.get("Id");
                break;
            }
        } else if (ctrl instanceof BasedataField) {
            // 资料
            BasedataField fld = (BasedataField)ctrl;
            entityId = fld.getBaseEntityId();
        } else if (ctrl instanceof RefBillField) {
            // 引用单据
            RefBillField fld = (RefBillField)ctrl;
            entityId = fld.getBillEntityId();
        }
        // 基础界面和单据界面下，属性为基础资料时，实体不隐藏查询字段
        if (("BaseFormModel".equals(modelType) || "BillFormModel".equals(modelType))
            && (ctrl instanceof BasedataField || ctrl instanceof MulBasedataField || ctrl instanceof RefBillField)) {

        } else {
            this.getView().setVisible(false, FOR_LIST);
        }

        // 获取实体标识
        return MetadataDao.getMasterId(entityId);
    }

    /**
     * 获取源头控件
     */
    private Object getSourceControl() {
        List<List<Map<String, Object>>> contextList =
            (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
        List<Map<String, Object>> item = contextList.get(1);
        // Returns null when the second context list is null or empty, which getFilterColumns
        // treats as a source that needs compare types.
        if (item == null || item.isEmpty()) {
            return null;
        }
        return getSourceControl(item);
    }

    /**
     * 获取源控件
     */
    private Object getSourceControl(List<Map<String, Object>> item) {
        // The first map of the source item is deserialized with the template of the form's
        // "modelType" param; the runtime type of the resulting object drives the instanceof
        // branches in the callers.
        String modelType = (String)this.getView().getFormShowParameter().getCustomParams().get("modelType");
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        return template.deserializeFromMap(item.get(0), null);
    }
}
