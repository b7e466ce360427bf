// Stand-in of the platform's big integer field element.
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends IntegerField {
}
