// Stand-in of the platform's DateRangeField element.
package kd.bos.metadata.entity.commonfield;

public class DateRangeField extends RangeField {
    @Override
    protected String rangeSuffix() {
        return "date";
    }
}
