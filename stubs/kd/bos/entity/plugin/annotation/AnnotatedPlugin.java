// Stand-in of the platform's description of a plug-in class read from its annotation.
package kd.bos.entity.plugin.annotation;

public class AnnotatedPlugin {
    private String className;
    private String description;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
