// Stand-in of the platform's TabAp container element.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class TabAp extends ContainerAp<Object> {
}
