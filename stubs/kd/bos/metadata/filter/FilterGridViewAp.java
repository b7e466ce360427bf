// Stand-in of the platform's common filter container element.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class FilterGridViewAp extends ContainerAp<Object> {
}
