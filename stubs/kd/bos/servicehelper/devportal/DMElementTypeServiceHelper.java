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
        for (Map<String, Object> m : list("operationTypes")) {
            types.getTypes().add(BeanMaps.toBean(m, OperationType.class));
        }
        return types;
    }

    /** Setting "validationTypes": [{id, name, desc, applyForm, apps, entities, opTypes}]. */
    public static ValidationTypes loadValidationTypes(String serviceAppId) {
        ValidationTypes types = new ValidationTypes();
        for (Map<String, Object> m : list("validationTypes")) {
            types.getTypes().add(BeanMaps.toBean(m, ValidationType.class));
        }
        return types;
    }

    private static List<Map<String, Object>> list(String key) {
        return Host.setting(key, List.of());
    }
}
