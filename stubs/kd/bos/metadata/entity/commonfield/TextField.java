// Stand-in of the platform's text field element.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<Object> {
}
