// Stand-in of the platform's report list element.
package kd.bos.metadata.report;

import kd.bos.metadata.form.ContainerAp;

public class ReportListAp extends ContainerAp<Object> {
    private boolean colFilter;
    private boolean colSort;

    public boolean isColFilter() {
        return colFilter;
    }

    public void setColFilter(boolean colFilter) {
        this.colFilter = colFilter;
    }

    public boolean isColSort() {
        return colSort;
    }

    public void setColSort(boolean colSort) {
        this.colSort = colSort;
    }

}
