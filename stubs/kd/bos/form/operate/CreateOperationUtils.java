// Stand-in of the platform's operation factory: a new operation design map of an operation type on an entry.
package kd.bos.form.operate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.operate.OperationType;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.devportal.DMElementTypeServiceHelper;

public class CreateOperationUtils {
    /** {Id, Key (type and entry), Name (the type's name), OperationType, Parameter {EntryId}, _Type_ Operation}. */
    public static Map<String, Object> createOperationByTypeAndId(String type, String entryId) {
        String name = type;
        for (OperationType t : DMElementTypeServiceHelper.loadOperationTypes(null).getTypes()) {
            if (type.equalsIgnoreCase(t.getId()) && t.getName() != null) {
                name = t.getName().toString();
            }
        }
        Map<String, Object> op = new LinkedHashMap<>();
        op.put("Id", DBServiceHelper.genStringId());
        op.put("Key", type.toLowerCase() + "_" + entryId.toLowerCase());
        op.put("Name", name);
        op.put("OperationType", type);
        Map<String, Object> parameter = new LinkedHashMap<>();
        parameter.put("EntryId", entryId);
        op.put("Parameter", parameter);
        op.put("_Type_", "Operation");
        return op;
    }
}
