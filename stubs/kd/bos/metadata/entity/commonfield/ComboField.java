// Stand-in of the platform's combo field element.
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field<Object> {
    private int maxLength = 50;

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

}
