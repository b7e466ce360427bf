// Stand-in of the platform's amount field element.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DecimalField;

public class AmountField extends DecimalField {
    /** The precision the field's precision type gives; the plain precision for a field without one. */
    public int getPrecisionByPrecisionType() {
        return getPrecision();
    }

    public int getScaleByPrecisionType() {
        return getScale();
    }
}
