// Stand-in of the platform's card flex panel element.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class CardFlexPanelAp extends ContainerAp<Object> {
}
