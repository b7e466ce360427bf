/*
 * Drives a popup that lists a form's organization-type fields, so the designer can pick one as the
 * use organization of the edited field. afterCreateNewData fills the useorgentry grid from the
 * "context" custom parameter, skipping entry-body fields and the field being edited. afterBindData
 * then preselects the row whose fieldid equals the incoming "value". On OK, the selected row's
 * fieldid is returned to the parent with the itemId, metaType and propertyName the popup was
 * opened with; any other registered button just closes the view.
 */
package kd.bos.designer.property.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 报表使用组织 字段选择弹出
 */
public class ReportUseOrgPlugin extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * Key in each metadata item map that names the element type, such as EntryFieldAp or OrgField.
     */
    private static final String TYPE = "_Type_";

    private static final String ID = "Id";

    private static final String USE_ORG_ENTRY = "useorgentry";
    private static final String FIELD_ID = "fieldid";

    @Override
    public void initialize() {
        super.initialize();
        // Registers row clicks on the grid and clicks on the OK and cancel buttons; click tells
        // the two buttons apart by control key.
        EntryGrid dsentry = (EntryGrid) getControl(USE_ORG_ENTRY);
        dsentry.addRowClickListener(this);
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            EntryGrid dsentry = (EntryGrid) getControl(USE_ORG_ENTRY);
            int[] selectedRows = dsentry.getEntryState().getSelectedRows();
            // Exactly one selected row is required; zero or several selected rows send an empty
            // string instead of picking one arbitrarily.
            if (selectedRows != null && selectedRows.length == 1) {
                this.returnData((String) getModel().getValue(FIELD_ID, selectedRows[0]));
            } else {
                this.returnData("");
            }
        } else {
            getView().close();
        }
    }

    /**
     * Echoes the caller's itemId, metaType and propertyName back with the chosen value, so the
     * parent knows which property of which item to set. It then closes the popup.
     */
    private void returnData(String value) {
        Map<String, Object> para = new HashMap<>(6);
        para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put("value", value);
        getView().returnDataToParent(para);
        getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // fieldid holds the internal id and stays hidden; users choose by fieldname and
        // displayname.
        getView().setVisible(false, FIELD_ID);
        String currentFieldId = (String) getView().getFormShowParameter().getCustomParam("itemId");
        // context is a list of metadata lists: index 0 holds form layout items and index 1 holds
        // entity field items. Fewer than three lists leaves the grid empty.
        List<List<Map<String, Object>>> items = (List<List<Map<String, Object>>>) getView().getFormShowParameter().getCustomParam("context");
        if (items == null || items.size() < 3) {
            return;
        }

        //处理是单据体的字段
        List<String> entryFields = new ArrayList<>(10);
        // The first pass collects the ids of all EntryFieldAp items, so the second pass can drop
        // fields that belong to entry bodies.
        List<Map<String, Object>> formMetas = items.get(0);
        for (Map<String, Object> item : formMetas) {
            //查找所有单据体
            if ("EntryFieldAp".equals(item.get(TYPE))) {
                entryFields.add((String) item.get(ID));
            }
        }
        List<Map<String, Object>> entityMetas = items.get(1);
        for (Map<String, Object> item : entityMetas) {
            String type = (String) item.get(TYPE);
            String baseEntityId = (String) item.get("BaseEntityId");
            // Example: an item with _Type_ "OrgField" is kept, but a "MulBasedataField" is kept
            // only if its BaseEntityId equals the literal checked in isOrgType.
            if (!isOrgType(type, baseEntityId)) {
                continue;
            }
            String fieldId = (String) item.get(ID);
            //过滤单据体字段
            if (entryFields.contains(fieldId)) {
                continue;
            }
            //过滤当前字段
            if (currentFieldId.equals(fieldId)) {
                continue;
            }
            // Each accepted field gets one new row: Key goes to fieldname, Name to displayname and
            // Id to fieldid.
            int rowIndex = getView().getModel().createNewEntryRow(USE_ORG_ENTRY);
            getView().getModel().setValue("fieldname", item.get("Key"), rowIndex);
            getView().getModel().setValue("displayname", item.get("Name"), rowIndex);
            getView().getModel().setValue(FIELD_ID, item.get(ID), rowIndex);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        EntryGrid entryGrid = (EntryGrid) getView().getControl(USE_ORG_ENTRY);
        // value is the currently configured fieldid; selecting the matching row makes a reopened
        // popup show the current choice. If value is null or no row matches, nothing is selected.
        Object value = getView().getFormShowParameter().getCustomParam("value");
        DynamicObjectCollection collection = getModel().getEntryEntity(USE_ORG_ENTRY);
        for (int i = 0; i < collection.size(); i++) {
            String fieldId = ((DynamicObject) collection.get(i)).getString(FIELD_ID);
            if (value != null && value.equals(fieldId)) {
                entryGrid.selectRows(i, true);
            }
        }
    }

    /**
     * 判断当前字段是否为组织字段。
     */
    private boolean isOrgType(String type, String baseEntityId) {
        //基础资料类型并且是BOS组织
        if ("MulBasedataField".equals(type) && "73f9bf0200001dac".equals(baseEntityId)) {
            return true;
        }
        //组织控件
        if ("OrgField".equals(type)) {
            return true;
        }
        // Any other type, including a MulBasedataField with a different base entity, is not
        // treated as an organization field.
        return false;
    }
}
