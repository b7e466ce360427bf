// Stand-in of the platform's combo property: the value is the chosen item's string value.
package kd.bos.entity.property;

public class ComboProp extends TextProp {
}
