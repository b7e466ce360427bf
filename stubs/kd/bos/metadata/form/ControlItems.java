// Stand-in of the platform's holder of child controls. getItems is declared here, outside the generic ContainerAp, so
// that code working on a raw ContainerAp still gets typed lists, whichever ControlAp element type it asks for.
package kd.bos.metadata.form;

import java.util.List;

public interface ControlItems {
    List<ControlAp<?>> itemList();

    @SuppressWarnings("unchecked")
    default <E extends ControlAp<?>> List<E> getItems() {
        return (List<E>) (List<?>) itemList();
    }
}
