// Stand-in of the platform's card entry flex panel element.
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.ContainerAp;

public class CardEntryFlexPanelAp extends ContainerAp<Object> {
}
