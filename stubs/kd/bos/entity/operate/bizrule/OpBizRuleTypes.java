// Stand-in of the platform's business-rule types of an app.
package kd.bos.entity.operate.bizrule;

import java.util.ArrayList;
import java.util.List;

public class OpBizRuleTypes {
    private final List<OpBizRuleType> types = new ArrayList<>();

    public List<OpBizRuleType> getTypes() {
        return types;
    }

    /** The types for an app and an entity: a type that names apps or entities is kept only when one is theirs. */
    public List<OpBizRuleType> filterRuleTypes(String appNumber, String entityNumber, String opType) {
        List<OpBizRuleType> kept = new ArrayList<>();
        for (OpBizRuleType t : types) {
            if ((t.getAppNumbers().isEmpty() || t.getAppNumbers().contains(appNumber))
                    && (t.getEntityNumbers().isEmpty() || t.getEntityNumbers().contains(entityNumber))) {
                kept.add(t);
            }
        }
        return kept;
    }
}
