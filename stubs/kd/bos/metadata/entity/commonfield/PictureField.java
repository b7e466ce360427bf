// Stand-in of the platform's PictureField element.
package kd.bos.metadata.entity.commonfield;

public class PictureField extends Field<Object> {
}
