// Stand-in of the platform's mobile filter and sort container element.
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.form.ContainerAp;

public class MobFilterSortAp extends ContainerAp<Object> {
}
