// Stand-in of the platform's list plug-in interface: the list events the host fires.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;

public interface IListPlugin {
    default void setFilter(SetFilterEvent e) {
    }

    default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    default void billListGetEntityType(GetEntityTypeEventArgs args) {
    }

    default void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    default void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    default void listRowDoubleClick(ListRowClickEvent evt) {
    }

    default void beforeShowBill(kd.bos.list.events.BeforeShowBillFormEvent e) {
    }
}
