// Stand-in of the platform's SplitPanelAp container element.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class SplitPanelAp extends ContainerAp<Object> {
}
