// Stand-in of the platform's DecimalField element.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<Object> {
}
