// Stand-in of the platform's light-analysis view element.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class QingViewAp extends ContainerAp<Object> {
}
