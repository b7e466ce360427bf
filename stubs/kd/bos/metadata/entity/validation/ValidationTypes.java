// Stand-in of the platform's validation types; filter keeps those that apply to an app, entity and operation type.
package kd.bos.metadata.entity.validation;

import java.util.ArrayList;
import java.util.List;

public class ValidationTypes {
    private final List<ValidationType> types = new ArrayList<>();

    public List<ValidationType> getTypes() {
        return types;
    }

    public ValidationTypes filter(String appNumber, String entityNumber, String opType) {
        ValidationTypes out = new ValidationTypes();
        for (ValidationType t : types) {
            if (fits(t.getApps(), appNumber) && fits(t.getEntities(), entityNumber) && fits(t.getOpTypes(), opType)) {
                out.types.add(t);
            }
        }
        return out;
    }

    private static boolean fits(List<String> limits, String value) {
        return limits == null || limits.isEmpty() || limits.contains(value);
    }
}
