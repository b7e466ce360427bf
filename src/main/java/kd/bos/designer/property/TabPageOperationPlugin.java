/*
 * Backs a designer dialog that edits the operation items of a tab page's title dropdown, one item
 * per row of the "entryentity" grid. The caller passes the current items in the custom param
 * "value" and designer state in "context". afterCreateNewData turns the items into rows and makes
 * the key and operation columns read-only for the ids returned by getLockItemIds. Picking an
 * operation opens a modal selector, and closedCallBack writes its result into the focused row. On
 * OK, returnData checks every row against keys already used elsewhere in the form, serializes the
 * rows and returns them to the parent view. The original lock values, cached in the page cache by
 * initOriItemLockMap, later decide which options the "lock" column disables.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.util.StringUtils;

/**
 * 页签标题下拉菜单编辑插件
 */
public class TabPageOperationPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener {

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    private static final String F_OPERATION_KEY = "foperationkey";

    private static final String VALUE = "value";

    private static final String CONTEXT = "context";

    private static final String ITEM_ID = "itemId";

    /**
     * Grid holding one row per operation item; every model and control lookup in this plugin goes
     * through this key.
     */
    private String entryKey = "entryentity";

    /**
     * Page cache key under which initOriItemLockMap stores a JSON map from item id to its original
     * lock string; handlePackageDataEvent reads it back.
     */
    private static final String ORI_ITEM_LOCK_CACHE = "oriItemLockCache";

    private static final String KEY_LOCK = "lock";

