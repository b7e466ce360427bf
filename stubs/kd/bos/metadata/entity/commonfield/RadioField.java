// Stand-in of the platform's radio field element.
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field<Object> {
}
