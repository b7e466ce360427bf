// Stand-in of the platform's list card view element.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class ListCardViewAp extends ContainerAp<Object> {
}
