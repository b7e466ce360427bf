// Stand-in of the platform's quick search container element.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class FastSearchGridViewAp extends ContainerAp<Object> {
}
