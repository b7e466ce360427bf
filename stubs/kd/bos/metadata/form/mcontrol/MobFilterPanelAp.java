// Stand-in of the platform's mobile filter panel element.
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.form.ContainerAp;

public class MobFilterPanelAp extends ContainerAp<Object> {
}