    @Override
    public void initialize() {
        // Registration has to happen here so that OK clicks, the operation field's button, toolbar
        // items, row clicks and per-row lock combo data all reach this plugin.
        addClickListeners(new String[]{"btnok"});
        TextEdit opSelect = this.getControl(F_OPERATION_KEY);
        opSelect.addButtonClickListener(this);
        addItemClickListeners(new String[]{"advcontoolbarap"});
        EntryGrid grid = getControl(entryKey);
        grid.addRowClickListener(this);
        // The package data listener lets the lock column's options be built for each row instead
        // of being fixed in the form.
        grid.addPackageDataListener(this::handlePackageDataEvent);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object value = getView().getFormShowParameter().getCustomParams().get(VALUE);
        // Anything other than a List in "value" is treated as no items, so the grid stays empty.
        List<Map<String, Object>> items = value instanceof List ? (List<Map<String, Object>>) value : new ArrayList<>();
        if (items != null && items.size() > 0) {
            Set<String> lockIds = getLockItemIds();
            // The original lock values are cached once here, and only when some items come from
            // the base metadata.
            initOriItemLockMap(lockIds);
            IDataModel model = getModel();
            // Rows are created in one batch; rowIndexs[i] is the model index for the i-th incoming
            // item, so three items give three indexes in list order.
            int[] rowIndexs = model.batchCreateNewEntryRow(entryKey, items.size());
            int i = 0;
            for (Map<String, Object> item : items) {
                model.setValue("fid", item.get("Id"), rowIndexs[i]);
                model.setValue("fkey", item.get("Key"), rowIndexs[i]);
                model.setValue(F_OPERATION_KEY, item.get("OperationKey"), rowIndexs[i]);
                model.setValue("ftitle", item.get("Title"), rowIndexs[i]);
                model.setValue(KEY_LOCK, item.get("Lock"), rowIndexs[i]);
                model.setValue("visible", item.get("Visible"), rowIndexs[i]);
                // Inherited items keep their key and operation read-only, while title, lock and
                // visibility stay editable.
                if (lockIds.contains((String) item.get("Id"))) {
                    getView().setEnable(false, i, new String[]{"fkey", F_OPERATION_KEY});
                }
                i++;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Control keys are lower-cased before the switch, so "btnOK" and "btnok" reach the same
        // case.
        String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        switch (key) {
            case F_OPERATION_KEY:
                showOperationSelector(evt);
                break;
            case "btnok":
                returnData();
                break;
        }
    }

    private void showOperationSelector(EventObject evt) {
        // The context list and designer identifiers are forwarded unchanged from this dialog's own
        // show parameters to the selector form.
        List<Object> context = (List<Object>) this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_operationselect");
        parameter.setCustomParam(CONTEXT, context);
        parameter.setCustomParam(
            "fromProFormDesigner", getView().getFormShowParameter().getCustomParam("fromProFormDesigner"));
        parameter.setCustomParam(
            "designerEntityId", getView().getFormShowParameter().getCustomParam("designerEntityId"));
        parameter.setCustomParam("lastEntityVersion", getView().getFormShowParameter().getCustomParam("lastEntityVersion"));
        // Callback id "selectOperation" routes the selector's result to closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "selectOperation"));
        parameter.setCustomParam("designerPageId", getView().getFormShowParameter().getCustomParam("designerPageId"));
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A selector closed without a choice returns null and leaves the row unchanged.
        if (evt.getReturnData() == null) {
            return;
        }
        String actionId = evt.getActionId();
        if ("selectOperation".equalsIgnoreCase(actionId)) {
            Object retData = evt.getReturnData();
            AbstractGrid grid = getView().getControl(entryKey);
            // The chosen operation goes into the row focused in the grid when the selector closes.
            int rowKey = grid.getEntryState().getFocusRow();
            // A single Map result supplies its "value" directly; otherwise the result is treated
            // as a list and only its first element's "value" is used, so a two-element selection
            // keeps the first.
            if (retData instanceof Map) {
                this.getModel().setValue(F_OPERATION_KEY, (String) ((Map<String, Object>) retData).get(VALUE), rowKey);
            }
            else {
                this.getModel().setValue(F_OPERATION_KEY, ((Map<String, Object>) ((List<Object>) retData).get(0)).get(VALUE), rowKey);
            }
        }
    }

    private void returnData() {
        // allItems starts with the keys used by other items' dropdown menus and then grows with
        // each accepted row, so duplicate keys within this grid are rejected too.
        Set<String> allItems = new HashSet<>(16);
        String itemId = (String) this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID);
        List<Object> context = (List<Object>) this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
        // context[1] is read as the form's items. The item being edited, matched by itemId, is
        // skipped so that its own old keys do not count as clashes.
        if (context.size() >= 2 && context.get(1) instanceof List) {
            List<Map<String, Object>> formItems = (List<Map<String, Object>>) context.get(1);
            formItems.forEach(formItem -> {
                List<Map<String, Object>> dropdownItems = (List<Map<String, Object>>) formItem.get("DropdownItems");
                if (dropdownItems != null && !dropdownItems.isEmpty() && !itemId.equals(formItem.get("Id"))) {
                    dropdownItems.forEach(dropdownItem -> {
                        if (dropdownItem.containsKey("Key")) {
                            allItems.add((String) dropdownItem.get("Key"));
                        }
                    });
                }
            });
        }
        // controlKeys holds the keys of form controls and of other items' dropdown and tab page
        // operation items, taken from context[3].
        Set<String> controlKeys = getControlKeys(context);
        List<DropdownItem> currItems = new ArrayList<>(10);
        IDataModel model = getModel();
        int rowCount = model.getEntryRowCount(entryKey);
        for (int i = 0; i < rowCount; i++) {
            String key = (String) model.getValue("fkey", i);
            String title = (String) model.getValue("ftitle", i);
            String opkey = (String) model.getValue(F_OPERATION_KEY, i);
            String lock = (String) model.getValue(KEY_LOCK, i);
            String visible = (String) model.getValue("visible", i);
            // A missing visibility value is sent as an empty string, while lock and operation key
            // may stay null.
            if (visible == null) {
                visible = "";
            }
            String id = (String) model.getValue("fid", i);
            // Key and title are both required. The first row that fails any check stops the save
            // with a tip showing the 1-based row number, so index 2 reports row 3, and the dialog
            // stays open.
            if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(title)) {
                DropdownItem item = new DropdownItem(key, title, null, opkey, null, lock, visible);
                if (allItems.contains(item.getKey())) {
                    getView().showTipNotification(String.format(
                        ResManager.loadKDString("第%s行，Key已存在，请修改后重试。", "TabPageOperationPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]), i + 1));
                    return;
                }
                if (controlKeys.contains(item.getKey())) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行，标识在单据中已存在，请修改后再试。",
                        "DropdownMenuEditPlugin_9",BOS_DESIGNER_PLUGIN,new Object[0]), i + 1));
                    return;
                }
                // The id comes from the hidden fid column, so an edited item keeps its identity.
                item.setId(id);
                allItems.add(item.getKey());
                currItems.add(item);
            } else {
                getView().showTipNotification(String.format(ResManager.loadKDString("第%s行，存在空数据，请填写。", "TabPageOperationPlugin_0",BOS_DESIGNER_PLUGIN,new Object[0]), i + 1));
                return;
            }
        }
        // 生成{Items:[...]}
        DropdownMenuJsonSerializer dropdownJson = new DropdownMenuJsonSerializer();
        dropdownJson.setItems(currItems);
        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(DropdownMenuJsonSerializer.class));
        // The binder receives the wrapper's entity type so that the DropdownItem values in its
        // Items collection can be serialized as maps.
        DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
        Map<String, Object> mapCombo = serializer.serializeToMap(dropdownJson, null);
        Map<String, Object> para = new HashMap<>();
        para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        // If the serialized map has no "Items" entry, the raw DropdownItem list is returned
        // instead.
        para.put(VALUE, mapCombo.containsKey("Items") ? mapCombo.get("Items") : currItems);
        // The parent receives the new value together with itemId, metaType and propertyName copied
        // from this dialog's params.
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    /**
     * Wrapper whose only property is the item list; the annotation gives the ORM the element type
     * the serializer needs to write the list under Items.
     */
    public static class DropdownMenuJsonSerializer {

        private List<DropdownItem> items = new ArrayList<> ();
        @CollectionPropertyAttribute(collectionItemPropertyType = DropdownItem.class)
        public List<DropdownItem> getItems() {
            return items;
        }

        public void setItems(List<DropdownItem> items) {
            this.items = items;
        }
    }

    /**
     * 表格行选中事件
     *
     * @param evt 事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A negative row index means no data row was clicked, so the delete button state is left
        // unchanged.
        if (evt.getRow() < 0) {
            return;
        }
        // 检查是否为内置项，内置项不允许删除
        Set<String> lockItemIds = getLockItemIds();
        IDataModel model = getModel();
        // Base items cannot be deleted. btndel is disabled for them and re-enabled for every other
        // row, and the check runs again on each click.
        if (lockItemIds.contains((String) model.getValue("fid", evt.getRow()))) {
            getView().setEnable(false, new String[]{"btndel"});
        }
        else {
            getView().setEnable(true, new String[]{"btndel"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the foperationkey toolbar item is handled; other toolbar keys have no effect here.
        String key = evt.getItemKey();
        switch (key) {
            case F_OPERATION_KEY:
                showOperationSelector(evt);
                break;
        }
    }

    /**
     * 获取单据中所有控件的key
     */
    private Set<String> getControlKeys(List<Object> context) {
        Set<String> controlKeys = new HashSet<>(16);
        // Nothing is collected unless context has at least four entries and context[3] is a list;
        // otherwise the set is empty.
        if (context != null && context.size() >= 4 && context.get(3) instanceof List) {
            List<Map<String, Object>> formMetaItems = (List<Map<String, Object>>) context.get(3);
            String itemId = (String) this.getView().getFormShowParameter().getCustomParams().get("itemId");
            formMetaItems.forEach(item -> {
                // Every item's own Key is added, including the item being edited.
                addControlKey(controlKeys, item);
                String id = item == null || item.get("Id") == null ? "" : (String) item.get("Id");
                // DropdownItems
                List<Map<String, Object>> dropDownItems = (List<Map<String, Object>>) item.get("DropdownItems");
                addDropDownItems(controlKeys, dropDownItems, itemId, id);
                // TabPageOperationItems
                List<Map<String, Object>> tabOperateItems = (List<Map<String, Object>>) item.get("TabPageOperationItems");
                addDropDownItems(controlKeys, tabOperateItems, itemId, id);
            });
        }
        return controlKeys;
    }

    /**
     * Sub-item keys are added only when itemId is known and differs from the owning item's id, so
     * the edited tab page's own operation items never count as clashes.
     */
    private void addDropDownItems(Set<String> controlKeys, List<Map<String, Object>> dropDownItems, String itemId, String id) {
        if (controlKeys == null) {
            return;
        }
        if (dropDownItems != null && !dropDownItems.isEmpty()) {
            if (itemId != null && !itemId.equals(id)) {
                dropDownItems.forEach(dropDownItem -> addControlKey(controlKeys, dropDownItem));
            }
        }
    }

    private void addControlKey(Set<String> controlKeys, Map<String, Object> item) {
        if (controlKeys == null) {
            return;
        }
        // Null or blank keys are skipped.
        String key = item == null ? "" : (String) item.get("Key");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(key)) {
            controlKeys.add(key);
        }
    }

    /**
     * 获取基类操作项id
     *
     * @return 基类操作项ids
     */
    private Set<String> getLockItemIds() {
        // The entity id comes from the parent designer view; without it, no items are treated as
        // locked.
        String entityId = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("id");
        if (StringUtils.isEmpty(entityId)) {
            return Collections.emptySet();
        }
        // Asks ExtensibleDao for the base ids of TabPageOperationItems under this item. The result
        // decides which rows lose their key, operation and delete controls.
        return ExtensibleDao.getBasePropIds(getPageCache(), MetaCategory.Entity, MetaCategory.Form, entityId,
            (String)getView().getFormShowParameter().getCustomParam("itemId"),"TabPageOperationItems",true, null);
    }

    /**
     * 绑定数据之后
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        // 多选下拉框必须设置动态属性
        clientViewProxy.invokeControlMethod(entryKey, "setColEditorProp", new Object[]{KEY_LOCK,"isDynamicOption",true});
        EntryGrid grid = getView().getControl(entryKey);
        // 设置多选下拉框字段不支持排序和筛选
        grid.setColumnProperty(KEY_LOCK, "sort", false);
        grid.setColumnProperty(KEY_LOCK, "filter", false);
    }


    /**
     * 处理组合字段数据包事件
     *
     * @param packageDataEvent 包数据事件
     */
    private void handlePackageDataEvent(PackageDataEvent packageDataEvent) {
        Object ctl = packageDataEvent.getSource();
        int rowIndex = packageDataEvent.getRowIndex();
        // 仅处理锁定多选下拉列
        if (ctl instanceof Control && "lock".equals(((Control) ctl).getKey())) {
            // The cache is empty when no base items were found, and then every option stays
            // enabled.
            String cache = getPageCache().get(ORI_ITEM_LOCK_CACHE);
            Map<String, Object> map = kd.bos.dataentity.utils.StringUtils.isNotBlank(cache) ? SerializationUtils.fromJsonString(cache, Map.class) : new HashMap<>(16);
            packageDataEvent.setComboList(getComboItemsForMultiCombo(rowIndex, map));
        }
    }

    /**
     * 获取多选下拉框需要的特殊ComboItems字段列表
     *
     * @param rowIndex    行索引
     * @param map         原始项id与锁定值的映射
     * @return combo item对象
     */
    private List<Object> getComboItemsForMultiCombo(int rowIndex, Map<String, Object> map) {
        // 当前行的项id
        String id = (String) getModel().getValue("fid", rowIndex);
        // The five lock options are fixed: new, edit, view, submit and audit. Each one is checked
        // against the original lock string of the row's item.
        return Arrays.asList(
            createComboItem(ResManager.loadKDString("新增锁定", "DropdownMenuEditPlugin_4", BOS_DESIGNER_PLUGIN, new Object[0]), "new", id, map),
            createComboItem(ResManager.loadKDString("修改锁定", "DropdownMenuEditPlugin_5", BOS_DESIGNER_PLUGIN, new Object[0]), "edit", id, map),
            createComboItem(ResManager.loadKDString("查看锁定", "DropdownMenuEditPlugin_6", BOS_DESIGNER_PLUGIN, new Object[0]), "view", id, map),
            createComboItem(ResManager.loadKDString("提交锁定", "DropdownMenuEditPlugin_7", BOS_DESIGNER_PLUGIN, new Object[0]), "submit", id, map),
            createComboItem(ResManager.loadKDString("审核锁定", "DropdownMenuEditPlugin_8", BOS_DESIGNER_PLUGIN, new Object[0]), "audit", id, map)
        );
    }

    /**
     * 获取多选下拉框
     *
     * @param localeString 名称
     * @param value value
     * @return combo item对象
     */
    private ComboItem createComboItem(String localeString, String value, String id, Map<String, Object> map) {
        ComboItem item = new ComboItem(new LocaleString(localeString), value);
        // Rows whose id is not in the cached map, such as newly added items, get every option
        // enabled.
        if (!map.containsKey(id)) {
            item.setDisable(false);
            return item;
        }
        String locks = (String) map.get(id);
        // An option is disabled when the original lock text contains its value. For example, an
        // original lock holding "submit" disables the submit option for that row.
        item.setDisable(StringUtils.isNotEmpty(locks) && locks.contains(value));
        return item;
    }

    private void initOriItemLockMap(Set<String> lockIds) {
        if (lockIds == null || lockIds.isEmpty()) {
            return;
        }
        String entityId = (String) getView().getParentView().getFormShowParameter().getCustomParam("id");
        if (StringUtils.isEmpty(entityId)) {
            return;
        }
        AbstractMetadata metaData = MetadataDao.readMeta(entityId, MetaCategory.Form);
        // Lock values are read from the master form metadata found through getMasterId, so the
        // cache reflects the base definition of the tab page.
        FormMetadata masterMetaData = (FormMetadata) MetadataDao.readMeta(metaData.getMasterId(), MetaCategory.Form);
        ControlAp<?> controlAp = masterMetaData.getItem((String) getView().getFormShowParameter().getCustomParam("itemId"));
        if (controlAp instanceof TabPageAp) {
            List<DropdownItem> tabPageOperationItems = ((TabPageAp) controlAp).getTabPageOperationItems();
            if (tabPageOperationItems != null && tabPageOperationItems.size() > 0) {
                Map<String, String> lockMap = new HashMap<>(tabPageOperationItems.size());
                for (DropdownItem item : tabPageOperationItems) {
                    // Ids map to raw lock strings. The map is stored as JSON because the page
                    // cache holds strings and is read again when lock column data is packaged.
                    lockMap.put(item.getId(), item.getLock());
                }
                getPageCache().put(ORI_ITEM_LOCK_CACHE, SerializationUtils.toJsonString(lockMap));
            }
        }
    }
}
