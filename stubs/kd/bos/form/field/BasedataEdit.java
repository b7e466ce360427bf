// Stand-in of the platform's base-data editor: its picker filters are client state kept by the view.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private List<QFilter> filters = new ArrayList<>();

    public void setQFilter(QFilter filter) {
        filters = new ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        show();
    }

    public void setQFilters(List<QFilter> qFilters) {
        filters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters);
        show();
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    private void show() {
        state().put("filters", filters.stream().map(String::valueOf).collect(Collectors.toList()));
    }
}
