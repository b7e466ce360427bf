// Stand-in of the platform's entry operation parameter.
package kd.bos.metadata.entity.operation;

public class EntryOpParameter extends OperationParameter {
    private String entryId;

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

}
