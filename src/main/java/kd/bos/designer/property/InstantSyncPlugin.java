/*
 * Edits the instant-sync settings of an entry control: which actions (click, double-click) are
 * enabled and which columns may be updated. The "context" custom parameter supplies the form
 * metadata and the target control, and "value" supplies the earlier settings. afterCreateNewData
 * turns them into two checkboxes and one entry row per visible column. On OK, getSyncInfo converts
 * them back into an "action"/"columns" map, which is returned with the caller's itemId, metaType
 * and propertyName.
 */
package kd.bos.designer.property;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class InstantSyncPlugin extends AbstractFormPlugin {

    private final static String BTN_OK = "btnok";
    private final static String VALUE = "value";
    private final static String ENTRYENTITY = "entryentity";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The first element of "context" is the form metadata; the first map of the last element
        // carries the control's "Id".
        List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParam("context");
        Map<String, Object> value = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam(VALUE);
        boolean click = true;
        boolean dbclick = true;
        // Actions listed in "action" are stored as disabled, so listing one clears its checkbox.
        // For example, "click" gives click=false and dbclick=true, and a missing value leaves both
        // true.
        if (value != null) {
            String actions = (String) value.get("action");
            if (StringUtils.isNotBlank(actions)) {
                // Tokens are compared exactly without trimming, so "click, dbclick" does not match
                // "dbclick".
                String[] split = actions.split(",");
                for (String action : split) {
                    if ("click".equals(action)) {
                        click = false;
                    }
                    if ("dbclick".equals(action)) {
                        dbclick = false;
                    }
                }
            }
        }
        this.getModel().setValue("click", click);
        this.getModel().setValue("dbclick", dbclick);
        String controlId = context.get(context.size() - 1).get(0).get("Id").toString();
        List<Map<String, Object>> formMeta = context.get(0);
        // 主页面树具节点列表
        FormMetadata formMetadata = FormTreeBuilder.deserialzeFormMetadata(formMeta);
        // The index is built before the control is looked up by id.
        formMetadata.createIndex();
        ControlAp<?> item = formMetadata.getItem(controlId);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 清空分录所有数据行
        this.getModel().deleteEntryData(ENTRYENTITY);
        TableValueSetter tableValueSetter = buildEntryInfo(item);
        model.batchCreateNewEntryRow(ENTRYENTITY, tableValueSetter);
    }

    private TableValueSetter buildEntryInfo(ControlAp<?> item) {
        // Here "value" is read as nested maps: "columns" maps a field key to {"canUpdate":
        // boolean}, and a missing key means updatable.
        Map<String, Map<String, Object>> value = (Map<String, Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam(VALUE);
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("name");
        tableValueSetter.addField("number");
        // The field order must match the argument order of addRow below: name, key, canUpdate.
        tableValueSetter.addField("canupdate");
        // 子元素
        if (item instanceof EntryAp) {
            List<ControlAp<?>> entryFields = ((EntryAp) item).getItems();
            for (ControlAp<?> entryField : entryFields) {
                if (!entryField.isHidden() && !entryField.isInvisible()) { // 属性：隐藏，不显示也不查询的，不处理
                    String key = entryField.getKey();
                    String name = entryField.getName().toString();
                    boolean canUpdate = true;
                    if (value != null) {
                        Map<String, Object> columns = value.get("columns");
                        if (columns != null) {
                            Map<String, Boolean> columnValue = (Map<String, Boolean>) columns.get(key);
                            if (columnValue != null) {
                                canUpdate = columnValue
                                        .getOrDefault("canUpdate", true);
                            }
                        }
                    }
                    tableValueSetter.addRow(name, key, canUpdate);
                }
            }
        }
        return tableValueSetter;
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        if ("btnok".equals(key)) {
            returnData();
        }
    }

    private void returnData() {
        Map<String, Object> para = new HashMap<>();
        para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put(VALUE, this.getSyncInfo());
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    private Object getSyncInfo() {
        Map<String, Object> value = new HashMap<>();
        // 动作
        StringBuilder action = new StringBuilder();
        // The casts unbox, so both checkbox fields must hold non-null booleans.
        boolean click = (boolean) this.getModel().getValue("click");
        boolean dbclick = (boolean) this.getModel().getValue("dbclick");
        // This reverses the mapping used when loading: an unchecked box is written into the action
        // list.
        if (!click) {
            action.append("click").append(",");
        }
        if (!dbclick) {
            action.append("dbclick").append(",");
        }
        // Drops the trailing comma: both unchecked gives "click,dbclick", and both checked gives
        // "".
        if (action.length() > 0) {
            action.deleteCharAt(action.length() - 1);
        }
        value.put("action", action.toString());
        // 列
        Map<String, Object> columns = new HashMap<>();
        IDataModel model = this.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(ENTRYENTITY);
        if (rows != null && !rows.isEmpty()) {
            columns = new HashMap<>(rows.size());
            for (DynamicObject row : rows) {
                // Only non-updatable columns are stored. An omitted column defaults back to true
                // when reloaded, so rows A (false) and B (true) give {"A":{"canUpdate":false}}.
                if (!row.getBoolean("canupdate")) {
                    Map<String, Object> canUpdate = new HashMap<>(1);
                    canUpdate.put("canUpdate", row.getBoolean("canupdate"));
                    columns.put(row.getString("number"), canUpdate);
                }
            }
        }
        value.put("columns", columns);
        return value;
    }

    /**
     * Joins every entry row's "name" with commas, so rows "A" and "B" give "A,B"; an empty entry
     * gives "".
     */
    private String getAlias() {
        StringBuilder alias = new StringBuilder();
        // 别名
        IDataModel model = this.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(ENTRYENTITY);
        if (rows != null && !rows.isEmpty()) {
            for (DynamicObject row : rows) {
                alias.append(row.getString("name")).append(",");
            }
        }
        if (StringUtils.isNotBlank(alias)) {
            alias.deleteCharAt(alias.length() - 1);
        }
        return alias.toString();
    }
}
