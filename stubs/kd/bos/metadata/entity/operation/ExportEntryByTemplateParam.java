// Stand-in of the platform's row export by template parameter.
package kd.bos.metadata.entity.operation;

public class ExportEntryByTemplateParam extends EntryOpParameter {
    private boolean segregatedEntry;

    public boolean isSegregatedEntry() {
        return segregatedEntry;
    }

    public void setSegregatedEntry(boolean segregatedEntry) {
        this.segregatedEntry = segregatedEntry;
    }
}
