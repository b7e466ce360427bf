// Stand-in of the platform's preset import file of an import operation: the file and whether it is used.
package kd.bos.metadata.entity.operation;

public class ImportPreInsFile {
    private String fileName;
    private boolean enabled;

    public ImportPreInsFile() {
    }

    public ImportPreInsFile(String fileName, boolean enabled) {
        this.fileName = fileName;
        this.enabled = enabled;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
