// Stand-in of the platform's attachment-count field element.
package kd.bos.metadata.entity.commonfield;

public class AttachmentCountField extends IntegerField {
}
