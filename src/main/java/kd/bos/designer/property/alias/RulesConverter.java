/*
 * Summarizes rule entries as their names joined by "; ", skipping entries that are explicitly
 * disabled; an entry with a blank Name contributes its Description instead.
 */
package kd.bos.designer.property.alias;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public class RulesConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        if(!(value instanceof List) || ((List<?>) value).isEmpty()) {
            return null;
        }
        List<Map<String, Object>> ops = (List<Map<String, Object>>) value;
        StringBuilder alias = new StringBuilder();
        boolean disable = false;
        for (Map<String, Object> op:ops) {
            if (StringUtils.isNotBlank(op.get("Name"))) {
                Object enabled = op.get("Enabled");
                // A missing Enabled counts as enabled; only an explicit false skips the entry, and
                // that skip is remembered for the fallback below.
                if (enabled != null && !((Boolean)enabled)) {
                    disable = true;
                    continue;
                }
                alias.append(alias.length() == 0 ? alias.toString() : "; ").append(op.get("Name"));
            }else {
                Object enabled = op.get("Enabled");
                if (enabled != null && !((Boolean)enabled)) {
                    disable = true;
                    continue;
                }
                alias.append(alias.length() == 0 ? alias.toString() : "; ").append(op.get("Description"));
            }
        }
        // When every entry was skipped and at least one was disabled, the localized message under
        // key RulesConverter_0 replaces the empty text. Example: [{Name: "R1", Enabled: false}]
        // gives that message, while [{Name: "R1"}, {Name: "R2", Enabled: false}] gives "R1".
        if (StringUtils.isBlank(alias.toString()) && disable) {
            alias = new StringBuilder(ResManager.loadKDString("规则未启用", "RulesConverter_0", "bos-designer-plugin", new Object[0]));
        }
        return alias.toString();
    }
}
