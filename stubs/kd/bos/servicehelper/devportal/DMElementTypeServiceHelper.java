// Stand-in of the platform's element-type service: the bill functions offered to an app.
package kd.bos.servicehelper.devportal;

import java.util.List;
import java.util.Map;

import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.host.BeanMaps;
import kd.bos.host.Host;
import kd.bos.metadata.entity.validation.ValidationType;
import kd.bos.metadata.entity.validation.ValidationTypes;

public class DMElementTypeServiceHelper {
    public static FunctionTypes loadBillFuncTypes(String appId) {
        return FunctionTypes.get();
    }

    /** Setting "operationTypes": [{id, formValidate}]. */
    public static OperationTypes loadOperationTypes(String serviceAppId) {
        OperationTypes types = new OperationTypes();
        for (Map<String, Object> m : list("operationTypes", serviceAppId)) {
            types.getTypes().add(BeanMaps.toBean(m, OperationType.class));
        }
        return types;
    }

    /** Setting "validationTypes": [{id, name, desc, applyForm, apps, entities, opTypes}], or such lists by service app. */
    public static ValidationTypes loadValidationTypes(String serviceAppId) {
        ValidationTypes types = new ValidationTypes();
        for (Map<String, Object> m : list("validationTypes", serviceAppId)) {
            types.getTypes().add(BeanMaps.toBean(m, ValidationType.class));
        }
        return types;
    }

    /** The setting's list: the list itself, or the list of the service app when the setting maps apps to lists. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(String key, String serviceAppId) {
        Object v = Host.setting(key, List.of());
        if (v instanceof Map) {
            v = ((Map<String, Object>) v).getOrDefault(serviceAppId, List.of());
        }
        return (List<Map<String, Object>>) v;
    }
}
