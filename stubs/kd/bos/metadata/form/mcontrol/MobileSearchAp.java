// Stand-in of the platform's mobile search element.
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.form.ContainerAp;

public class MobileSearchAp extends ContainerAp<Object> {
}
