// Stand-in of the platform's radio group field element: the field its radio buttons belong to.
package kd.bos.metadata.entity.commonfield;

public class RadioGroupField extends Field<Object> {
}
