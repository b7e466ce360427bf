// Stand-in of the platform's entry operation parameter.
package kd.bos.metadata.entity.operation;

public class EntryOpParameter extends OperationParameter {
    private String entryId;
    private String afterDelRowFocus;

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    /** The entry as the settings model holds it. */
    public void setEntryId(Object entryId) {
        setEntryId(entryId == null ? null : entryId.toString());
    }

    public String getAfterDelRowFocus() {
        return afterDelRowFocus;
    }

    public void setAfterDelRowFocus(String afterDelRowFocus) {
        this.afterDelRowFocus = afterDelRowFocus;
    }
}
