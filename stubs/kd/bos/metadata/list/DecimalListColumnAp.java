// Stand-in of the platform's number column of a list: display format and whether zero shows.
package kd.bos.metadata.list;

public class DecimalListColumnAp extends ListColumnAp {
    private String displayFormatString;
    private Boolean zeroShow;

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public Boolean getZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(Boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
