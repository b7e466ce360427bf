// Stand-in of the platform's drop-down item of a button.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.upload.UploadOption;

public class DropdownItem {
    private String id;
    private String key;
    private LocaleString title;
    private String subTitle;
    private String operationKey;
    private String background;
    private String lock;
    private String visible;
    private boolean isSwitch;
    private boolean isMerge;
    private boolean isTheme;
    private String imageKey;
    private boolean uploadable;
    private int index;
    private UploadOption uploadConfig;
    private String isv;

    public DropdownItem() {
    }

    public DropdownItem(String key, String title, String subTitle, String operationKey, String background, String lock,
            String visible) {
        this.key = key;
        this.title = title == null ? null : new LocaleString(title);
        this.subTitle = subTitle;
        this.operationKey = operationKey;
        this.background = background;
        this.lock = lock;
        this.visible = visible;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public boolean getIsSwitch() {
        return isSwitch;
    }

    public void setIsSwitch(boolean isSwitch) {
        this.isSwitch = isSwitch;
    }

    public boolean getIsMerge() {
        return isMerge;
    }

    public void setIsMerge(boolean isMerge) {
        this.isMerge = isMerge;
    }

    public boolean getIsTheme() {
        return isTheme;
    }

    public void setIsTheme(boolean isTheme) {
        this.isTheme = isTheme;
    }

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public boolean isUploadable() {
        return uploadable;
    }

    public void setUploadable(boolean uploadable) {
        this.uploadable = uploadable;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public UploadOption getUploadConfig() {
        return uploadConfig;
    }

    public void setUploadConfig(UploadOption uploadConfig) {
        this.uploadConfig = uploadConfig;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }
}
