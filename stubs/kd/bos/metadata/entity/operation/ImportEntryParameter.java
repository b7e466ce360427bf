// Stand-in of the platform's row import parameter.
package kd.bos.metadata.entity.operation;

public class ImportEntryParameter extends EntryOpParameter {
    private boolean segregatedEntry;
    private boolean firePlugin;

    public boolean isSegregatedEntry() {
        return segregatedEntry;
    }

    public void setSegregatedEntry(boolean segregatedEntry) {
        this.segregatedEntry = segregatedEntry;
    }

    public boolean isFirePlugin() {
        return firePlugin;
    }

    public void setFirePlugin(boolean firePlugin) {
        this.firePlugin = firePlugin;
    }
}
