// Stand-in of the platform's mobile list element.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class MobileListAp extends ContainerAp<Object> {
}
