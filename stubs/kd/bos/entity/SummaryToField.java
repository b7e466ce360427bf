// Stand-in of the platform's "summary to" setting of a decimal field.
package kd.bos.entity;

public class SummaryToField {
    private String fieldKey;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

}
