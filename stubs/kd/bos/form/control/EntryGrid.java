// Stand-in of the platform's entry grid, showing the rows of the entry with the same key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.BindingContext;
import kd.bos.form.field.ComboItem;

public class EntryGrid extends AbstractGrid {
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<kd.bos.form.control.events.EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private final List<kd.bos.form.control.events.EntryGridColAllCheckedListener> colAllCheckedListeners = new ArrayList<>();
    private boolean bound;

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        if (!bindListeners.contains(listener)) {
            bindListeners.add(listener);
        }
    }

    /** The grid binds its rows for the client (when the page binds its data, else once at the end of each request):
     *  the bind listeners hear them, with the data sent, {dataindex: {field: n, cprop: n}, rows: [[values..., cprop]]}
     *  aligned with the rows; the rows' cell properties (cprop), when a listener set any, are kept as state "cprop". */
    public void bindData() {
        if (bindListeners.isEmpty() || getModel() == null) {
            return;
        }
        bound = true;
        List<kd.bos.entity.datamodel.RowDataEntity> rows = new ArrayList<>();
        List<Object> data = new ArrayList<>();
        Map<String, Integer> dataIndex = new LinkedHashMap<>();
        int count = getModel().getEntryRowCount(key);
        for (int row = 0; row < count; row++) {
            DynamicObject entity = getModel().getEntryRowEntity(key, row);
            rows.add(new kd.bos.entity.datamodel.RowDataEntity(row, entity));
            List<Object> values = new ArrayList<>();
            for (DynamicProperty p : entity.getDynamicObjectType().getProperties()) {
                dataIndex.put(p.getName(), values.size());
                values.add(entity.get(p.getName()));
            }
            dataIndex.put("cprop", values.size());
            values.add(new LinkedHashMap<String, Object>());
            data.add(values);
        }
        Map<String, Object> bindData = new LinkedHashMap<>();
        bindData.put("dataindex", dataIndex);
        bindData.put("rows", data);
        for (kd.bos.form.control.events.EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
            l.entryGridBindData(new kd.bos.form.control.events.EntryGridBindDataEvent(this, rows, bindData));
        }
        List<Object> cprops = new ArrayList<>();
        boolean any = false;
        for (Object values : (List<?>) bindData.get("rows")) {
            Object cprop = ((List<?>) values).get(dataIndex.get("cprop"));
            cprops.add(cprop);
            any = any || !((Map<?, ?>) cprop).isEmpty();
        }
        if (any) {
            state().put("cprop", cprops);
        } else {
            state().remove("cprop");
        }
    }

    public void addColAllCheckedListener(kd.bos.form.control.events.EntryGridColAllCheckedListener listener) {
        if (!colAllCheckedListeners.contains(listener)) {
            colAllCheckedListeners.add(listener);
        }
    }

    /** The user clicks a column's header box: the listeners hear it and, unless one cancels, every row takes the value. */
    public void colAllChecked(String colKey, boolean checked) {
        kd.bos.form.control.events.EntryGridColAllCheckedEvent e = new kd.bos.form.control.events.EntryGridColAllCheckedEvent(this,
            colKey, checked);
        for (kd.bos.form.control.events.EntryGridColAllCheckedListener l : new ArrayList<>(colAllCheckedListeners)) {
            l.entryGridColAllChecked(e);
        }
        if (!e.isCancel()) {
            for (int row = 0; row < getModel().getEntryRowCount(key); row++) {
                getModel().setValue(colKey, checked, row);
            }
        }
    }

    /** The values a row sends to the client: its row index, then each property's value. */
    public List<Object> getRowBindValue(BindingContext ctx) {
        List<Object> values = new ArrayList<>();
        values.add(ctx.getRowIndex());
        DynamicObject row = (DynamicObject) ctx.getDataEntity();
        for (DynamicProperty p : row.getDynamicObjectType().getProperties()) {
            values.add(row.get(p.getName()));
        }
        return values;
    }

    /** The cell styles of the rows shown, kept as state "cellStyles" {"field#row": fore colour}. */
    public void setCellStyle(List<kd.bos.entity.report.CellStyle> styles) {
        Map<String, Object> shown = new LinkedHashMap<>();
        state().put("cellStyles", shown);
        for (kd.bos.entity.report.CellStyle s : styles) {
            shown.put(s.getFieldKey() + "#" + s.getRow(), s.getForeColor());
        }
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        state().put("column#" + fieldKey + "#" + property, value);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** The host packs the grid's cells for the client: each cell of each row goes through the package listeners;
     *  the combo options a listener sets for a cell are kept as state "comboList" {"field#row": options}. */
    public void packageData() {
        if (!bound) {
            bindData();
        }
        if (packageDataListeners.isEmpty() || !(view instanceof kd.bos.host.HostView)) {
            return;
        }
        JSONObject def = ((kd.bos.host.HostView) view).getFile().getControl(key);
        Map<String, Object> lists = new LinkedHashMap<>();
        int rows = getModel().getEntryRowCount(key);
        for (int row = 0; row < rows; row++) {
            for (Object f : def.getJSONArray("fields")) {
                String field = ((JSONObject) f).getString("key");
                PackageDataEvent e = new PackageDataEvent(view.getControl(field), row);
                for (PackageDataListener l : packageDataListeners) {
                    l.packageData(e);
                }
                if (e.getComboList() != null) {
                    List<Object> options = new ArrayList<>();
                    for (Object o : e.getComboList()) {
                        ComboItem item = (ComboItem) o;
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("value", item.getValue());
                        m.put("caption", item.getCaption() == null ? null : item.getCaption().toString());
                        m.put("disable", item.isDisable());
                        options.add(m);
                    }
                    lists.put(field + "#" + row, options);
                }
            }
        }
        state().put("comboList", lists);
    }
}
