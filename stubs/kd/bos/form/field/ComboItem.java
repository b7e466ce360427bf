// Stand-in of the platform's combo item: caption, value and visibility.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String imageKey;
    private LocaleString caption;
    private String value;
    private boolean itemVisible = true;
    private boolean disable;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public ComboItem(String imageKey, LocaleString caption, String value) {
        this(caption, value);
        this.imageKey = imageKey;
    }

    public ComboItem(String imageKey, LocaleString caption, String value, boolean itemVisible) {
        this(imageKey, caption, value);
        this.itemVisible = itemVisible;
    }

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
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

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }
}
