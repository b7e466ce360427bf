// Stand-in of the platform's toolbar element of a form: a container of bar items.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class ToolbarAp extends ContainerAp<Object> {
}
