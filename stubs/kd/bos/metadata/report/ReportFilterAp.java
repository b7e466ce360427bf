// Stand-in of the platform's report filter element.
package kd.bos.metadata.report;

import kd.bos.metadata.form.ContainerAp;

public class ReportFilterAp extends ContainerAp<Object> {
    private boolean filterMustInput;

    public boolean isFilterMustInput() {
        return filterMustInput;
    }

    public void setFilterMustInput(boolean filterMustInput) {
        this.filterMustInput = filterMustInput;
    }

}
