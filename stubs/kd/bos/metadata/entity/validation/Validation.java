// Stand-in of the platform's validation rule of an operation: id, rule type, description and enabled flag.
package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.LocaleString;

public class Validation {
    private String id;
    private String ruleType;
    private LocaleString description;
    private boolean enabled = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
