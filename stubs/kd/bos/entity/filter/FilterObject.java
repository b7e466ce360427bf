// Stand-in of the platform's built filter: the condition as text, its readable description, and the fields a value
// may be compared with.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterObject {
    private final List<FilterField> compareFields = new ArrayList<>();
    private String filter;
    private String filterDesc;

    public void addCompareFileds(List<FilterField> fields) {
        compareFields.addAll(fields);
    }

    public List<FilterField> getCompareFields() {
        return compareFields;
    }

    public String getFilter() {
        return filter;
    }

    void setFilter(String filter) {
        this.filter = filter;
    }

    public String getFilterDesc() {
        return filterDesc;
    }

    void setFilterDesc(String filterDesc) {
        this.filterDesc = filterDesc;
    }
}
