/*
 * Backs a designer dialog that edits an entity's operation list as a grid. Each row holds an
 * operation's id, type, code, name and default flag. The caller passes the operations as a list of
 * maps in the value custom parameter. afterCreateNewData fills the grid from that list and keeps a
 * JSON copy in the page cache, which every later add, edit and delete reads through getOps and
 * writes back. New and edit open a modal child form, and closedCallBack applies the map it
 * returns; propertyChanged keeps default flags to one per type. Confirming sends two property
 * updates to the parent: the operation list and an OperationsConfig derived from the default
 * flags.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.OperationsConfig;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;

/**
 * 操作编辑插件.
 *
 */
public class OperationListEditPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Key of the entry grid; on load, row i is filled from the i-th operation map of the incoming
     * list.
     */
    private static final String ENTRY_KEY = "entryentity";
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DEL = "btndel";
    private static final String BTN_DOWN = "btndown";
    private static final String BTN_UP = "btnup";

    /**
     * Custom-parameter key of the incoming operation list and page-cache key of its JSON copy,
     * which is the working list every add, edit and delete reads and writes.
     */
    private static final String VALUE = "value";
    private static final String FTYPE = "ftype";
    /**
     * Map key for an operation's type; its value decides whether a row is locked and which
     * OperationsConfig slot a default fills.
     */
    private static final String OPERATION_TYPE = "OperationType";
    private static final String FCODE = "fcode";
    private static final String FNAME = "fname";
    /**
     * Boolean row field marking an operation as the default for its type; only types accepted by
     * isDefTypeSupported are carried into OperationsConfig.
     */
    private static final String FISDEFAULT = "isdefault";
    private static final String META_TYPE = "metaType";
    /**
     * Temporary map key that carries the grid row of an edited operation to the edit form and
     * back; it is removed before the map is stored.
     */
    private static final String ROW_KEY = "RowKey";
    private static final String IS_EXT = "2";

    /**
     * Custom-parameter key naming the designer property being edited; it is echoed back on close
     * so the parent knows which property the list belongs to.
     */
    public static final String PARAM_PROPERTY_NAME = "propertyName";

    @Override
    public void initialize() {
        // Toolbar buttons and the advcontoolbarap items share the same keys, so click and
        // itemClick dispatch to the same actions; only click handles btnok.
        addClickListeners(BTN_NEW, BTN_EDIT, BTN_DEL, "btnok", BTN_DOWN, BTN_UP);
        addItemClickListeners("advcontoolbarap");
        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
        // Row clicks drive entryRowClick, which enables or disables the delete button for the
        // clicked operation.
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object value = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
        // Anything other than a List, including a missing parameter, is treated as an empty list,
        // so the page cache still receives a list below.
        List<Map<String, Object>> ops = (List<Map<String, Object>>) ((value instanceof List) ? value : new ArrayList<Map<String, Object>>());

        // Null when the context parameter lacks the expected shape; defKeys then stays empty and
        // no row is flagged as default.
        OperationsConfig config = this.getConfigFromContext();
        if (ops.size() > 0) {
            IDataModel model = this.getModel();
            EntryGrid grid = this.getControl(ENTRY_KEY);
            // One row is created per operation up front; rowKeys[i] is the row for the i-th map,
            // kept in step by the counter i.
            int[] rowKeys = model.batchCreateNewEntryRow(ENTRY_KEY, ops.size());
            int i = 0;
            Set<String> defKeys = new HashSet<>();
            // Collects the operation keys the current config names as defaults; for example, a
            // config that names only a save key yields a set holding just that key.
            if (config != null) {
                defKeys.add(config.getDelete());
                defKeys.add(config.getAudit());
                defKeys.add(config.getUnAudit());
                defKeys.add(config.getSubmit());
                defKeys.add(config.getUnSubmit());
                defKeys.add(config.getSave());
                defKeys.add(config.getAddNew());

                // Unset slots would otherwise leave blank or null entries, and a null entry would
                // match maps that have no Key and mark them as default.
                defKeys.remove("");
                defKeys.remove(null);
            }
            List<Integer> lockRows = new ArrayList<>();
            for (Map<String, Object> op : ops) {
                model.setValue("fid", op.get("Id"), rowKeys[i]);
                model.setValue(FTYPE, op.get(OPERATION_TYPE), rowKeys[i]);
                model.setValue(FCODE, op.get("Key"), rowKeys[i]);
                model.setValue(FNAME, op.get("Name"), rowKeys[i]);
                // Rows whose type cannot be a default are locked in the grid. String.valueOf turns
                // a missing type into "null", which is also unsupported.
                if (!isDefTypeSupported(String.valueOf(op.get(OPERATION_TYPE)))) {
                    lockRows.add(rowKeys[i]);
                }
                // 配置为默认操作
                if (!defKeys.isEmpty() && defKeys.contains(op.get("Key"))) {
                    model.setValue(FISDEFAULT, true, rowKeys[i]);
                }
                i++;
            }

            if (!lockRows.isEmpty()) {
                int[] lockIndexs = lockRows.stream().mapToInt(Integer::intValue).toArray();
                // setRowLock takes an int array, so the collected row indexes are unboxed first.
                grid.setRowLock(true, lockIndexs);
            }
        }
        // Written even when the list is empty; this JSON is the working copy that getOps,
        // appendOp, editOp and deleteOperation rely on.
        this.getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
    }

    /**
     * 从传入的上下文获取操作配置.
     */
    private OperationsConfig getConfigFromContext() {
        // The context is read as a list of lists of maps, and the first map of the first inner
        // list is taken as the main entity; any other shape yields null.
        Object value = this.getView().getFormShowParameter().getCustomParams().get("context");
        if (!(value instanceof List) || ((List<?>) value).isEmpty()) {
            return null;
        }
        Object items = ((List<?>) value).get(0);
        if (!(items instanceof List) || ((List<?>) items).isEmpty()) {
            return null;
        }
        Object mainEntity = ((List<?>) items).get(0);
        if (mainEntity instanceof Map) {
            Object config = ((Map<String, Object>) mainEntity).get("OperationsConfig");
            if (config instanceof Map) {
                List<IDataEntityType> dts = new ArrayList<>();
                dts.add(OrmUtils.getDataEntityType(OperationsConfig.class));
                DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
                // Rebuilds the OperationsConfig map into an object with a binder that registers
                // only that one type.
                return (OperationsConfig) serializer.deserializeFromMap((Map<String, Object>) config, null);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        // Keys are lowered with a fixed locale, so matching does not depend on the server's
        // default locale.
        switch (btn.getKey().toLowerCase(Locale.ENGLISH)) {
            case BTN_NEW:
                this.addOperation();
                break;
            case BTN_EDIT:
                this.editOperation();
                break;
            case BTN_DEL:
                this.deleteOperation();
                break;
            case BTN_DOWN:
                // BTN_DOWN passes -1 and BTN_UP passes 1, following move's step convention.
                this.move(-1);
                break;
            case BTN_UP:
                this.move(1);
                break;
            case "btnok":
                this.close();
                break;
            default:
                break;
        }
    }

    /**
     * 操作顺序上移-下移.
     *
     * @param step 1：上移，-1：下移
     */
    private void move(int step) {
        AbstractGrid grid = this.getView().getControl(ENTRY_KEY);
        // The focused row index is used directly as the row to move.
        int rowKey = grid.getEntryState().getFocusRow();
        // Moving up needs a row above, so row 0 is skipped; moving down needs a row below, so the
        // last row is skipped. With three rows, focus 2 and step 1 moves row 2 to index 1, while
        // focus 2 and step -1 does nothing.
        if (rowKey > 0 && step > 0) {
            this.getModel().moveEntryRowUp(ENTRY_KEY, rowKey);
        } else if (rowKey >= 0 && rowKey < this.getModel().getEntryRowCount(ENTRY_KEY) - 1 && step < 0) {
            this.getModel().moveEntryRowDown(ENTRY_KEY, rowKey);
        } else {
            return;
        }
        // The cached list, which close() returns, takes the rows' new order.
        List<Map<String, Object>> ops = getOps();
        Collections.swap(ops, rowKey, rowKey - step);
        getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
    }

    /**
     * 关闭操作设置界面.
     */
    private void close() {
        // Builds the first update: the operation list plus a comma-joined name alias, addressed by
        // itemId, metaType and propertyName from the show parameter.
        Map<String, Object> para = new HashMap<>();
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        para.put(PARAM_PROPERTY_NAME, this.getView().getFormShowParameter().getCustomParams().get(PARAM_PROPERTY_NAME));

        // The list comes from the page cache, which move() keeps in the order of the grid rows.
        List<Map<String, Object>> ops = getOps();
        para.put(VALUE, ops);
        para.put("alias", this.getOperationAlias(ops));

        List<Map<String, Object>> params = new ArrayList<>();
        params.add(para);

        // The second update always targets the OperationsConfig property, rebuilt from the grid's
        // default flags, so defaults are sent even when the list itself is unchanged.
        Map<String, Object> opConfig = this.getOperationsConfigValue();
        Map<String, Object> confiParam = new HashMap<>();
        confiParam.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        confiParam.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        confiParam.put(PARAM_PROPERTY_NAME, "OperationsConfig");
        confiParam.put(VALUE, opConfig);
        params.add(confiParam);
        // Return data is set before the view closes, so it accompanies the close.
        this.getView().returnDataToParent(params);
        this.getView().close();
        /*
         * 同步属性到表单设计器
         */
        if ("subformdesigner".equals(getView().getFormShowParameter().getCloseCallBack().getControlKey())) {
            final IFormView formView = this.getView().getView(this.getView().getFormShowParameter().getCustomParam("designerPageId"));
            final FormDesigner designer = formView.getControl("formdesigner");
            // The designer page may lack a formdesigner control, in which case nothing is pushed.
            if (designer != null) {
                designer.setProperty(params);
                this.getView().sendFormAction(formView);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the set is handled, and only a flag turned on triggers
        // clearing.
        if (FISDEFAULT.equals(e.getProperty().getName())) {
            ChangeData changeData = e.getChangeSet()[0];
            if ((boolean) changeData.getNewValue()) {
                // Every other row of the same type loses its flag, so each type keeps at most one
                // default. For example, ticking a save row at index 2 clears a save default at
                // index 0. Each cleared row fires this handler again with false, which stops at
                // the check above.
                String opType = (String) this.getModel().getValue(FTYPE, changeData.getRowIndex());
                DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_KEY);
                int i = 0;
                for (DynamicObject row : rows) {
                    // Types are compared as strings, so a null type on both rows counts as the
                    // same type.
                    if (i != changeData.getRowIndex() && StringUtils.equals(String.valueOf(row.get(FTYPE)), opType)) {
                        this.getModel().setValue(FISDEFAULT, false, i);
                    }
                    i++;
                }
            }
        }
    }

    /**
     * 根据分录读取操作配置.
     */
    private Map<String, Object> getOperationsConfigValue() {
        // Starts from an empty OperationsConfig, so slots with no ticked default stay unset. When
        // two ticked rows share a type, the later row's key overwrites the earlier one.
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(ENTRY_KEY);
        OperationsConfig config = new OperationsConfig();
        for (DynamicObject obj : entryRows) {
            boolean isdefault = obj.getBoolean(FISDEFAULT);
            String type = obj.getString(FTYPE);
            String opKey = obj.getString(FCODE);
            // Defaults on unsupported types are ignored even if ticked.
            if (isdefault && isDefTypeSupported(type)) {
                this.setDefTypeOpKey(type, opKey, config);
            }
        }
        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(OperationsConfig.class));
        DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
        // Serialized back to a map so it can travel to the parent alongside the operation list.
        return (Map<String, Object>) serializer.serializeToMap(config, null);
    }

    /**
     * Maps a lower-cased type name to the matching OperationsConfig setter; "new" fills the AddNew
     * slot, and unknown types or a null config or type change nothing.
     */
    private void setDefTypeOpKey(String type, String opKey, OperationsConfig config) {
        if (config == null || type == null) {
            return;
        }
        switch (type.toLowerCase()) {
            case "submit":
                config.setSubmit(opKey);
                break;
            case "unsubmit":
                config.setUnSubmit(opKey);
                break;
            case "audit":
                config.setAudit(opKey);
                break;
            case "unaudit":
                config.setUnAudit(opKey);
                break;
            case "save":
                config.setSave(opKey);
                break;
            case "delete":
                config.setDelete(opKey);
                break;
            case "new":
                config.setAddNew(opKey);
                break;
            default:
                break;
        }
    }

    /**
     * 判断是否支持默认操作.
     */
    private boolean isDefTypeSupported(String opType) {
        if (opType == null) {
            return false;
        }
        // Accepts the same seven types that setDefTypeOpKey handles, because this check decides
        // both row locking and which defaults are written.
        switch (opType.toLowerCase()) {
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "save":
            case "delete":
            case "new":
                return true;
            default:
                return false;
        }
    }

    /**
     * 获取别名.
     *
     * @return {@link String}
     */
    private String getOperationAlias(final List<Map<String, Object>> ops) {
        StringBuilder alias = new StringBuilder();
        if (ops != null && !ops.isEmpty()) {
            for (Map<String, Object> op : ops) {
                // The first name follows an empty prefix and each later name follows a comma, so
                // names a, b, c give "a,b,c"; a missing name appends "null".
                alias.append(alias.length() == 0 ? alias.toString() : ",").append(op.get("Name"));
            }
        }
        return alias.toString();
    }

    /**
     * 新增操作.
     */
    private void addOperation() {
        // Opens ide_operationedit modally in new mode with the current list as Ops; the result
        // arrives in closedCallBack under the action id new.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_operationedit");
        List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get("context");
        parameter.setCustomParam("MetaContext", context);
        // formId is the parent form's id taken from this dialog's own show parameter.
        parameter.setCustomParam("formId", this.getView().getFormShowParameter().getParentFormId());
        parameter.setCustomParam(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        parameter.setCustomParam(PARAM_PROPERTY_NAME, this.getView().getFormShowParameter().getCustomParams().get(PARAM_PROPERTY_NAME));
        parameter.setCustomParam("Ops", this.getOps());
        parameter.setCustomParam("buttonOpType", "isNewOp");

        parameter.setCloseCallBack(new CloseCallBack(this, "new"));
        this.getView().showForm(parameter);
    }

    /**
     * 编辑操作.
     */
    private void editOperation() {
        AbstractGrid grid = this.getView().getControl(ENTRY_KEY);
        int rowKey = grid.getEntryState().getFocusRow();
        // The operation is found by the row's code rather than by position, and its map carries
        // the row index under RowKey so the callback can update that row.
        if (rowKey >= 0) {
            String opKey = (String) this.getModel().getValue(FCODE, rowKey);
            // A row without a code opens nothing.
            if (opKey == null) {
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("ide_operationedit");
            // getCurrentOp returns a freshly decoded map, or an empty one when no key matches, so
            // adding RowKey never changes the cached list.
            Map<String, Object> currentOp = this.getCurrentOp(opKey);
            currentOp.put(ROW_KEY, rowKey);
            parameter.setCustomParam("op", currentOp);
            parameter.setCustomParam("Ops", getOps());
            parameter.setCustomParam("formId", this.getView().getFormShowParameter().getParentFormId());
            List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get("context");
            parameter.setCustomParam("MetaContext", context);
            parameter.setCustomParam(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
            parameter.setCustomParam(PARAM_PROPERTY_NAME, this.getView().getFormShowParameter().getCustomParams().get(PARAM_PROPERTY_NAME));
            parameter.setCustomParam("buttonOpType", "isEditOp");
            parameter.setCustomParam("opId", currentOp.get("Id"));
            parameter.setCustomParam("entityId", this.getView().getFormShowParameter().getCustomParam("itemId"));
            parameter.setCustomParam("modelType", this.getView().getFormShowParameter().getCustomParam("modelType"));
            parameter.setCloseCallBack(new CloseCallBack(this, "edit"));
            this.getView().showForm(parameter);
        } else {
            // Shown when no row has focus.
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "OperationListEditPlugin_0", "bos-designer-plugin", new Object[0]));
        }
    }

    /**
     * Matches each map's Key ignoring case; the first match wins.
     */
    private Map<String, Object> getCurrentOp(String key) {
        List<Map<String, Object>> ops = getOps();
        for (Map<String, Object> op : ops) {
            if (key.equalsIgnoreCase(((String) op.get("Key")))) {
                return op;
            }
        }
        return new HashMap<>();
    }

    /**
     * Decodes the cached JSON on every call, so callers get a new list they may change; changes
     * persist only when written back, as appendOp and editOp do.
     */
    private List<Map<String, Object>> getOps() {
        List<Map<String, Object>> ops = (List<Map<String, Object>>) SerializationUtils
                .fromJsonStringToList(this.getPageCache().get(VALUE), Map.class);
        return ops;
    }

    /**
     * Appends at the end and rewrites the whole cached list.
     */
    private void appendOp(Map<String, Object> op) {
        List<Map<String, Object>> ops = this.getOps();
        ops.add(op);
        this.getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
    }

    /**
     * Replaces the cached map whose Id equals the edited one and returns its index, or returns -1
     * and leaves the cache untouched when none matches.
     */
    private int editOp(Map<String, Object> opEdit) {
        List<Map<String, Object>> ops = this.getOps();
        int index = -1;
        int i = 0;
        for (Map<String, Object> op : ops) {
            // The edited map must carry an Id, because equals is called on it.
            if (opEdit.get("Id").equals(op.get("Id"))) {
                index = i;
                break;
            }
            i++;
        }
        if (index >= 0) {
            ops.set(index, opEdit);
            this.getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
        }
        return index;
    }

    /**
     * Removes the first cached operation whose Key matches the focused row's code, ignoring case,
     * and then removes the grid row; if nothing matches, neither is removed.
     */
    private void deleteOperation() {
        AbstractGrid grid = this.getView().getControl(ENTRY_KEY);
        int rowIndex = grid.getEntryState().getFocusRow();
        if (rowIndex >= 0) {
            String opKey = (String) this.getModel().getValue(FCODE, rowIndex);
            List<Map<String, Object>> ops = getOps();
            for (int i = 0; i < ops.size(); i++) {
                Map<String, Object> item = ops.get(i);
                if (opKey != null && opKey.equalsIgnoreCase(((String) item.get("Key")))) {
                    ops.remove(i);
                    // Re-runs the delete-button check for the row above before removal; for
                    // example, deleting row 3 checks row 2, and deleting row 0 passes -1, which
                    // entryRowClick ignores.
                    RowClickEvent evt = new RowClickEvent(this, rowIndex - 1);
                    this.entryRowClick(evt);
                    // The cache is written before the grid row is deleted, so both drop the
                    // operation in the same step.
                    this.getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
                    this.getModel().deleteEntryRow(ENTRY_KEY, rowIndex);
                    return;
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "OperationListEditPlugin_0", "bos-designer-plugin", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // A null return leaves the grid and the cache unchanged.
        if (e.getReturnData() == null) {
            return;
        }

        Map<String, Object> op = (Map<String, Object>) e.getReturnData();
        if (e.getActionId().equals("new")) {
            String opType = (String) op.get(OPERATION_TYPE);
            // 新增操作
            List<Map<String, Object>> ops = getOps();
            if (ops != null) {
                // For each cached operation of the same type, the extension lock is read for that
                // operation's Id, and for the type itself when the first result is defaults; a
                // lock result refuses the add with an error.
                for (Map<String, Object> operation : ops) {
                    if (opType.equals(operation.get(OPERATION_TYPE))) {
                        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
                        // Entity metadata is read afresh for every same-type operation found.
                        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
                        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation", entityMetadata.getModelType(), (String) operation.get("Id"), "repetition");
                        if ("defaults".equals(lockType.toString())) {
                            lockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation", entityMetadata.getModelType(), opType, "repetition");
                        }
                        if ("lock".equals(lockType.toString())) {
                            this.getView().showErrorNotification(
                                String.format(ResManager.loadKDString("“%s”操作类型已存在，不允许重复新增。", "OperationListEditPlugin_1", "bos-designer-plugin", new Object[0]), opType));
                            return;
                        }
                    }
                }
            }
            // The grid row is added and the map is appended to the cache, so both end with the new
            // operation last.
            int rowIndex = this.getModel().createNewEntryRow(ENTRY_KEY);
            this.getModel().setValue(FTYPE, opType, rowIndex);
            this.getModel().setValue(FCODE, op.get("Key"), rowIndex);
            this.getModel().setValue(FNAME, op.get("Name"), rowIndex);
            // Unsupported types are locked, as in afterCreateNewData.
            if (!isDefTypeSupported(opType)) {
                EntryGrid grid = this.getControl(ENTRY_KEY);
                grid.setRowLock(true, new int[] {rowIndex});
            }
            this.appendOp(op);
        } else if (e.getActionId().equals("edit")) {
            // 修改操作
            int rowKey = (int) op.get(ROW_KEY);
            this.getModel().setValue(FTYPE, op.get(OPERATION_TYPE), rowKey);
            this.getModel().setValue(FCODE, op.get("Key"), rowKey);
            this.getModel().setValue(FNAME, op.get("Name"), rowKey);
            // RowKey is dropped so the stored map matches the others; editOp then replaces the
            // cached entry that has the same Id.
            op.remove(ROW_KEY);
            this.editOp(op);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Same dispatch as click but without btnok, for the advcontoolbarap items.
        String key = evt.getItemKey();
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case BTN_NEW:
                this.addOperation();
                break;
            case BTN_EDIT:
                this.editOperation();
                break;
            case BTN_DEL:
                this.deleteOperation();
                break;
            case BTN_DOWN:
                this.move(-1);
                break;
            case BTN_UP:
                this.move(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // A negative row, as passed when deleting row 0, does nothing.
        if (row < 0) return;

        // Reads the row's operation id together with the entity's isv and root pkId, then asks
        // ExtensibleDao for the extension lock on the entity's Operations field.
        String opId = (String) this.getModel().getValue("fid", row);
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        String isv = metadata.getIsv();
        String pkId = metadata.getRootEntity().getPkId();
        String lockType = ExtensibleDao.getExtLockType(metadata, "Field", modelType, pkId, "Operations").toString();

        List<Map<String, Object>> ops = getOps();
        if (CollectionUtils.isEmpty(ops)) return;

        // opIsv keeps its initial value when the row has no id or no cached map has that Id.
        String opIsv = "";
        for (Map<String, Object> op : ops) {
            if (StringUtils.isNotBlank(opId) && opId.equals(op.get("Id"))) {
                // A missing IsvFlag becomes the string "null".
                opIsv = String.valueOf(op.get("IsvFlag"));
                break;
            }
        }

        List<String> isvList = DesignerUtils.ISV_LIST;
        // Delete is disabled only when the operation's IsvFlag is in DesignerUtils.ISV_LIST,
        // differs from the entity's isv, and the lock is lock or speciallock. Under the first two
        // conditions without such a lock, the button keeps its current state; in every other case
        // it is enabled.
        if (isvList.contains(opIsv) && !StringUtils.equals(isv, opIsv)) {
            if ("lock".equals(lockType) || "speciallock".equals(lockType)) {
                this.getView().setEnable(Boolean.FALSE, BTN_DEL);
            }
        } else {
            this.getView().setEnable(Boolean.TRUE, BTN_DEL);
        }
    }

    /**
     * Refreshes the delete button for the double-clicked row and then opens the edit form;
     * editOperation takes its row from the grid's focus state, not from this event.
     */
    public void entryRowDoubleClick(RowClickEvent rowEvent) {
        RowClickEvent evt = new RowClickEvent(this, rowEvent.getRow());
        this.entryRowClick(evt);
        this.editOperation();
    }
}
