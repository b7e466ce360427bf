// Stand-in of the platform's card entry element.
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.control.EntryAp;

public class CardEntryAp extends EntryAp {
}
