// Stand-in of the platform's field tips: type, title, content and how they are triggered.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private String type;
    private LocaleString title;
    private LocaleString content;
    private boolean showIcon;
    private Object config;
    private String triggerType;

    public Tips(String type, LocaleString title, LocaleString content, boolean showIcon, Object config) {
        this.type = type;
        this.title = title;
        this.content = content;
        this.showIcon = showIcon;
        this.config = config;
    }

    public String getType() {
        return type;
    }

    public LocaleString getTitle() {
        return title;
    }

    public LocaleString getContent() {
        return content;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }
}
