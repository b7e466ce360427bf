// Stand-in of the platform's filter container element.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class FilterContainerAp extends ContainerAp<Object> {
}
