// Stand-in of the platform's common filter container element.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class FilterGridViewAp extends ContainerAp<Object> {

    private boolean newFilter;

    /** Whether the common filter uses the new filter style. */
    public boolean isNewFilter() {
        return newFilter;
    }

    public void setNewFilter(boolean newFilter) {
        this.newFilter = newFilter;
    }
}
