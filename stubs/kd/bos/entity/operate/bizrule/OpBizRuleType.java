// Stand-in of the platform's business-rule type of operations: id, name, description, settings form, its switches
// and the apps and entities it is limited to (none: all).
package kd.bos.entity.operate.bizrule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class OpBizRuleType {
    private String id;
    private LocaleString name;
    private LocaleString desc;
    private String settingFormId;
    private boolean disable;
    private boolean designForbid;
    private List<String> appNumbers = new ArrayList<>();
    private List<String> entityNumbers = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getDesc() {
        return desc;
    }

    public void setDesc(LocaleString desc) {
        this.desc = desc;
    }

    public String getSettingFormId() {
        return settingFormId;
    }

    public void setSettingFormId(String settingFormId) {
        this.settingFormId = settingFormId;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public boolean isDesignForbid() {
        return designForbid;
    }

    public void setDesignForbid(boolean designForbid) {
        this.designForbid = designForbid;
    }

    public List<String> getAppNumbers() {
        return appNumbers;
    }

    public void setAppNumbers(List<String> appNumbers) {
        this.appNumbers = appNumbers;
    }

    public List<String> getEntityNumbers() {
        return entityNumbers;
    }

    public void setEntityNumbers(List<String> entityNumbers) {
        this.entityNumbers = entityNumbers;
    }
}
