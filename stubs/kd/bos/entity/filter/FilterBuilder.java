// Stand-in of the platform's filter builder: each row of a condition becomes a QFilter whose operator is the
// row's compare type ("=", "in", ">", ...), all rows joined with and.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private final List<QFilter> filters = new ArrayList<>();

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, IDataModel model) {
        this(entityType, condition);
    }

    public void buildFilter() {
        filters.clear();
        for (SimpleFilterRow row : condition == null ? new ArrayList<SimpleFilterRow>() : condition.getFilterRow()) {
            List<Object> values = new ArrayList<>();
            for (Object v : row.getValue()) {
                values.add(v instanceof Map ? ((Map<?, ?>) v).get("Value") : v);
            }
            String cp = row.getCompareType() == null ? "=" : row.getCompareType();
            Object value = cp.trim().toLowerCase().endsWith("in") ? values : values.isEmpty() ? null : values.get(0);
            filters.add(new QFilter(row.getFieldName(), cp, value));
        }
    }

    /** The rows' filters joined with and, or null when there are none. */
    public QFilter getQFilter() {
        QFilter all = null;
        for (QFilter f : filters) {
            all = all == null ? f : all.and(f);
        }
        return all;
    }

    public List<QFilter> getQFilters() {
        return new ArrayList<>(filters);
    }
}
