// Stand-in of the platform's AdvConChildPanelAp container element.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class AdvConChildPanelAp extends ContainerAp<Object> {
}
