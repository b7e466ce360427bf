// Stand-in of the platform's integer field element.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends DecimalField {
}
