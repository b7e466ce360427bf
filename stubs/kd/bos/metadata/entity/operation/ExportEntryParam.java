// Stand-in of the platform's row export parameter.
package kd.bos.metadata.entity.operation;

public class ExportEntryParam extends EntryOpParameter {
    private String plugins;

    public String getPlugins() {
        return plugins;
    }

    public void setPlugins(String plugins) {
        this.plugins = plugins;
    }
}
