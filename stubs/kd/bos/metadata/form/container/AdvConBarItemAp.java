// Stand-in of the platform's advanced container toolbar item element.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.control.BarItemAp;

public class AdvConBarItemAp extends BarItemAp {
}
