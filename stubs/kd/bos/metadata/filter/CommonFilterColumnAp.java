// Stand-in of the platform's CommonFilterColumnAp filter column element: its field, required flag and default.
package kd.bos.metadata.filter;

public class CommonFilterColumnAp extends FilterColumnAp {
    private String fieldName;
    private boolean mustInput;
    private String defValue;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    private boolean advField;

    /** Whether the filter belongs to a mobile advanced filter panel. */
    public boolean isAdvField() {
        return advField;
    }

    public void setAdvField(boolean advField) {
        this.advField = advField;
    }
}
