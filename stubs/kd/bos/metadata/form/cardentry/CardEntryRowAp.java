// Stand-in of the platform's card entry row element.
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.ContainerAp;

public class CardEntryRowAp extends ContainerAp<Object> {
}
