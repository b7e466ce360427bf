// Stand-in of the platform's exchange-rate field element.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DecimalField;

public class ExchangeRateField extends DecimalField {
}
