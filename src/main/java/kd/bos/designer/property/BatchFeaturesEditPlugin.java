/*
 * Lists every field of a form in a grid so that its Features flags (copyable, importable,
 * exportable and so on) can be edited for many fields at once. afterCreateNewData builds form
 * metadata, either from custom parameters or through PropertyEditHelper, and adds one row per
 * header field, entry field (including fields in nested groups) and card entry field. It then
 * caches extension lock rows for later use. When the grid binds, cells that do not apply to a
 * field's type are disabled, and each one is recorded in the page cache under "lockMap". That
 * record drives the column select-all checkboxes and the column-wide check. Edited rows collect in
 * the page cache under "changeRows", and the OK button returns one map per edited row to the
 * parent view and closes.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.designer.property.alias.FeaturesConverter;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.Features;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridColAllCheckedEvent;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryFieldAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * All state between events lives in the page cache, not in fields: "lockMap" (feature column to
 * locked row indexes), "changeRows" (edited row indexes) and the four extension lock keys that
 * putCacheLockInfo writes.
 */
public class BatchFeaturesEditPlugin extends AbstractFormPlugin implements EntryGridBindDataListener, EntryGridColAllCheckedListener {

    /**
     * Compared against the lower-cased button key in click; registerListener registers the same
     * literal "ok".
     */
    private static final String BTN_OK = "ok";
    private final static String ENTRY_ENTITY = "entryentity";
    private final static String ENTRY_FIELD_ID = "fieldid";
    private final static String ENTRY_FIELD_NAME = "fieldname";
    private final static String ENTRY_FIELD_KEY = "fieldkey";
    private final static String ENTRY_PARENT_FIELD_TYPE = "parentfieldtype";
    private final static String ENTRY_PARENT_FIELD_ID = "parentid";
    private final static String ENTRY_FIELD_TYPE = "fieldtype";
    /**
     * These ten feature column keys are also the keys of "lockMap" and the names of the boolean
     * columns whose header checkboxes markColumnSelectAllStatus maintains.
     */
    private final static String ENTRY_COPYABLE = "copyable";
    private final static String ENTRY_IMPORTABLE = "importable";
    private final static String ENTRY_EXPORTABLE = "exportable";
    private final static String ENTRY_BULKEDITABLE = "bulkeditable";
    private final static String ENTRY_MULTIFILLABLE = "multifillable";
    private final static String ENTRY_SERIESNEWTOTE = "seriesnewtote";
    private final static String ENTRY_CONVERTTOTE = "converttote";
    private final static String ENTRY_ALLOWVOUCHER = "allowvoucher";
    private final static String ENTRY_F7BATCHFILL = "f7batchfill";
    private final static String ENTRY_WORKFLOWMODIFIABLE="workflowmodifiable";
    private final static String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * Page cache key holding a JSON set of entry row indexes that the user changed; getReturnData
     * sends back only these rows.
     */
    private final static String CHANGE_ROWS = "changeRows";

