// Stand-in of the platform's combo item element of a combo field or filter column.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private int seq;
    private LocaleString caption;
    private String value;
    private String imageKey;
    private boolean itemVisible = true;
    private String isv;

    public ComboItem() {
    }

    public ComboItem(int seq, LocaleString caption, Object value, Object imageKey, boolean itemVisible) {
        this.seq = seq;
        this.caption = caption;
        this.value = value == null ? null : value.toString();
        this.imageKey = imageKey == null ? null : imageKey.toString();
        this.itemVisible = itemVisible;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }
}
