// Stand-in of the platform's AttachmentField element: its files are kept in the table it names.
package kd.bos.metadata.entity.commonfield;

public class AttachmentField extends Field<Object> implements kd.bos.mservice.svc.attach.IAttachmentField {
    private String tableName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
