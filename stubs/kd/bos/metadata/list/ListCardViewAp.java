// Stand-in of the platform's list card view element.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class ListCardViewAp extends ContainerAp<Object> {

    private int layoutStyle;

    public int getLayoutStyle() {
        return layoutStyle;
    }

    public void setLayoutStyle(int layoutStyle) {
        this.layoutStyle = layoutStyle;
    }

    private String alignContent;

    public String getAlignContent() {
        return alignContent;
    }

    public void setAlignContent(String alignContent) {
        this.alignContent = alignContent;
    }
}
