// Stand-in of the platform's bill list control: the selection and the filter of its list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.host.HostListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    public void setFilter(QFilter filter) {
        ((HostListView) view).setListFilter(filter);
    }

    public void refresh() {
        ((HostListView) view).refresh();
    }

    private final java.util.List<kd.bos.list.events.ListRowClickListener> rowClickListeners = new java.util.ArrayList<>();

    /** Row clicks of the list in this request reach the listener. */
    public void addListRowClickListener(kd.bos.list.events.ListRowClickListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((HostListView) view).getSelectedRows();
    }
}
