// Stand-in of the platform's mobile toolbar element.
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.form.ContainerAp;

public class MToolbarAp extends ContainerAp<Object> {
    private int itemStyle;
    private int textStyle;

    public int getItemStyle() {
        return itemStyle;
    }

    public void setItemStyle(int itemStyle) {
        this.itemStyle = itemStyle;
    }

    public int getTextStyle() {
        return textStyle;
    }

    public void setTextStyle(int textStyle) {
        this.textStyle = textStyle;
    }

}
