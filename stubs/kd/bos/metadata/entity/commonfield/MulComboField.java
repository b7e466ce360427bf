// Stand-in of the platform's MulComboField element.
package kd.bos.metadata.entity.commonfield;

public class MulComboField extends Field<Object> {
}
