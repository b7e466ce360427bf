// Stand-in of the platform's form rule element: its type and extra properties.
package kd.bos.metadata.form.rule;

import java.util.Map;
import kd.bos.metadata.AbstractElement;

public class FormRule extends AbstractElement {
    private String ruleType;
    private Map<String, Object> extProps;

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public Map<String, Object> getExtProps() {
        return extProps;
    }

    public void setExtProps(Map<String, Object> extProps) {
        this.extProps = extProps;
    }

}
