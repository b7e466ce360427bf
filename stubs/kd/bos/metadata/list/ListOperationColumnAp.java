// Stand-in of the platform's operation column element of a list.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class ListOperationColumnAp extends ContainerAp<Object> {
}
