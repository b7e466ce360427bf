// Stand-in of the platform's import parameter.
package kd.bos.metadata.entity.operation;

import java.util.ArrayList;
import java.util.List;

public class ImportParameter extends OperationParameter {
    private String plugins;
    private List<ImportPreInsFile> preInsFiles = new ArrayList<>();

    public String getPlugins() {
        return plugins;
    }

    public void setPlugins(String plugins) {
        this.plugins = plugins;
    }

    public List<ImportPreInsFile> getPreInsFiles() {
        return preInsFiles;
    }

    public void setPreInsFiles(List<ImportPreInsFile> preInsFiles) {
        this.preInsFiles = preInsFiles;
    }
}
