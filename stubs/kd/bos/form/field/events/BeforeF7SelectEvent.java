// Stand-in of the platform's before-picker event: how the picker was started, its show parameter and extra filters.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String sourceMethod;
    private final ListShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, String sourceMethod, ListShowParameter formShowParameter) {
        super(source);
        this.sourceMethod = sourceMethod;
        this.formShowParameter = formShowParameter;
    }

    public String getSourceMethod() {
        return sourceMethod;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** The model property of the base-data field whose picker starts. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        Object src = getSource();
        if (src instanceof kd.bos.form.control.Control && ((kd.bos.form.control.Control) src).getModel() != null) {
            return ((kd.bos.form.control.Control) src).getModel().getProperty(((kd.bos.form.control.Control) src).getKey());
        }
        return null;
    }
}
