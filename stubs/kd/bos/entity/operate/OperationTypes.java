// Stand-in of the platform's operation types of an application, by id.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

public class OperationTypes {
    private final List<OperationType> types = new ArrayList<>();

    public List<OperationType> getTypes() {
        return types;
    }

    public OperationType get(String id) {
        for (OperationType t : types) {
            if (t.getId() != null && t.getId().equals(id)) {
                return t;
            }
        }
        return null;
    }

    public List<OperationType> getOpTypes() {
        return types;
    }

    /**
     * The types offered to a form: a type that names model types, apps or entities is kept only when one of them is the
     * form's (its model type or a parent domain type, its app or an ancestor app, its entity).
     */
    public OperationTypes filter(java.util.Set<String> modelTypes, List<String> appNumbers, String entityNumber) {
        OperationTypes kept = new OperationTypes();
        for (OperationType t : types) {
            if ((t.getModelTypes().isEmpty() || t.getModelTypes().stream().anyMatch(modelTypes::contains))
                    && (t.getAppNumbers().isEmpty() || t.getAppNumbers().stream().anyMatch(appNumbers::contains))
                    && (t.getEntityNumbers().isEmpty() || t.getEntityNumbers().contains(entityNumber))) {
                kept.getTypes().add(t);
            }
        }
        return kept;
    }
}
