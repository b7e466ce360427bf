// Stand-in of the platform's AttachmentField element.
package kd.bos.metadata.entity.commonfield;

public class AttachmentField extends Field<Object> {
}
