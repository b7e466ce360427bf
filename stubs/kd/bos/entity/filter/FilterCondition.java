// Stand-in of the platform's filter condition: its rows.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();
    private String filter;

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    private Boolean forList;

    /** Whether the condition also filters the referenced list. */
    @com.alibaba.fastjson.annotation.JSONField(serialize = false)
    public boolean isForList() {
        return Boolean.TRUE.equals(forList);
    }

    public Boolean getForList() {
        return forList;
    }

    public void setForList(Boolean forList) {
        this.forList = forList;
    }
}
