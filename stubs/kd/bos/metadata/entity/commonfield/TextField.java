// Stand-in of the platform's text field element.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<Object> {
    private int maxLength = 100;
    private int minLength;
    private String defValue;

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }
}
