// Stand-in of the platform's attachment-count field.
package kd.bos.mservice.svc.attach;

public interface IAttachmentCountField {
    String getFieldName();
}
