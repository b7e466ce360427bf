// Stand-in of the platform's list column group element.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class ListColumnGroupAp extends ContainerAp<Object> {
}
