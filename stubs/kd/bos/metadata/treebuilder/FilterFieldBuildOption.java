// Stand-in of the platform's filter column options.
package kd.bos.metadata.treebuilder;

public class FilterFieldBuildOption {
    private boolean includePKField;

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
