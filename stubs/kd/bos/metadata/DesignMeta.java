// Stand-in of the platform's design-metadata row: the design fields a stored metadata object carries.
package kd.bos.metadata;

public abstract class DesignMeta extends AbstractDesignMeta {
    private String devType;
    private String inheritPath;
    private boolean template;

    /** The number of the metadata: its key. */
    public String getNumber() {
        return getKey();
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }
}
