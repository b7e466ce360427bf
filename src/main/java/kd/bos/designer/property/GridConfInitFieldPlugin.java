/*
 * Lets a designer choose which columns of an entry grid are shown when the form first opens.
 * afterCreateNewData loads the form and entity metadata for the selected grid and builds a tree of
 * InitGridRow nodes from its fields, field groups, containers and operation columns. It flattens
 * that tree into entry rows with a checked flag, reading earlier choices from the "value"
 * parameter. Rows for mandatory fields are locked as checked, and their indexes are kept as JSON
 * in the page cache so the show-all and hide-all toolbar items skip them. On OK, only the
 * unchecked columns are returned to the parent as {fieldkey, isvisible} maps.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.GridFlatPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldContainerAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.OperationColumnAp;
import kd.bos.util.CollectionUtils;

/**
 * 列表组件: 初始化字段设置
 */
public class GridConfInitFieldPlugin extends AbstractFormPlugin {
    private static final String CONTEXT = "context";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String VALUE = "value";
    private static final String FIELD_NAME = "fieldname";
    private static final String FIELD_KEY = "fieldkey";
    private static final String CHECKED = "checked";
    private static final String IS_VISIBLE = "isvisible";
    private static final String KEY_BUTTON_ALL_SHOW = "btnallshow";
    private static final String KEY_BUTTON_ALL_HIDE = "btnallhide";
    private static final String KEY_BUTTON_CANCEL = "btncancel";
    private static final String KEY_BUTTON_OK = "btnok";
    private static final String KEY_ADVCON_TOOLBARAP = "advcontoolbarap";
    /**
     * This page-cache entry links afterCreateNewData, which writes the locked row indexes, with
     * toggleButton, which reads them.
     */
    private static final String MI_ROW_INDEX = "miRowIndex";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(KEY_BUTTON_CANCEL, KEY_BUTTON_OK);
        this.addItemClickListeners(KEY_ADVCON_TOOLBARAP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Item keys are lowercased first, so the lowercase constants match whatever case the
        // toolbar uses.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case KEY_BUTTON_ALL_HIDE:
                this.toggleButton(CHECKED, false);
                break;
            case KEY_BUTTON_ALL_SHOW:
                this.toggleButton(CHECKED, true);
                break;
            default:
                break;
        }
    }

    private void toggleButton(String fieldName, boolean isOpen) {
        // Sets the named field on every row except the locked mandatory rows kept in the page
        // cache. For example, with five rows and cached indexes [2], only rows 0, 1, 3 and 4
        // change, and row 2 stays checked. With no cache entry, every row changes.
        int rowCount = getModel().getEntryRowCount(ENTRY_ENTITY);

        String miRowIndexStr = this.getPageCache().get(MI_ROW_INDEX);
        List<Integer> miRowIndexes = new ArrayList<>(10);
        if (StringUtils.isNotBlank(miRowIndexStr)) {
            miRowIndexes = SerializationUtils.fromJsonStringToList(miRowIndexStr, Integer.class);
        }
        for (int i = 0; i < rowCount; i++) {
            if (!miRowIndexes.contains(i)) {
                getModel().setValue(fieldName, isOpen, i);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        PropertyEditHelper propertyEditHelper = new PropertyEditHelper();

        // Earlier choices are a list of {fieldkey, isvisible} maps in the same shape
        // returnDataToParent produces. A missing or non-list parameter is treated as no earlier
        // choices, so every column defaults to visible.
        List<Map<String, Object>> columValues = new ArrayList<>(10);
        Object paramValue = propertyEditHelper.getParamValue(this.getView(), VALUE);
        if (paramValue instanceof List) {
            columValues = (List) propertyEditHelper.getParamValue(this.getView(), VALUE);
        }

        List<InitGridRow> initGridRows = this.getGridColumn(propertyEditHelper);
        if (CollectionUtils.isNotEmpty(initGridRows)) {
            int rowIndex = 0;
            // Only top-level nodes get batch-created rows. Rows for group children are inserted
            // later by insertIntoEntry.
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, initGridRows.size());

            List<Integer> miRowIndexes = new ArrayList<>(10);
            for (InitGridRow initGridRow : initGridRows) {
                // Each call returns how many rows its subtree filled, so the next top-level node
                // starts past them. A group with two leaf children returns 3, which moves rowIndex
                // on by 3.
                rowIndex += insertIntoEntry(initGridRow, rowIndex, columValues, miRowIndexes);
            }
            if (!miRowIndexes.isEmpty()) {
                // The locked indexes are cached only when there are some. Otherwise toggleButton
                // finds no entry and changes every row.
                this.getPageCache().put(MI_ROW_INDEX, SerializationUtils.toJsonString(miRowIndexes));
            }
        }
    }

    /**
     * 获取表格的子字段
     */
    private List<InitGridRow> getGridColumn(PropertyEditHelper propertyEditHelper) {
        // The "context" parameter only acts as a gate here: if it is missing or empty, no rows are
        // built and the grid stays empty.
        List<Map<String, Object>> context = new ArrayList<>(10);
        Object paramValue = propertyEditHelper.getParamValue(this.getView(), CONTEXT);
        if (paramValue instanceof List) {
            context = (List) paramValue;
        }
        if (CollectionUtils.isEmpty(context)) {
            return new ArrayList<>(0);
        }

        EntityMetadata entityMeta = null;
        // Entity metadata is optional. Without it, entityItems stays empty and no field is treated
        // as mandatory.
        if (propertyEditHelper.getEntityMeta(this.getView()) != null) {
            entityMeta = EntityMetadataUtil.getEntityMetadata(propertyEditHelper.getEntityMeta(this.getView()));
            entityMeta.createIndex(true);
        }

        List<EntityItem<?>> entityItems = new ArrayList<>(10);

        FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(propertyEditHelper.getFormMeta(this.getView()));
        formMetadata.createIndex();

        List<ControlAp<?>> items = formMetadata.getItems();
        for (ControlAp<?> item : items) {

            if (!(item instanceof EntryAp)) {
                continue;
            }

            List<ControlAp<?>> gridItems = ((ContainerAp) item).getItems();
            String itemId = propertyEditHelper.getItemId(this.getView());
            // Only the entry grid whose id equals the edited item's id is used. If none matches,
            // the result is empty.
            if (StringUtils.equals(itemId, item.getId())) {
                // 先移除无用字段 
                this.removeInvisibleItem(gridItems);

                if (entityMeta != null) {
                    EntryEntity entryEntity = entityMeta.getEntryById(item.getId());
                    if (entryEntity != null) {
                        entityItems = entryEntity.getItems();
                    }
                }
                // Top-level rows are the grid's direct children, so the grid's own id is passed as
                // the parent id to match.
                return this.buildGridRows(gridItems, itemId, entityItems);
            }
        }
        return new ArrayList<>(0);
    }

    /**
     * 构建自定义结构的树 InitGridRow
     */
    private List<InitGridRow> buildGridRows(List<ControlAp<?>> items, String entryApId, List<EntityItem<?>> entityItems) {
        // Builds one node per direct child of entryApId, keeping the order of items. The parent-id
        // check means a group's members are skipped at the top level and appear only under the
        // group, because recursion passes the group's id.
        List<InitGridRow> currentFields = new ArrayList<>(items.size());
        boolean mustInput;
        for (ControlAp<?> ctlAp : items) {
            // 只处理当前分录下的字段、字段组、字段容器和操作列
            if (!(ctlAp instanceof EntryFieldAp) && !(ctlAp instanceof EntryFieldGroupAp) && !(ctlAp instanceof EntryFieldContainerAp) && !(ctlAp instanceof OperationColumnAp)
                || !Objects.equals(entryApId, ctlAp.getParentId())) {
                continue;
            }
            // 跳过隐藏或初始化时不可见的字段
            if (ctlAp.isHidden() || ctlAp.isInvisible() || !ctlAp.getVisible().contains("init")) {
                continue;
            }
            LocaleString name = ctlAp.getName();
            String key = ctlAp.getKey();
            mustInput = false;
            // Only plain fields can be mandatory. The matching Field is found by its field id
            // among the entry's entity items, so groups, containers and operation columns are
            // never locked.
            if (ctlAp instanceof EntryFieldAp) {
                for (EntityItem<?> item : entityItems) {
                    String fieldId = ((EntryFieldAp) ctlAp).getFieldId();
                    if (item instanceof Field && StringUtils.equals(fieldId, item.getId())) {
                        mustInput = ((Field<?>) item).isMustInput();
                    }
                }
            }
            InitGridRow bean = new InitGridRow(name, key);
            bean.setMustInput(mustInput);
            // Groups become parent nodes whose children are their own qualifying items. Containers
            // and operation columns stay leaves.
            if (ctlAp instanceof EntryFieldGroupAp) {
                EntryFieldGroupAp fieldGroupAp = (EntryFieldGroupAp) ctlAp;
                bean.setChildren(buildGridRows(fieldGroupAp.getItems(), ctlAp.getId(), entityItems));
            }
            currentFields.add(bean);
        }
        return currentFields;
    }

    
    /**
     * 把初始化的行信息设置到子实体对应的行上 
     */
    private int insertIntoEntry(InitGridRow initGridRow, int rowIndex, List<Map<String, Object>> columValues, List<Integer> miRowIndexes) {
        // Writes the node into row rowIndex and then writes its children into newly inserted rows,
        // depth first. The return value is this node's row plus all rows filled by its
        // descendants, which afterCreateNewData uses to move to the next free row.
        int insertRows = 1;
        this.getModel().setValue(FIELD_NAME, initGridRow.getFieldName(), rowIndex);
        this.getModel().setValue(FIELD_KEY, initGridRow.getFieldKey(), rowIndex);
        if (initGridRow.isMustInput()) {
            // A mandatory field's checkbox is disabled and its index recorded, so neither the user
            // nor toggleButton can uncheck it.
            this.getView().setEnable(false, rowIndex, CHECKED);
            miRowIndexes.add(rowIndex);
        }

        if (CollectionUtils.isNotEmpty(columValues)) {
            for (Map<String, Object> columValue : columValues) {
                String key = initGridRow.getFieldKey();
                if (StringUtils.equals(key, String.valueOf(columValue.get(FIELD_KEY)))) {
                    // A column is hidden only when an earlier entry with the same fieldkey holds
                    // the exact string "false". Keys that are no longer in the grid are ignored.
                    if ("false".equals(columValue.get(IS_VISIBLE))) {
                        initGridRow.setVisible(Boolean.FALSE);
                    }
                }
            }
        }
        // Mandatory fields are always checked, even if an earlier choice hid them.
        this.getModel().setValue(CHECKED, initGridRow.isVisible() || initGridRow.isMustInput(), rowIndex);
        List<InitGridRow> childrenList = initGridRow.getChildren();
        if (!CollectionUtils.isEmpty(childrenList)) {
            for (InitGridRow item : childrenList) {
                // The child goes into the row index that insertEntryRow returns, not a computed
                // one.
                int insertEntryRow = this.getModel().insertEntryRow(ENTRY_ENTITY, rowIndex + insertRows - 1);
                insertRows += insertIntoEntry(item, insertEntryRow, columValues, miRowIndexes);
            }
        }
        return insertRows;
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // OK is matched ignoring case, while cancel must match exactly.
        if (KEY_BUTTON_OK.equalsIgnoreCase(key)) {
            returnDataToParent();
        } else if (KEY_BUTTON_CANCEL.equals(key)) {
            this.getView().close();
        }
    }

    private void returnDataToParent() {
        // Reports only the hidden columns: any row whose checked value is not "true" becomes a map
        // of its fieldkey with isvisible set to that string. Visible columns are left out, and
        // insertIntoEntry treats a missing key as visible. An empty grid closes the view without
        // returning anything.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<Map<String, Object>> value = new ArrayList<>(10);
        Map<String, Object> para = new HashMap<>(16);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getView().close();
            return;
        }
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject dynamicObject : entryEntity) {
                String checked = dynamicObject.getString(CHECKED);
                // A null checked value is skipped. Boolean.parseBoolean makes any other value
                // except a case-insensitive "true" count as unchecked.
                if (checked != null && !Boolean.parseBoolean(checked)) {
                    Map<String, Object> map = new HashMap<>(3);
                    map.put(FIELD_KEY, dynamicObject.getString(FIELD_KEY));
                    map.put(IS_VISIBLE, checked);
                    value.add(map);
                }
            }
        }
        para.put(VALUE, value);
        para.put("itemId", customParams.get("itemId"));
        para.put("metaType", customParams.get("metaType"));
        para.put("propertyName", customParams.get("propertyName"));
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    /**
     * 移除无用字段
     */
    private void removeInvisibleItem(List<ControlAp<?>> gridItems) {
        // Removes controls that should never be listed: the seq column, invisible or hidden items
        // and flat panels. It changes the list passed in, and does nothing for a null or empty
        // list.
        if (CollectionUtils.isNotEmpty(gridItems)) {
            Iterator<ControlAp<?>> iterator = gridItems.iterator();
            while (iterator.hasNext()) {
                ControlAp<?> controlAp = iterator.next();
                String key = controlAp.getKey();
                if ("fseq".equals(key) || controlAp.isInvisible() || controlAp.isHidden() || controlAp instanceof GridFlatPanelAp) {
                    iterator.remove();
                }

            }
        }
    }

    /**
     * A node of the column tree. It holds the display name and key, whether it starts visible,
     * whether it is mandatory, and its children, which are filled only for field groups.
     */
    private static class InitGridRow {
        private LocaleString fieldName;
        private String fieldKey;
        /**
         * Starts true, so a column is visible unless an earlier choice says "false".
         */
        private boolean isVisible = true;
        private boolean mustInput;
        private List<InitGridRow> children = new ArrayList<>();

        public InitGridRow(LocaleString fieldName, String fieldKey) {
            this.fieldName = fieldName;
            this.fieldKey = fieldKey;
        }

        public List<InitGridRow> getChildren() {
            return children;
        }

        public void setChildren(List<InitGridRow> children) {
            this.children = children;
        }

        public LocaleString getFieldName() {
            return fieldName;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public boolean isVisible() {
            return isVisible;
        }

        public void setVisible(boolean visible) {
            isVisible = visible;
        }

        public boolean isMustInput() {
            return mustInput;
        }

        public void setMustInput(boolean mustInput) {
            this.mustInput = mustInput;
        }
    }
}
