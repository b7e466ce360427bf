/*
 * Drives a dialog where a designer picks which columns of one grid stay frozen at the left edge
 * (isfreeze) and which stay frozen at the right edge (isfreezer). On creation it rebuilds the form
 * metadata passed in the context parameter and finds the grid whose id matches the edited item. It
 * then fills one entry row per visible column and restores earlier choices from the value
 * parameter. While the user edits, checks cascade so left freezing always covers a run starting at
 * the first row, right freezing a run ending at the last row, and no row holds both. The OK button
 * sends the rows back to the parent as string maps and closes.
 */
package kd.bos.designer.property;

import dm.jdbc.util.StringUtil;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.GridFlatPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.mcontrol.mobtable.MobTableAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.metadata.report.ReportListAp;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.util.CollectionUtils;

public class MobileGridFieldsControlPlugin extends AbstractFormPlugin {

    private static final String CONTEXT = "context";

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String VALUE = "value";

    private static final String LIST_NAME = "listname";

    private static final String IS_FREEZE = "isfreeze";

    private static final String IS_FREEZER = "isfreezer";

    /**
     * Entry field and map key holding a column's identifier: the list field id for list columns,
     * otherwise the control key. Saved values are matched to columns on this key.
     */
    private static final String FREEZE_LIST_KEY = "freezelistkey";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] {"btnok"});
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
        String modelType = propertyEditHelper.getModelType(this.getView());
        // Outside the form designer, and for report models, the left-freeze column gets a
        // localized header and the right-freeze column is hidden, so only left freezing can be set
        // there.
        if (!propertyEditHelper.isFormDesigner(this.getView()) || StringUtils.equalsIgnoreCase("ReportFormModel", modelType)) {
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            String name = ResManager.loadKDString("\u5217\u51bb\u7ed3", "MobileGridFieldsControlPlugin_0", "bos-designer-plugin");
            entryGrid.setColumnProperty(IS_FREEZE, "header", name);
            this.getView().setVisible(false, IS_FREEZER);
        }

        String itemId = propertyEditHelper.getItemId(this.getView());
        Map<String, List<ControlAp<?>>> gridColumn = getGridColumn(propertyEditHelper);
        List<Map<String, Object>> columValues = new ArrayList<>(10);
        // Earlier selections arrive as a list of maps keyed like the entry fields. Any other type
        // leaves the list empty, so every row starts unset.
        Object paramValue = propertyEditHelper.getParamValue(this.getView(), VALUE);
        if (paramValue instanceof List) {
            columValues = (List<Map<String, Object>>)propertyEditHelper.getParamValue(this.getView(), VALUE);
        }

        List<ControlAp<?>> controlAps = gridColumn.get(itemId);
        // If no grid matched the item id, no rows are created and the dialog shows an empty entry.
        if (CollectionUtils.isNotEmpty(controlAps)) {

            // setFreeze and setFreezer address entry row i by the index of column i, so the new
            // rows must match controlAps in count and order.
            this.getModel().clearNoDataRow();
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, controlAps.size());

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // setFreeze is the only step that writes the column key and name into the rows;
            // setFreezer writes just isfreezer.
            setFreeze(controlAps, entryEntity, columValues);
            setFreezer(controlAps, entryEntity, columValues);
        }
    }

    /**
     * Returns a map with at most one entry, keyed by the edited item id, holding that grid's
     * visible columns. It is empty when the context parameter is missing or not a list, or when no
     * grid container has that id.
     */
    private Map<String, List<ControlAp<?>>> getGridColumn(PropertyEditHelper propertyEditHelper) {
        List<Map<String, Object>> context = new ArrayList<>(10);
        Object paramValue = propertyEditHelper.getParamValue(this.getView(), CONTEXT);
        if (paramValue instanceof List) {
            context = (List<Map<String, Object>>)paramValue;
        }

        Map<String, List<ControlAp<?>>> map = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(context)) {
            FormMetadata formMetadata = FormTreeBuilder.deserialzeFormMetadata(context);
            formMetadata.createIndex();
            List<ControlAp<?>> items = formMetadata.getItems();

            for (ControlAp<?> item : items) {
                // Only mobile tables, list grids, entry grids and report lists are searched; their
                // children are treated as the columns.
                if (item instanceof MobTableAp || item instanceof ListGridViewAp || item instanceof EntryAp
                    || item instanceof ReportListAp) {
                    List<ControlAp<?>> gridItems = ((ContainerAp)item).getItems();

                    String itemId = propertyEditHelper.getItemId(this.getView());
                    if (StringUtil.equals(itemId, item.getId())) {
                        // Hidden and sequence columns are dropped before storing, so they get no
                        // row in the dialog.
                        removeInvisibleItem(gridItems);
                        map.put(itemId, gridItems);
                    }
                }
            }

        }
        return map;
    }

    /**
     * Fills key and name for every row and restores left freezing as a prefix. The backward pass
     * walks from the last column, copying each saved isfreeze, until it meets a column saved as
     * frozen; that index ends the frozen run. The forward pass then marks rows 0 through index as
     * frozen. Example: five columns with column 2 saved frozen: the backward pass visits 4, 3 and
     * 2, stops with index 2, and rows 0, 1 and 2 become true. Between them the two passes touch
     * every row, so all keys and names get set.
     */
    private void setFreeze(List<ControlAp<?>> controlAps, DynamicObjectCollection entryEntity,
        List<Map<String, Object>> columValues) {
        int index = 0;
        boolean isFreeeze = false;
        for (int i = controlAps.size() - 1; i >= 0; i--) {

            String key = controlAps.get(i).getKey();
            if (controlAps.get(i) instanceof ListColumnAp) {
                key = ((ListColumnAp)controlAps.get(i)).getListFieldId();
            }

            ((DynamicObject)entryEntity.get(i)).set(FREEZE_LIST_KEY, key);
            ((DynamicObject)entryEntity.get(i)).set(LIST_NAME, controlAps.get(i).getName());

            if (CollectionUtils.isNotEmpty(columValues)) {
                for (Map<String, Object> columValue : columValues) {
                    if (StringUtil.equals(key, String.valueOf(columValue.get(FREEZE_LIST_KEY)))) {
                        // Saved flags are strings, because returnDataToParent stores getString
                        // values, so they are parsed here; the raw value is also copied into the
                        // row.
                        isFreeeze = Boolean.parseBoolean((String)columValue.get(IS_FREEZE));
                        ((DynamicObject)entryEntity.get(i)).set(IS_FREEZE, columValue.get(IS_FREEZE));
                        if (isFreeeze) {
                            index = i;
                            break;
                        }
                    }
                }
            }
            if (isFreeeze) {
                break;
            }
        }

        for (int j = 0; j <= index; j++) {
            String key = controlAps.get(j).getKey();
            if (controlAps.get(j) instanceof ListColumnAp) {
                key = ((ListColumnAp)controlAps.get(j)).getListFieldId();
            }
            ((DynamicObject)entryEntity.get(j)).set(FREEZE_LIST_KEY, key);
            ((DynamicObject)entryEntity.get(j)).set(LIST_NAME, controlAps.get(j).getName());
            // index stays 0 both when nothing was saved as frozen and when only the first column
            // was, so row 0 takes its saved value instead of a forced true.
            if (index == 0) {
                for (Map<String, Object> columValue : columValues) {
                    if (StringUtil.equals(key, String.valueOf(columValue.get(FREEZE_LIST_KEY)))) {
                        ((DynamicObject)entryEntity.get(j)).set(IS_FREEZE, columValue.get(IS_FREEZE));
                        break;
                    }
                }
            } else {
                ((DynamicObject)entryEntity.get(j)).set(IS_FREEZE, Boolean.TRUE);
            }

        }
    }

    /**
     * Mirror of setFreeze for right freezing, kept as a suffix. The forward pass stops at the
     * first column saved with isfreezer true and never checks the last column; index defaults to
     * the last row. The backward pass then marks rows index through the end. Example: five columns
     * with column 3 saved: index becomes 3, and rows 3 and 4 are set true.
     */
    private void setFreezer(List<ControlAp<?>> controlAps, DynamicObjectCollection entryEntity,
        List<Map<String, Object>> columValues) {
        int index = controlAps.size() - 1;
        boolean isFreezer = false;
        for (int i = 0; i < controlAps.size() - 1; i++) {

            String key = controlAps.get(i).getKey();
            if (controlAps.get(i) instanceof ListColumnAp) {
                key = ((ListColumnAp)controlAps.get(i)).getListFieldId();
            }

            if (CollectionUtils.isNotEmpty(columValues)) {
                for (Map<String, Object> columValue : columValues) {
                    if (StringUtil.equals(key, String.valueOf(columValue.get(FREEZE_LIST_KEY)))) {
                        isFreezer = Boolean.parseBoolean((String)columValue.get(IS_FREEZER));
                        ((DynamicObject)entryEntity.get(i)).set(IS_FREEZER, columValue.get(IS_FREEZER));
                        if (isFreezer) {
                            index = i;
                            break;
                        }
                    }
                }
            }
            if (isFreezer) {
                break;
            }
        }

        for (int j = controlAps.size() - 1; j >= index; j--) {
            String key = controlAps.get(j).getKey();
            if (controlAps.get(j) instanceof ListColumnAp) {
                key = ((ListColumnAp)controlAps.get(j)).getListFieldId();
            }

            // When no earlier column was frozen on the right, only the last row's saved value is
            // copied, since the forward pass skipped that row.
            if (index == controlAps.size() - 1) {

                for (Map<String, Object> columValue : columValues) {
                    if (StringUtil.equals(key, String.valueOf(columValue.get(FREEZE_LIST_KEY)))) {
                        ((DynamicObject)entryEntity.get(j)).set(IS_FREEZER, columValue.get(IS_FREEZER));

                        break;
                    }
                }
            } else {
                ((DynamicObject)entryEntity.get(j)).set(IS_FREEZER, Boolean.TRUE);
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            returnDataToParent();
        }
    }

    /**
     * Sends the entry back as a list of string maps, plus the item id, metaType and propertyName
     * received when opening, then closes.
     */
    private void returnDataToParent() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<Map<String, Object>> value = new ArrayList<>(10);
        Map<String, Object> para = new HashMap<>(16);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // With no rows the dialog just closes and the parent receives nothing.
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getView().close();
            return;
        }

        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject dynamicObject : entryEntity) {
                Map<String, Object> map = new HashMap<>(3);
                map.put(FREEZE_LIST_KEY, dynamicObject.getString(FREEZE_LIST_KEY));
                map.put(LIST_NAME, dynamicObject.getString(LIST_NAME));
                // Flags go back as strings; setFreeze and setFreezer parse them with
                // Boolean.parseBoolean when the dialog is reopened.
                map.put(IS_FREEZE, dynamicObject.getString(IS_FREEZE));
                map.put(IS_FREEZER, dynamicObject.getString(IS_FREEZER));
                value.add(map);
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
     * Cascades a freeze checkbox across rows so each setting stays contiguous. Checking isfreeze
     * on row r checks rows 0 to r-1, and unchecking it clears the rows after r; isfreezer works
     * the other way round. Example: with five rows, checking isfreezer on row 2 also checks rows 3
     * and 4.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (IS_FREEZE.equalsIgnoreCase(e.getProperty().getName())) {
            // Only the first change is read, and the current entry row is taken as the edited row.
            ChangeData changeData = e.getChangeSet()[0];
            Boolean newValue = (Boolean)changeData.getNewValue();
            // The cascaded setValue calls run between beginInit and endInit, and updateView then
            // redraws the whole entry so every changed row appears.
            this.getModel().beginInit();
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            if (newValue) {
                for (int i = entryCurrentRowIndex - 1; i >= 0; i--) {
                    this.getModel().setValue(IS_FREEZE, newValue, i);
                }
            } else {
                for (int i = entryCurrentRowIndex + 1; i < this.getModel().getEntryRowCount(ENTRY_ENTITY); i++) {
                    this.getModel().setValue(IS_FREEZE, newValue, i);
                }
            }

            this.getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);
        } else if (IS_FREEZER.equalsIgnoreCase(e.getProperty().getName())) {
            ChangeData changeData = e.getChangeSet()[0];
            Boolean newValue = (Boolean)changeData.getNewValue();
            this.getModel().beginInit();
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            if (newValue) {
                for (int i = entryCurrentRowIndex + 1; i < this.getModel().getEntryRowCount(ENTRY_ENTITY); i++) {
                    this.getModel().setValue(IS_FREEZER, newValue, i);
                }

            } else {
                for (int i = entryCurrentRowIndex - 1; i >= 0; i--) {
                    this.getModel().setValue(IS_FREEZER, newValue, i);
                }
            }

            this.getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);
        }
    }

    /**
     * Rejects checking one freeze flag on a row where the other is already checked, so a column is
     * never frozen on both sides. updateView resends the stored value so the cell reverts.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        if (e.getSource() instanceof FieldEdit) {
            FieldEdit fieldEdit = (FieldEdit)e.getSource();
            int rowIndex = e.getRowIndex();

            if (StringUtils.equalsIgnoreCase(fieldEdit.getKey(), IS_FREEZE) && (Boolean)e.getValue()
                && (Boolean)this.getModel().getValue(IS_FREEZER, rowIndex)) {
                e.setCancel(true);
                this.getView().updateView(IS_FREEZE, rowIndex);
            }

            if (StringUtils.equalsIgnoreCase(fieldEdit.getKey(), IS_FREEZER) && (Boolean)e.getValue()
                && (Boolean)this.getModel().getValue(IS_FREEZE, rowIndex)) {
                e.setCancel(true);
                this.getView().updateView(IS_FREEZER, rowIndex);
            }

        }

    }

    /**
     * Removes from the given list the fseq column, invisible or hidden controls, and flat panels.
     * List columns are matched on their list field id rather than their key.
     */
    private void removeInvisibleItem(List<ControlAp<?>> gridItems) {
        if (CollectionUtils.isNotEmpty(gridItems)) {
            Iterator<ControlAp<?>> iterator = gridItems.iterator();
            while (iterator.hasNext()) {
                ControlAp<?> controlAp = iterator.next();
                String key = controlAp.getKey();
                if (controlAp instanceof ListColumnAp) {
                    key = ((ListColumnAp)controlAp).getListFieldId();
                }
                if ("fseq".equals(key) || controlAp.isInvisible() || controlAp.isHidden()
                    || controlAp instanceof GridFlatPanelAp) {
                    iterator.remove();
                }
            }
        }
    }

}
