// Stand-in of the platform's card entry field element.
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.control.FieldAp;

public class CardEntryFieldAp extends FieldAp {
}
