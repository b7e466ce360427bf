// Stand-in of the platform's flex property.
package kd.bos.entity.property;

public class FlexProp extends FieldProp {
}
