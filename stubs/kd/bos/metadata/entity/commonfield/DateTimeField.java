// Stand-in of the platform's date-time field element.
package kd.bos.metadata.entity.commonfield;

import java.util.Date;
import kd.bos.entity.property.FieldDefValue;

public class DateTimeField extends Field<Object> {
    private String defValue;
    private Date designMinDate;
    private Date designMaxDate;

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public Date getDesignMinDate() {
        return designMinDate;
    }

    public void setDesignMinDate(Date designMinDate) {
        this.designMinDate = designMinDate;
    }

    public Date getDesignMaxDate() {
        return designMaxDate;
    }

    public void setDesignMaxDate(Date designMaxDate) {
        this.designMaxDate = designMaxDate;
    }

    /** The design-time default, or null when none is set. */
    public FieldDefValue buildDesignDefValue() {
        return defValue == null || defValue.isEmpty() ? null : new FieldDefValue(defValue);
    }
}
