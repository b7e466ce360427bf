// Stand-in of the platform's advanced container summary panel element.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class AdvConSummaryPanelAp extends ContainerAp<Object> {
}
