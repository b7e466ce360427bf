// Stand-in of the platform's stepper field element.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

public class StepperField extends DecimalField {
    private BigDecimal stepValue;

    public BigDecimal getStepValue() {
        return stepValue;
    }

    public void setStepValue(BigDecimal stepValue) {
        this.stepValue = stepValue;
    }

}
