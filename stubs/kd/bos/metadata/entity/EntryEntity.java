// Stand-in of the platform's entry entity element.
package kd.bos.metadata.entity;

public class EntryEntity extends Entity<Object, Object> {
    private String entryPkFieldName;

    private boolean entryMustInput;

    /** Whether the entry must hold at least one row. */
    public boolean isEntryMustInput() {
        return entryMustInput;
    }

    public void setEntryMustInput(boolean entryMustInput) {
        this.entryMustInput = entryMustInput;
    }

    public String getEntryPkFieldName() {
        return entryPkFieldName;
    }

    public void setEntryPkFieldName(String entryPkFieldName) {
        this.entryPkFieldName = entryPkFieldName;
    }
}
