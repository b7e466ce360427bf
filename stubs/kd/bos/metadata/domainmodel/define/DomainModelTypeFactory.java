// Stand-in of the platform's domain model factory: the domain types a model type derives from.
package kd.bos.metadata.domainmodel.define;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DomainModelTypeFactory {
    private static final Map<String, List<String>> PARENTS = new HashMap<>();

    static {
        PARENTS.put("BillFormModel", Arrays.asList("DynamicFormModel"));
        PARENTS.put("BaseFormModel", Arrays.asList("BillFormModel", "DynamicFormModel"));
        PARENTS.put("MobileBillFormModel", Arrays.asList("MobileFormModel"));
    }

    /** The domain model of a model type. */
    public static kd.bos.metadata.domainmodel.DomainModelType getDomainModelType(String modelType, boolean fromCache) {
        return kd.bos.metadata.domainmodel.DomainModelType.getDomainModelType(modelType, fromCache);
    }

    /** The parent domain types of a model type, nearest first; a new set the caller may change. */
    public static Set<String> getParentDomainType(String modelType) {
        return new LinkedHashSet<>(PARENTS.getOrDefault(modelType, Arrays.asList()));
    }
}
