// Stand-in of the platform's TimeRangeField element.
package kd.bos.metadata.entity.commonfield;

public class TimeRangeField extends Field<Object> {
}
