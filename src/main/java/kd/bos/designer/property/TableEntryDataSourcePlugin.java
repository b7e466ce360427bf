/*
 * Backs a designer dialog that lets the user pick one entry entity of the form as a table's data
 * source. afterCreateNewData lists the "EntryEntity" items from the context param as grid rows,
 * and afterBindData preselects the row matching the current value. OK returns the focused row's id
 * and key to the parent. Replacing an existing source with a different one first needs a
 * confirmation, since switching clears the bound fields.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;

public class TableEntryDataSourcePlugin extends AbstractPropertyPlugin {
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    private static final String ENTRY_KEY = "entryentity";

    private static final String ITEM_ID = "itemId";

    private static final String META_TYPE = "metaType";

    private static final String PROPERTY_NAME = "propertyName";

    private static final String TYPE = "_Type_";

    private static final String CONFIRM_SELDATASOURCE = "confirm_seldatasource";

    @Override
    public void afterCreateNewData(EventObject e) {
        // This only runs when the context param is a list; any other shape leaves the grid as it
        // is.
        if (getView() != null && getView().getFormShowParameter() != null
                && getView().getFormShowParameter().getCustomParam("context") instanceof List) {
            List<Map<String, Object>> items = (List) getView().getFormShowParameter().getCustomParam("context");
            if (items != null) {
                List<Map<String, Object>> entrys = new ArrayList(10);
                for (Map<String, Object> item : items) {
                    Object type = item.get("_Type_");
                    // Only maps whose _Type_ equals "EntryEntity" become rows.
                    if (type != null && "EntryEntity".equals(type)) {
                        entrys.add(item);
                    }
                }
                if (entrys.size() > 0) {
                    IDataModel model = getModel();
                    int count = model.getEntryRowCount("entryentity");
                    // Existing rows are reused and only the shortfall is created, so 5 entries and
                    // 2 rows add 3. Rows beyond the entry count are not removed.
                    if (entrys.size() > count) {
                        model.batchCreateNewEntryRow("entryentity", entrys.size() - count);
                    }
                    int i = 0;
                    for (Map<String, Object> entry : entrys) {
                        model.setValue("fid", entry.get("Id"), i);
                        model.setValue("fkey", entry.get("Key"), i);
                        model.setValue("fname", entry.get("Name"), i);
                        // The type column always shows the localized entry-entity label.
                        model.setValue("ftype", ResManager.loadKDString("单据体", "TableEntryDataSourcePlugin_0", "bos-designer-plugin", new Object[0]), i);
                        i++;
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String currItemValue = getCurrItemValue();
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
        if (dynamicObjects != null)
            for (int i = 0; i < dynamicObjects.size(); i++) {
                // Selects the first row whose fid equals the current value and stops there; no row
                // is selected when the value is empty or matches nothing.
                if (StringUtils.isNotEmpty(currItemValue) && currItemValue
                        .equals(((DynamicObject) dynamicObjects.get(i)).get("fid"))) {
                    EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
                    entryGrid.selectRows(i);
                    return;
                }
            }
    }

    @Override
    protected void returnData() {
        Map<String, Object> row = getCurrentSelector();
        if (row != null) {
            // The parent gets a one-element list in which value is the entity id and alias is its
            // key.
            List<Map<String, Object>> paras = new ArrayList(10);
            Map<String, Object> para = new HashMap(16);
            para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
            para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
            para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
            para.put("value", row.get("id"));
            para.put("alias", row.get("key"));
            paras.add(para);
            getView().returnDataToParent(paras);
            getView().close();
        }
    }

    public Map<String, Object> getCurrentSelector() {
        Map<String, Object> ret = new HashMap();
        AbstractGrid grid = (AbstractGrid) getView().getControl("entryentity");
        // The selection is read from the focused row's fid, fname and fkey.
        int row = grid.getEntryState().getFocusRow();
        if (row >= 0) {
            ret.put("id", getModel().getValue("fid", row));
            ret.put("name", getModel().getValue("fname", row));
            ret.put("key", getModel().getValue("fkey", row));
            return ret;
        }
        return null;
    }

    private String getCurrItemValue() {
        PropertyEditHelper helper = new PropertyEditHelper();
        Object value = helper.getParamValue(getView(), "value");
        // The current binding comes from the "value" param through PropertyEditHelper; null
        // becomes an empty string.
        return (value == null) ? "" : value.toString();
    }

    @Override
    public void click(EventObject e) {
        Control c = (Control) e.getSource();
        if ("btnok".equalsIgnoreCase(c.getKey())) {
            String currItemValue = getCurrItemValue();
            // With no current source, OK returns the selection directly. Otherwise, a missing
            // selection or the same id just closes the dialog without returning data.
            if (StringUtils.isNotEmpty(currItemValue)) {
                Map<String, Object> currentSelector = getCurrentSelector();
                if (currentSelector == null || currentSelector.get("id") == null) {
                    getView().close();
                    return;
                }
                String id = (String) currentSelector.get("id");
                // A different id asks for confirmation, and returnData then runs only from
                // confirmCallBack on Yes.
                if (StringUtils.isNotEmpty(id) && !currItemValue.equals(id))
                    getView().showConfirm(
                            ResManager.loadKDString("切换单据源会清空当前绑定的字段，是否继续？", "TableEntryDataSourcePlugin_1", "bos-designer-plugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm_seldatasource",
                                    this));
                else
                    getView().close();
            } else {
                returnData();
            }
        } else if ("btncancel".equalsIgnoreCase(c.getKey())) {
            getView().close();
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Any other answer or callback id leaves the dialog open without returning data.
        if (event.getCallBackId().equals("confirm_seldatasource") && MessageBoxResult.Yes
                .equals(event.getResult()))
            returnData();
    }
}
