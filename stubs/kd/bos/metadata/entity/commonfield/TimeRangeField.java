// Stand-in of the platform's TimeRangeField element.
package kd.bos.metadata.entity.commonfield;

public class TimeRangeField extends RangeField {
    @Override
    protected String rangeSuffix() {
        return "time";
    }
}
