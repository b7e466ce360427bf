// Stand-in of the platform's LayoutFlexAp container element.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class LayoutFlexAp extends ContainerAp<Object> {
}
