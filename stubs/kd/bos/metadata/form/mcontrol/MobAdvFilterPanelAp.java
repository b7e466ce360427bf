// Stand-in of the platform's mobile advanced filter panel element.
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.form.ContainerAp;

public class MobAdvFilterPanelAp extends ContainerAp<Object> {
}
