// Stand-in of the platform's base-unit quantity field element.
package kd.bos.metadata.entity.businessfield;

public class BaseUnitqtyField extends QtyField {
}
