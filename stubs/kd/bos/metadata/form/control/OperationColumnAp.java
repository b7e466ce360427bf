// Stand-in of the platform's operation column element of an entry grid.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class OperationColumnAp extends ControlAp<Object> {
}
