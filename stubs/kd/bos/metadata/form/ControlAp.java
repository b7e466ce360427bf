// Stand-in of the platform's control appearance element.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;

public class ControlAp<T> extends AbstractElement {
    private boolean hidden;
    private boolean invisible;
    private int index;
    private String backColor;
    private String foreColor;
    private Style style;
    private int grow = 1;
    private int shrink = 1;
    private LocaleString width;
    private LocaleString height;
    private int fontSize;
    private String radius;

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public int getGrow() {
        return grow;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public int getShrink() {
        return shrink;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public LocaleString getHeight() {
        return height;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    private String visible;

    /** The form states in which the control shows, e.g. "init,new,edit,view". */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    private String lock;

    /** The form states in which the control is locked, e.g. "new,edit". */
    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    /** Visible as a bit mask: 1 shown by default, 2 shown in lookup (a list column's "default", "lookup"); a control
     *  with no Visible is shown everywhere. */
    public int getVisibleValue() {
        if (visible == null) {
            return 3;
        }
        int value = 0;
        for (String state : visible.split(",")) {
            value |= "default".equals(state.trim()) ? 1 : "lookup".equals(state.trim()) ? 2 : 0;
        }
        return value;
    }

    /** The control's client metadata: its design map. */
    public java.util.Map<String, Object> createControl() {
        return kd.bos.host.BeanMaps.toMap(this);
    }
}
