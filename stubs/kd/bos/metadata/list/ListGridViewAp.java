// Stand-in of the platform's list grid view element.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class ListGridViewAp extends ContainerAp<Object> {
}
