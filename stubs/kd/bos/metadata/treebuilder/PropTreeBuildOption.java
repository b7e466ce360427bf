// Stand-in of the platform's property-tree options.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
    private boolean includePKField;

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
