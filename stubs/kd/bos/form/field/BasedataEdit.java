// Stand-in of the platform's base-data editor: its picker filters are client state kept by the view.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

/**
 * Both filter setters replace the list with a new one and mirror it as strings into state
 * "filters"; f7Select builds a ListShowParameter from state "baseEntity", lets listeners adjust
 * it, then records the outcome, cancel flag included, under "f7".
 */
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

    private final List<kd.bos.form.field.events.BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    /** The host starts the picker ("click" opens it; other source methods look rows up): listeners adjust it first. */
    public void f7Select(String sourceMethod) {
        kd.bos.list.ListShowParameter lsp = new kd.bos.list.ListShowParameter();
        lsp.setBillFormId((String) state().get("baseEntity"));
        kd.bos.form.field.events.BeforeF7SelectEvent e = new kd.bos.form.field.events.BeforeF7SelectEvent(this, sourceMethod, lsp);
        for (kd.bos.form.field.events.BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        java.util.Map<String, Object> f7 = new java.util.LinkedHashMap<>();
        f7.put("sourceMethod", sourceMethod);
        f7.put("cancel", e.isCancel());
        f7.put("billFormId", lsp.getBillFormId());
        f7.put("params", lsp.getCustomParams());
        f7.put("filters", e.getCustomQFilters().stream().map(String::valueOf).collect(Collectors.toList()));
        f7.put("formId", lsp.getFormId());
        f7.put("listFilters", lsp.getListFilterParameter().getQFilters().stream().map(String::valueOf).collect(Collectors.toList()));
        if (lsp.getListFilterParameter().getOrderBy() != null) {
            f7.put("orderBy", lsp.getListFilterParameter().getOrderBy());
        }
        state().put("f7", f7);
    }
}
