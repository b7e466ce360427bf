// Stand-in of the platform's card entry view element.
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.ContainerAp;

public class CardEntryViewAp extends ContainerAp<Object> {
}
