// Stand-in of the platform's attachment field: it keeps its files in its own table.
package kd.bos.mservice.svc.attach;

public interface IAttachmentField {
    String getTableName();
}
