// Stand-in of the platform's entry entity element.
package kd.bos.metadata.entity;

public class EntryEntity extends Entity<Object, Object> {
    private String entryPkFieldName;

    public String getEntryPkFieldName() {
        return entryPkFieldName;
    }

    public void setEntryPkFieldName(String entryPkFieldName) {
        this.entryPkFieldName = entryPkFieldName;
    }
}
