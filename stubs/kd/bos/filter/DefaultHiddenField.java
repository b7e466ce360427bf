// Stand-in of the platform's default hidden filter field setting.
package kd.bos.filter;

public class DefaultHiddenField {
    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