    @Override
    public void initialize() {
        // The data bind listener makes entryGridBindData run on every grid binding, which is where
        // the per-cell locks are applied.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("ok");
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addColAllCheckedListener(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object designerBatchEdit = parameter.getCustomParam("designerBatchEdit");
        List<Map<String, Object>> formMeta;
        List<Map<String, Object>> entityMeta;
        String modelType = getModelType();
        // In designer batch mode the metadata arrives as maps whose "Items" lists hold the form
        // controls and the entity fields, and the panel "flexpanelap1" is hidden; otherwise the
        // helper reads both lists from the view.
        if (designerBatchEdit != null && designerBatchEdit.equals("true")) {
            Map<String, Object> formMetadata = (Map<String, Object>) parameter.getCustomParam("formmeta");
            Map<String, Object> entityMetadata = (Map<String, Object>) parameter.getCustomParam("entitymeta");
            formMeta = (List<Map<String, Object>>) formMetadata.get("Items");
            entityMeta = (List<Map<String, Object>>) entityMetadata.get("Items");
            this.getView().setVisible(false, "flexpanelap1");
        } else {
            PropertyEditHelper helper = new PropertyEditHelper();
            formMeta = helper.getFormMeta(this.getView());
            entityMeta = helper.getEntityMeta(this.getView());
        }
        FormMetadata formMetadata = new FormMetadata();

        // BalanceModel items are deserialized with a binder for that domain model, so the items
        // list is wrapped in a map typed "FormMetadata"; other model types use FormMetadataUtil.
        if ("BalanceModel".equals(modelType)) {
            DomainModelBinder binder = new DomainModelBinder(DomainModelTypeFactory.getDomainModelType("BalanceModel", true));
            DcJsonSerializer ser = new DcJsonSerializer(binder);
            Map<String, Object> form = new HashMap<>(2);
            form.put("Items", formMeta);
            form.put("_Type_", "FormMetadata");
            formMetadata = (FormMetadata) ser.deserializeFromMap(form, null);
        }else{
            formMetadata = FormMetadataUtil.getFormMetadata(formMeta);
        }
        formMetadata.createIndex();
        //头部
        for (ControlAp<?> control : formMetadata.getItems()) {
            // Header fields are plain FieldAp controls, so entry and card entry fields (which are
            // also FieldAp) are excluded. Their display name gets a localized header prefix joined
            // by "·".
            if (control instanceof FieldAp && !(control instanceof EntryFieldAp) && !(control instanceof CardEntryFieldAp)) {
                Features features = getFeatures(entityMeta, control.getId(), modelType);
                setFieldFeatures(control.getId(), String.format(ResManager.loadKDString("单据头·%s", "BatchFeaturesEditPlugin_0", BOS_DESIGNER_PLUGIN), control.getName().toString()), control.getKey(), features, entityMeta);
            }
        }
        //分录
        for (ControlAp<?> control : formMetadata.getItems()) {
            // Entry fields are listed under their entry's name, or under its key when the name is
            // blank, for example "Details·Qty". Field groups are walked recursively by
            // addEntryFieldGroup with the same entry name.
            if (control instanceof EntryAp) {
                for (ControlAp<?> controlAp : ((EntryAp) control).getItems()) {
                    if (controlAp instanceof EntryFieldAp) {
                        Features features = getFeatures(entityMeta, controlAp.getId(), modelType);
                        String s = control.getName().toString();
                        String name = StringUtils.isNotBlank(s) ? s : control.getKey();
                        setFieldFeatures(controlAp.getId(), name + "·" + controlAp.getName().toString(), controlAp.getKey(), features, entityMeta);
                    } else if (controlAp instanceof EntryFieldGroupAp) {
                        String s = control.getName().toString();
                        String name = StringUtils.isNotBlank(s) ? s : control.getKey();
                        addEntryFieldGroup(entityMeta, controlAp, modelType, name);
                    }
                }
            }
        }
        //卡片分录
        for (ControlAp<?> controlAp : formMetadata.getItems()) {
            // A card entry field's parent is found by scanning all items for a matching id. The
            // last match wins, and the prefix stays empty when no parent is found.
            if (controlAp instanceof CardEntryFieldAp) {
                Features features = getFeatures(entityMeta, controlAp.getId(), modelType);
                String name = "";
                for (ControlAp<?> item : formMetadata.getItems()) {
                    if (item.getId().equals(controlAp.getParentId())) {
                        name = StringUtils.isNotBlank(item.getName().toString()) ? item.getName().toString() : item.getKey();
                    }
                }
                setFieldFeatures(controlAp.getId(), name + "·" + controlAp.getName().toString(), controlAp.getKey(), features, entityMeta);
            }
        }
        // This runs after every row exists, because it records lock information by row index in
        // entry order.
        putCacheLockInfo();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Called with null so the header checkbox of every boolean column is recomputed once the
        // data is bound.
        markColumnSelectAllStatus(null);
    }

    /**
     * Recursion covers groups nested in groups. Every field found, however deep, is named with the
     * enclosing entry's name, never a group's name.
     */
    private void addEntryFieldGroup(List<Map<String, Object>> entityMeta, ControlAp<?> controlAp, String modelType, String name) {
        for (ControlAp<?> groupFieldAp : ((EntryFieldGroupAp) controlAp).getItems()) {
            if (groupFieldAp instanceof EntryFieldAp) {
                Features features = getFeatures(entityMeta, groupFieldAp.getId(), modelType);
                setFieldFeatures(groupFieldAp.getId(), name + "·" + groupFieldAp.getName().toString(), groupFieldAp.getKey(), features, entityMeta);
            } else if (groupFieldAp instanceof EntryFieldGroupAp) {
                addEntryFieldGroup(entityMeta, groupFieldAp, modelType, name);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Features getFeatures(List<Map<String, Object>> listValue, String id, String modelType) {
        Features features = new Features();
        Map<String, Object> feature = new HashMap<>(16);
        for (Map<String, Object> map : listValue) {
            Object vfeatures = map.get("Features");
            if (id.equals(map.get("Id")) && StringUtils.isNotBlank(vfeatures)) {
                feature = (vfeatures instanceof Map) ? (Map<String, Object>) vfeatures : (Map<String, Object>) SerializationUtils.fromJsonString((String) vfeatures, Map.class);
                features = (Features) new MetadataSerializer(modelType).deserializeFromMap(feature, null);
                break;
            }
        }
        return features;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setFieldFeatures(String id, String name, String key, Features features, List<Map<String, Object>> entityMeta) {
        String fieldType = "";
        String parentId = "";
        String parentFieldType = "";
        //匹配字段的类型等
        for (Map e : entityMeta) {
            if (id.equals(e.get("Id"))) {
                fieldType = (String) e.get("_Type_");
                parentId = (String) e.get("ParentId");
            }
        }
        //匹配父字段类型
        for (Map e : entityMeta) {
            if (e.get("Id").equals(parentId)) {
                parentFieldType = (String) e.get("_Type_");
            }
        }
        this.getModel().beginInit();
        // Rows are appended in call order, so a row index here is the same index that the lock
        // rules and the page cache keys use later.
        int rowIndex = this.getModel().createNewEntryRow("entryentity");
        this.getModel().setValue(ENTRY_FIELD_ID, id, rowIndex);
        this.getModel().setValue(ENTRY_PARENT_FIELD_TYPE, parentFieldType, rowIndex);
        this.getModel().setValue(ENTRY_PARENT_FIELD_ID, parentId, rowIndex);
        this.getModel().setValue(ENTRY_FIELD_NAME, name, rowIndex);
        this.getModel().setValue(ENTRY_FIELD_KEY, key, rowIndex);
        this.getModel().setValue(ENTRY_FIELD_TYPE, fieldType, rowIndex);
        this.getModel().setValue(ENTRY_COPYABLE, features.isCopyable(), rowIndex);
        this.getModel().setValue(ENTRY_MULTIFILLABLE, features.isMultiFillable(), rowIndex);
        this.getModel().setValue(ENTRY_F7BATCHFILL, features.isF7BatchFill(), rowIndex);
        this.getModel().setValue(ENTRY_IMPORTABLE, features.isImportable(), rowIndex);
        this.getModel().setValue(ENTRY_EXPORTABLE, features.isExportable(), rowIndex);
        this.getModel().setValue(ENTRY_SERIESNEWTOTE, features.isSeriesNewTote(), rowIndex);
        this.getModel().setValue(ENTRY_BULKEDITABLE, features.isBulkEditable(), rowIndex);
        this.getModel().setValue(ENTRY_CONVERTTOTE, features.isConvertTote(), rowIndex);
        this.getModel().setValue(ENTRY_ALLOWVOUCHER, features.isAllowvoucher(), rowIndex);
        this.getModel().setValue(ENTRY_WORKFLOWMODIFIABLE, features.isWorkflowModifiable(), rowIndex);
        this.getModel().endInit();
    }



    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Extension locks are applied first. After that, each row gets the field-type rules, with
        // the row counter kept in step with the entry order.
        lockNotEditableFeatures();
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        if (dynamicObjects == null) {
            return;
        }
        int row = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            String fieldType = dynamicObject.getString(ENTRY_FIELD_TYPE);
            String parentFieldType = dynamicObject.getString(ENTRY_PARENT_FIELD_TYPE);
            String parentId = dynamicObject.getString(ENTRY_PARENT_FIELD_ID);
            String fieldId = dynamicObject.getString(ENTRY_FIELD_ID);
            lockCopyable(fieldType, row);
            lockSeriesNewTote(fieldType, row);
            // isLockF7BatchFill returns true when F7 batch fill applies, and lockF7BatchFill
            // disables the cell when it is false.
            lockF7BatchFill(isLockF7BatchFill(fieldType, parentId), row);
            lockConvertTote(fieldType, row);
            lockImportableExportable(fieldType, row);
            lockMultifillable(parentFieldType, fieldType, row);
            byParentFieldTypeLock(parentFieldType, row);
            row++;
        }
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        // The lockMap written by the lock rules above is applied to the outgoing row data. Each
        // locked feature key is added to that row's cprop "blank" list, which is created on first
        // use.
        String lock = getPageCache().get("lockMap");
        if (StringUtils.isNotBlank(lock)) {
            @SuppressWarnings("unchecked")
            Map<String, List<Integer>> lockMap = SerializationUtils.fromJsonString(lock, Map.class);
            Map<String, Object> data = e.getData();
            //lockMapSet转换Integer不用每次遍历都转化
            Map<String, Set<Integer>> lockMapSet = new HashMap<>(16);
            if (lockMap != null && lockMap.size() > 0) {
                for (Map.Entry<String, List<Integer>> entry : lockMap.entrySet()) {
                    lockMapSet.put(entry.getKey(), new HashSet<>(entry.getValue()));
                }
            }
            Map<String, Integer> dataIndex = (Map<String, Integer>) data.get("dataindex");
            // The position of the cprop cell inside each row list comes from the event's data
            // index map.
            Integer intcprop = dataIndex.get("cprop");
            List<Object> rows = (List<Object>) data.get("rows");
            //设置单元格锁定状态
            for (int i = 0; i < rows.size(); i++) {
                List<Object> rowObjList = (List<Object>) rows.get(i);
                @SuppressWarnings("unchecked")
                Map<Object, Object> cpropMap = (Map<Object, Object>) rowObjList.get(intcprop);
                for (Entry<String, List<Integer>> entry : lockMap.entrySet()) {
                    String key = entry.getKey();
                    if (lockMapSet.get(key) != null && lockMapSet.get(key).contains(i)) {
                        List<String> blankList = (List<String>) cpropMap.get("blank");
                        if (blankList == null) {
                            blankList = new ArrayList<>();
                            cpropMap.put("blank", blankList);
                        }
                        blankList.add(key);
                    }
                }
            }
            e.getData().put("rows", rows);
            //列锁定
            if (lockMap != null) {
                for (Entry<String, List<Integer>> lockEntryMap : lockMap.entrySet()) {
                    // When a feature is locked on every row, the whole column is hidden. For
                    // example, with 5 rows and copyable locked on rows {0,1,2,3,4}, the copyable
                    // column gets vi=false. Rows are stored as sets, so repeated bindings or two
                    // rules locking the same cell do not inflate the count.
                    if (row == lockEntryMap.getValue().size()) {
                        entryGrid.setColumnProperty(lockEntryMap.getKey(), "vi", false);
                    }
                }
            }
        }
        // Keeps the name and key columns fixed so that they stay in view.
        entryGrid.setColumnProperty(ENTRY_FIELD_NAME, "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty(ENTRY_FIELD_KEY, "isFixed", Boolean.TRUE);
        //按模型类型决定工作流可修改列是否可见
        boolean showWorkflowModifiable = "BillFormModel".equals(getModelType()) || "BaseFormModel".equals(getModelType());
        entryGrid.setColumnProperty(ENTRY_WORKFLOWMODIFIABLE, "vi", showWorkflowModifiable);
    }

    private void putCacheLockInfo() {
        // Reads the persisted form and entity metadata of the edited item. The extension lock type
        // is only queried for rows whose control ISV is in DesignerUtils.ISV_LIST and differs from
        // the form's own ISV.
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        if (dynamicObjects == null) {
            return;
        }
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(entityId, MetaCategory.Form);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        List<String> isvList = DesignerUtils.ISV_LIST;
        List<Integer> lockRows = new ArrayList<>(1);
        List<Integer> unlockRows = new ArrayList<>(1);
        List<Integer> specialLockRows = new ArrayList<>(1);
        int row = 0;
        //isUnLockColumn默认否,代表整列锁定;存在解锁或特例锁的字段时置为是,改为按行锁定
        boolean isUnLockColumn = false;
        for (DynamicObject dynamicObject : dynamicObjects) {
            String elementId = dynamicObject.getString(ENTRY_FIELD_ID);
            // A missing control leaves the ISV as "", and the check below decides whether such a
            // row is queried.
            ControlAp<?> item = formMetadata.getItem(elementId);
            String elementIsv = "";
            if (item != null) {
                elementIsv = item.getIsv();
            }
            if (isvList.contains(elementIsv) && !StringUtils.equals(formMetadata.getIsv(), elementIsv)) {
                ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field", modelType, elementId, "Features");
                if (ExtLockTypeEnum.lock.equals(lockType)) {
                    lockRows.add(row);
                } else if (ExtLockTypeEnum.unlock.equals(lockType)) {
                    isUnLockColumn = true;
                    unlockRows.add(row);
                } else if (ExtLockTypeEnum.speciallock.equals(lockType)) {
                    isUnLockColumn = true;
                    specialLockRows.add(row);
                }
            }
            row++;
        }
        // lockNotEditableFeatures reads these four keys back during grid binding, so this must run
        // before the first bind.
        this.getPageCache().put("isUnLockColumn_cache", String.valueOf(isUnLockColumn));
        this.getPageCache().put("lockRows_cache", SerializationUtils.toJsonString(lockRows));
        this.getPageCache().put("unlockRows_cache", SerializationUtils.toJsonString(unlockRows));
        this.getPageCache().put("specialLockRows_cache", SerializationUtils.toJsonString(specialLockRows));
    }

    /**
     * Acts only when the entity-level lock type for "BatchFeaturesEdit" is speciallock. These
     * locks are not written to lockMap, so they do not affect select-all status or column-wide
     * checks.
     */
    private void lockNotEditableFeatures() {
        EntryGrid grid = this.getControl("entryentity");
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
        if (StringUtils.isBlank(entityId)) {
            return;
        }
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field", entityMetadata.getModelType(), entityId, "BatchFeaturesEdit");
        if (ExtLockTypeEnum.speciallock.equals(lockType)) {
            List<Integer> lockRows = SerializationUtils.fromJsonStringToList(this.getPageCache().get("lockRows_cache"), Integer.class);
            List<Integer> specialLockRows = SerializationUtils.fromJsonStringToList(this.getPageCache().get("specialLockRows_cache"), Integer.class);

            // If any row is unlocked or specially locked, locking is per row: lock rows lose every
            // feature cell, and special lock rows lose only the workflow-modifiable cell.
            if ("true".equals(this.getPageCache().get("isUnLockColumn_cache"))) {
                for (Integer lockRow : lockRows) {
                    this.getView().setEnable(Boolean.FALSE, lockRow, new String[]{ENTRY_COPYABLE, ENTRY_IMPORTABLE, ENTRY_EXPORTABLE, ENTRY_BULKEDITABLE, ENTRY_MULTIFILLABLE, ENTRY_SERIESNEWTOTE, ENTRY_CONVERTTOTE, ENTRY_ALLOWVOUCHER, ENTRY_F7BATCHFILL, ENTRY_WORKFLOWMODIFIABLE});
                }
                for (Integer specialLockRow : specialLockRows) {
                    this.getView().setEnable(Boolean.FALSE, specialLockRow, new String[]{ENTRY_WORKFLOWMODIFIABLE});
                }
            } else {
                // Otherwise row -1 disables the listed columns for all rows, and the rows whose
                // lock type is lock are also locked as whole rows.
                this.getView().setEnable(Boolean.FALSE, -1, new String[]{ENTRY_COPYABLE, ENTRY_IMPORTABLE, ENTRY_EXPORTABLE, ENTRY_BULKEDITABLE, ENTRY_MULTIFILLABLE, ENTRY_SERIESNEWTOTE, ENTRY_CONVERTTOTE, ENTRY_ALLOWVOUCHER, ENTRY_F7BATCHFILL, ENTRY_WORKFLOWMODIFIABLE});
                if (lockRows.size() > 0) {
                    Integer[] integers = lockRows.toArray(new Integer[lockRows.size()]);
                    int[] rows = Arrays.stream(integers).mapToInt(Integer::valueOf).toArray();
                    grid.setRowLock(Boolean.TRUE, rows);
                }
            }
        }
    }

    /**
     * Attachment count and signature fields cannot be marked copyable.
     */
    private void lockCopyable(String fieldType, int row) {
        if ("AttachmentCountField".equals(fieldType) || "SignatureField".equals(fieldType)) {
            this.getView().setEnable(Boolean.FALSE, row, new String[]{ENTRY_COPYABLE});
            setLockMapCache(ENTRY_COPYABLE, row);
        }
    }

    /**
     * Read-modify-write of the JSON "lockMap" cache. For example, with {"copyable":[0]} cached,
     * calling ("copyable", 3) stores {"copyable":[0,3]}. Each call reserializes the whole map.
     */
    private void setLockMapCache(String feature, int i) {
        Map<String, Set<Integer>> lockMap = new HashMap<>(16);
        Set<Integer> rows = new HashSet<>(10);
        String lock = getPageCache().get("lockMap");
        if (StringUtils.isNotBlank(lock)) {
            @SuppressWarnings("unchecked")
            Map<String, Set<Integer>> cacheLockMap = SerializationUtils.fromJsonString(lock, Map.class);
            lockMap = cacheLockMap;
            if (cacheLockMap.get(feature) != null) {
                rows = new HashSet<>(cacheLockMap.get(feature));
            }
        }
        rows.add(i);
        lockMap.put(feature, rows);
        getPageCache().put("lockMap", SerializationUtils.toJsonString(lockMap));
    }

    /**
     * Fields under entry, sub-entry, tree entry or JSON sub-entry parents cannot use series new.
     * Fields with no parent type, or under BalanceEntity or MainEntity, lose both multi-fill and
     * F7 batch fill.
     */
    private void byParentFieldTypeLock(String parentFieldType, int row) {
        if ("EntryEntity".equals(parentFieldType) || "SubEntryEntity".equals(parentFieldType) || "TreeEntryEntity".equals(parentFieldType)
                || "JsonSubEntryEntity".equals(parentFieldType)) {
            this.getView().setEnable(Boolean.FALSE, row, new String[]{ENTRY_SERIESNEWTOTE});
            setLockMapCache(ENTRY_SERIESNEWTOTE, row);

        }
        if ("".equals(parentFieldType) || null == parentFieldType || "BalanceEntity".equals(parentFieldType) || "MainEntity".equals(parentFieldType)) {
            this.getView().setEnable(Boolean.FALSE, row, new String[]{ENTRY_MULTIFILLABLE, ENTRY_F7BATCHFILL});
            setLockMapCache(ENTRY_MULTIFILLABLE, row);
            setLockMapCache(ENTRY_F7BATCHFILL, row);
        }
    }

    private void lockMultifillable(String parentFieldType, String fieldType, int row) {
        // Because && binds tighter than ||, a SignatureField is locked regardless of its parent,
        // while a LargeTextField is locked only when it has no parent type.
        if (("".equals(parentFieldType) || null == parentFieldType) && "LargeTextField".equals(fieldType) || "SignatureField".equals(fieldType)) {
            this.getView().setEnable(Boolean.FALSE, row, new String[]{ENTRY_MULTIFILLABLE});
            setLockMapCache(ENTRY_MULTIFILLABLE, row);
        }
    }

    private void lockImportableExportable(String fieldType, int row) {
        // Base data property, signature and rich text fields lose both import and export.
        if ("BasedataPropField".equals(fieldType) || "SignatureField".equals(fieldType) || "RichTextField".equals(fieldType)) {
            this.getView().setEnable(Boolean.FALSE, row, new String[]{ENTRY_IMPORTABLE, ENTRY_EXPORTABLE});
            setLockMapCache(ENTRY_IMPORTABLE, row);
            setLockMapCache(ENTRY_EXPORTABLE, row);
        }
    }

    private void lockConvertTote(String fieldType, int row) {
        // Picture and signature fields cannot be converted.
        if ("PictureField".equals(fieldType) || "SignatureField".equals(fieldType)) {
            this.getView().setEnable(Boolean.FALSE, row, new String[]{ENTRY_CONVERTTOTE});
            setLockMapCache(ENTRY_CONVERTTOTE, row);
        }
    }

    @SuppressWarnings("unchecked")
    private boolean isLockF7BatchFill(String fieldType, String parentId) {
        // The "context" custom parameter is a list of lists, and the first list holds the
        // entities. Its first element is treated as the main entity.
        List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get("context");
        List<Map<String, Object>> entities = formContext.get(0);
        // A field whose parent is the first entity returns false, so its F7 batch fill cell is
        // locked whatever its type.
        Optional<Map<String, Object>> optional = entities.stream().filter(item -> item.get("Id").equals(parentId)).findFirst();
        if (optional.isPresent() && optional.get() != null) {
            Object id = optional.get().get("Id");
            if (StringUtils.isNotBlank(id)) {
                if (entities.get(0).get("Id").equals(id)) {
                    return false;
                }
            }
        }
        // Only the listed base-data-like field types support F7 batch fill; any other type returns
        // false and is locked.
        switch (fieldType) {
            case "BasedataField":
            case "UserField":
            case "OrgField":
            case "AssistantField":
            case "CreaterField":
            case "MaterielField":
            case "CurrencyField":
            case "UnitField":
            case "AdminDivisionField":
            case "SignatureField":
            case "QueryField":
            case "PersonField":
            case "HisModelBasedataField":
            case "HRAdminOrgField":
            case "HRPositionField":
            case "EmployeeField":
            case "CustomBasedataField":
                return true;
            default:
                return false;
        }
    }

    /**
     * Locks the cell when the flag is false; the naming of isLockF7BatchFill is the reverse of
     * this.
     */
    private void lockF7BatchFill(boolean lockF7BatchFill, int row) {
        if (!lockF7BatchFill) {
            this.getView().setEnable(Boolean.FALSE, row, new String[]{ENTRY_F7BATCHFILL});
            setLockMapCache(ENTRY_F7BATCHFILL, row);
        }
    }

    private void lockSeriesNewTote(String fieldType, int row) {
        // Long text, radio and signature fields cannot use series new.
        switch (fieldType) {
            case "LargeTextField":
            case "RadioField":
            case "SignatureField":
                this.getView().setEnable(Boolean.FALSE, row, new String[]{ENTRY_SERIESNEWTOTE});
                setLockMapCache(ENTRY_SERIESNEWTOTE, row);
                break;
            default:
                break;
        }
    }

    /**
     * First clears the header check of the given column, or of every boolean column when null. It
     * then drops each column that has an unchecked cell in a row not locked for it. Every column
     * left is marked all-checked, but only if the grid has rows.
     */
    private void markColumnSelectAllStatus(String columnName) {
        DynamicObjectCollection cols = this.getModel().getEntryEntity(ENTRY_ENTITY);
        EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().findProperty(ENTRY_ENTITY);
        // A ConcurrentHashMap is used so keys can be removed while its key set is being iterated
        // below.
        Map<String, String> allCheckedCol = new ConcurrentHashMap<>();

        for (IDataEntityProperty prop : entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
            if (prop instanceof BooleanProp) {
                allCheckedCol.put(prop.getName(), prop.getName());
            }
        }

        for (Entry<String, String> ctlKey : allCheckedCol.entrySet()) {
            if (columnName != null) {
                if (columnName.equals(ctlKey.getKey())) {
                    this.setGridColAllValue(ENTRY_ENTITY, columnName, false);
                }
            } else {
                this.setGridColAllValue(ENTRY_ENTITY, ctlKey.getKey(), false);
            }
        }

        Map<String, List<Integer>> lockMap = new HashMap<>(16);
        String lock = getPageCache().get("lockMap");
        if (StringUtils.isNotBlank(lock)) {
            @SuppressWarnings("unchecked")
            Map<String, List<Integer>> cacheLockMap = SerializationUtils.fromJsonString(lock, Map.class);
            lockMap = cacheLockMap;
        }

        for (DynamicObject dym : cols) {
            for (String key : allCheckedCol.keySet()) {
                if (lockMap.get(key) == null) {
                    if (!dym.getBoolean(key.toLowerCase())) {
                        allCheckedCol.remove(key);
                    }
                } else {
                    List<Integer> list = lockMap.get(key);
                    // seq = rowIndex+1
                    if (!list.contains(dym.getInt("seq") - 1) && !dym.getBoolean(key.toLowerCase())) {
                        allCheckedCol.remove(key);
                    }
                }
            }
        }

        if (cols.size() > 0) {
            for (Entry<String, String> ctlKey : allCheckedCol.entrySet()) {
                this.setGridColAllValue(ENTRY_ENTITY, ctlKey.getKey(), true);
            }
        }
    }

    /**
     * Sends the client a {c: column key, v: checked} map to set that column's header checkbox.
     */
    private void setGridColAllValue(String entryGrid, String colKey, boolean checked) {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> ret = new HashMap<>(2);
        ret.put("c", colKey);
        ret.put("v", checked);
        clientViewProxy.invokeControlMethod(entryGrid, "setGridColAllValue", new Object[]{ret});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every change set entry's row is added to the cached set so OK returns it. The header
        // checkbox of the changed column is then recomputed.
        String columnName = e.getProperty().getName();
        String changeRows = getPageCache().get(CHANGE_ROWS);
        Set<Integer> changeRowsSet = null;
        if (StringUtils.isNotBlank(changeRows)) {
            @SuppressWarnings("unchecked")
            Set<Integer> cacheChangeRowsSet = (Set<Integer>) SerializationUtils.fromJsonString(changeRows, Set.class);
            changeRowsSet = cacheChangeRowsSet;
        }
        if (changeRowsSet == null) {
            changeRowsSet = new HashSet<>();
        }
        for (ChangeData change : e.getChangeSet()) {
            changeRowsSet.add(change.getRowIndex());
        }
        getPageCache().put(CHANGE_ROWS, SerializationUtils.toJsonString(changeRowsSet));
        markColumnSelectAllStatus(columnName);
    }

    @Override
    public void click(EventObject e) {
        // The key is lower-cased before the comparison, so the button key matches in any case.
        Button button = (Button) e.getSource();
        if (BTN_OK.equals(button.getKey().toLowerCase())) {
            closeAndReturn();
        }
    }

    /**
     * Builds one map per changed row, holding the field id, the metaType parameter, the property
     * name "Features", the row's feature map and that map converted by FeaturesConverter. With no
     * changes, the list is empty.
     */
    public List<Map<String, Object>> getReturnData() {
        String changeRows = getPageCache().get(CHANGE_ROWS);
        Set<Integer> changeRowsSet = null;
        if (StringUtils.isNotBlank(changeRows)) {
            @SuppressWarnings("unchecked")
            Set<Integer> cacheChangeRowsSet = (Set<Integer>) SerializationUtils.fromJsonString(changeRows, Set.class);
            changeRowsSet = cacheChangeRowsSet;
        }
        List<Map<String, Object>> paras = new ArrayList<>(10);
        if (changeRowsSet != null) {
            for (Integer rowIndex : changeRowsSet) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
                Map<String, Object> para = new HashMap<>(5);
                para.put("itemId", rowEntity.getString("fieldid"));
                para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
                para.put("propertyName", "Features");
                para.put("value", getRowFeatures(rowEntity));
                para.put("alias", new FeaturesConverter().convert(getRowFeatures(rowEntity)));
                paras.add(para);
            }
        }
        return paras;
    }

    /**
     * The data is collected before the view closes, because getReturnData reads the page cache and
     * the model of this view.
     */
    private void closeAndReturn() {
        List<Map<String, Object>> paras = this.getReturnData();
        this.getView().returnDataToParent(paras);
        this.getView().close();
    }

    /**
     * Values come from getString on the boolean columns and go under the Features property names
     * with a "_Type_" marker.
     */
    private Map<String, Object> getRowFeatures(DynamicObject rowEntity) {
        Map<String, Object> features = new HashMap<>();
        features.put("_Type_", "Features");
        features.put("Copyable", rowEntity.getString("copyable"));
        features.put("MultiFillable", rowEntity.getString("multifillable"));
        features.put("F7BatchFill", rowEntity.getString("f7batchfill"));
        features.put("Importable", rowEntity.getString("importable"));
        features.put("Exportable", rowEntity.getString("exportable"));
        features.put("SeriesNewTote", rowEntity.getString("seriesnewtote"));
        features.put("BulkEditable", rowEntity.getString("bulkeditable"));
        features.put("ConvertTote", rowEntity.getString("converttote"));
        features.put("AllowVoucher", rowEntity.getString("allowvoucher"));
        features.put("WorkflowModifiable",rowEntity.getString("workflowmodifiable"));
        return features;
    }

    @Override
    public void entryGridColAllChecked(EntryGridColAllCheckedEvent e) {
        // Cancels the default select-all and applies the check itself, skipping rows locked for
        // that column in lockMap. For example, with 4 rows, copyable locked on row 1 and a check
        // of true, only rows 0 and 2, which were false, are set, giving rowSet {0,2}.
        e.setCancel(true);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        int startIndex = 0;
        int endIndex = entryGrid.getModel().getEntryRowCount(ENTRY_ENTITY);
        String locks = getPageCache().get("lockMap");
        @SuppressWarnings("unchecked")
        Map<String, List<Integer>> lockMap = SerializationUtils.fromJsonString(locks, Map.class);
        List<Integer> rows = lockMap.get(e.getColKey());
        Set<Integer> rowSet = new HashSet<>(16);
        // The writes happen inside beginInit/endInit, so the changed rows are merged into the
        // "changeRows" cache here instead of through propertyChanged.
        this.getModel().beginInit();
        if (rows != null) {
            for (int i = startIndex; i < endIndex; i++) {
                if (!rows.contains(i)) {
                    boolean oldValue = (boolean) this.getModel().getValue(e.getColKey(), i);
                    if (oldValue != e.isChecked()) {
                        this.getModel().setValue(e.getColKey(), e.isChecked(), i);
                        rowSet.add(i);
                    }
                }
            }
        } else {
            for (int i = startIndex; i < endIndex; i++) {
                boolean oldValue = (boolean) this.getModel().getValue(e.getColKey(), i);
                if (oldValue != e.isChecked()) {
                    this.getModel().setValue(e.getColKey(), e.isChecked(), i);
                    rowSet.add(i);
                }
            }
        }
        this.getModel().endInit();
        String changeRows = getPageCache().get(CHANGE_ROWS);
        Set<Integer> changeRowsSet = null;
        if (StringUtils.isNotBlank(changeRows)) {
            @SuppressWarnings("unchecked")
            Set<Integer> cacheChangeRowsSet = SerializationUtils.fromJsonString(changeRows, Set.class);
            changeRowsSet = cacheChangeRowsSet;
        }
        if (changeRowsSet == null) {
            changeRowsSet = new HashSet<>();
        }
        changeRowsSet.addAll(rowSet);
        getPageCache().put(CHANGE_ROWS, SerializationUtils.toJsonString(changeRowsSet));
        // 刷新分录视图
        this.getView().updateView(ENTRY_ENTITY);
        this.setGridColAllValue(ENTRY_ENTITY, e.getColKey(), e.isChecked());
    }

    /**
     * Designer batch mode passes the model type as a custom parameter; otherwise
     * PropertyEditHelper reads it from the view.
     */
    private String getModelType() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object designerBatchEdit = parameter.getCustomParam("designerBatchEdit");
        if (designerBatchEdit != null && designerBatchEdit.equals("true")) {
            return (String) parameter.getCustomParam("modelType");
        }
        return new PropertyEditHelper().getModelType(this.getView());
    }

}
