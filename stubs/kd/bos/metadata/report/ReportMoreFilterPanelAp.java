// Stand-in of the platform's ReportMoreFilterPanelAp element.
package kd.bos.metadata.report;

import kd.bos.metadata.form.ContainerAp;

public class ReportMoreFilterPanelAp extends ContainerAp<Object> {
}
