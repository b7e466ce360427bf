// Stand-in of the platform's list show parameter: the listed bill form, whether several rows may be picked, its
// filter and the rows preselected.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect;
    private boolean lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private Object[] selectedRows;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** The list settings as a run prints them. */
    @Override
    public Map<String, Object> shownDetails() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("billFormId", billFormId);
        m.put("multiSelect", multiSelect);
        m.put("lookUp", lookUp);
        List<String> filters = new ArrayList<>();
        for (QFilter f : listFilterParameter.getQFilters()) {
            filters.add(String.valueOf(f));
        }
        m.put("filters", filters);
        m.put("selectedRows", selectedRows == null ? null : Arrays.asList(selectedRows));
        if (super.shownDetails() != null) {
            m.putAll(super.shownDetails());
        }
        return m;
    }
}
