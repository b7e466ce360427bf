// Stand-in of the platform's advanced container toolbar element.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class AdvConToolbarAp extends ContainerAp<Object> {
}
