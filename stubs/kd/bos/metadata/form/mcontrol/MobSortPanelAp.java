// Stand-in of the platform's mobile sort panel element.
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.form.ContainerAp;

public class MobSortPanelAp extends ContainerAp<Object> {
}
