// Stand-in of the platform's filter grid: entity, columns and the condition shown are client state kept by the view.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    public void setEntityNumber(String entityNumber) {
        state().put("entityNumber", entityNumber);
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        state().put("filterColumns", columns);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getFilterColumns() {
        return (List<Map<String, Object>>) state().get("filterColumns");
    }

    public void SetValue(FilterCondition condition) {
        state().put("value", condition == null ? null : SerializationUtils.toJsonString(condition));
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState();
    }

    /** The client's view of the grid: the condition the user has built. */
    public class FilterGridState {
        public FilterCondition getFilterCondition() {
            Object json = state().get("value");
            return json == null ? new FilterCondition() : SerializationUtils.fromJsonString((String) json, FilterCondition.class);
        }
    }

    public void setFieldColumns(List<Map<String, Object>> columns) {
        state().put("fieldColumns", columns);
    }

    /** The client is told the page's encoding of posted values. */
    public void setEncoding() {
        state().put("encoding", true);
    }
}
