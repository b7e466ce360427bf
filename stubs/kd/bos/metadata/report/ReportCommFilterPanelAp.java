// Stand-in of the platform's ReportCommFilterPanelAp element.
package kd.bos.metadata.report;

import kd.bos.metadata.form.ContainerAp;

public class ReportCommFilterPanelAp extends ContainerAp<Object> {
}
