// Stand-in of the platform's quantity field element.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DecimalField;

public class QtyField extends DecimalField {
}
