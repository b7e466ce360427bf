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
}
