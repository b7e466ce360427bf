// Stand-in of the platform's price field element.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DecimalField;

public class PriceField extends DecimalField {
}
