// Stand-in of the platform's business control settings of a bill entity.
package kd.bos.metadata.entity;

public class BusinessControl {
    private boolean billType;

    public boolean isBillType() {
        return billType;
    }

    public void setBillType(boolean billType) {
        this.billType = billType;
    }

}
