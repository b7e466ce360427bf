// Stand-in of the platform's filter builder: each row of a condition becomes a QFilter whose operator is the
// row's compare type ("=", "in", ">", ...), all rows joined with and.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final List<QFilter> filters = new ArrayList<>();

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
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
                values.add(v instanceof Map ? ((Map<?, ?>) v).get("Value") : v instanceof FilterValue ? ((FilterValue) v).getValue() : v);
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

    private final FilterObject filterObject = new FilterObject();

    public FilterBuilder(FilterBuilderParameter parameter) {
        this(parameter.getEntityType(), parameter.getCondition());
    }

    public void setTimeService(kd.bos.service.ITimeService timeService) {
    }

    public void setUserService(kd.bos.service.IUserService userService) {
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    /**
     * Builds the rows' filters, the condition's text (the rows "field op value" joined by their logic) and its
     * description (the same with each field's display name where the entity type has the field).
     */
    public void buildFilter(boolean ignoreCompareFields) {
        buildFilter();
        filterObject.setFilter(text(false));
        filterObject.setFilterDesc(text(true));
    }

    private String text(boolean described) {
        StringBuilder text = new StringBuilder();
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<SimpleFilterRow>() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            List<Object> values = new ArrayList<>();
            for (FilterValue v : row.getValue()) {
                values.add(v.getValue());
            }
            if (i > 0) {
                text.append(' ').append(rows.get(i - 1).getLogic() == null ? "AND" : rows.get(i - 1).getLogic()).append(' ');
            }
            IDataEntityProperty field = described && entityType != null ? entityType.findProperty(row.getFieldName()) : null;
            String name = field == null || field.getDisplayName() == null ? row.getFieldName() : field.getDisplayName().getLocaleValue();
            text.append(row.getLeftBracket() == null ? "" : row.getLeftBracket()).append(name).append(' ')
                .append(row.getCompareType()).append(' ').append(values.size() == 1 ? values.get(0) : values)
                .append(row.getRightBracket() == null ? "" : row.getRightBracket());
        }
        return text.toString();
    }
}
