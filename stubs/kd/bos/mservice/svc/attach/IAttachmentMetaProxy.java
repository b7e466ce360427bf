// Stand-in of the platform's attachment service: the attachment field class.
package kd.bos.mservice.svc.attach;

public interface IAttachmentMetaProxy {
    Class<?> getAttachmentFieldClass();
}
