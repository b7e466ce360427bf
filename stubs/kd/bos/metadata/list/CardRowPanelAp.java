// Stand-in of the platform's card row panel element.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class CardRowPanelAp extends ContainerAp<Object> {
}
