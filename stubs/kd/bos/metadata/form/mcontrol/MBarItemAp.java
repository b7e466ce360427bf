// Stand-in of the platform's mobile toolbar item element.
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.form.control.ButtonAp;

public class MBarItemAp extends ButtonAp<Object> {
}
