// Stand-in of the platform's merged list column element.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class MergeListColumnAp extends ContainerAp<Object> {
}
