// Stand-in of the platform's date field element: a date-time field whose default may be a design-time function.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class DateField extends DateTimeField {
    private Map<String, Object> defValueDesign;

    public Map<String, Object> getDefValueDesign() {
        return defValueDesign;
    }

    public void setDefValueDesign(Map<String, Object> defValueDesign) {
        this.defValueDesign = defValueDesign;
    }
}
