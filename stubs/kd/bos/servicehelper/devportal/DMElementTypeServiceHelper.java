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

    /**
     * Setting "operationTypes": [{id, name, desc, seq, settingFormId, opServiceClass, formValidate, modelTypes,
     * appNumbers, entityNumbers}]; without it, the platform's standard types (OPERATION_TYPES).
     */
    public static OperationTypes loadOperationTypes(String serviceAppId) {
        OperationTypes types = new OperationTypes();
        List<Map<String, Object>> list = Host.settings().containsKey("operationTypes") ? list("operationTypes", serviceAppId) : null;
        if (list == null) {
            list = new java.util.ArrayList<>();
            for (String row : OPERATION_TYPES) {
                String[] f = row.split("\\|", -1);
                Map<String, Object> m = new java.util.LinkedHashMap<>();
                m.put("id", f[0]);
                m.put("name", f[1]);
                m.put("seq", list.size() + 1);
                m.put("settingFormId", f[2]);
                m.put("opServiceClass", f[3]);
                list.add(m);
            }
        }
        for (Map<String, Object> m : list) {
            types.getTypes().add(BeanMaps.toBean(m, OperationType.class));
        }
        return types;
    }

    /**
     * The platform's standard operation types: id|name|settings form|operation service. The settings forms are the
     * project's parameter editors; a type with an operation service works on the bill's data.
     */
    private static final String[] OPERATION_TYPES = {"new|New||", "save|Save|submitparameditplugin|kd.bos.business.operate.Save",
        "submit|Submit|submitparameditplugin|kd.bos.business.operate.Submit",
        "unsubmit|Unsubmit|submitparameditplugin|kd.bos.business.operate.UnSubmit", "draft|Draft|submitparameditplugin|",
        "audit|Audit|auditparaeditplugin|kd.bos.business.operate.Audit",
        "unaudit|Unaudit|unauditparaeditplugin|kd.bos.business.operate.UnAudit",
        "delete|Delete||kd.bos.business.operate.Delete", "copy|Copy|copyparaeditplugin|", "close|Close||",
        "returndata|Return data||", "refresh|Refresh||", "newentry|New row||", "deleteentry|Delete row||",
        "copyentryrow|Copy row|copyentryparaeditplugin|", "batchcopyentry|Copy rows|copyentryparaeditplugin|",
        "exportentry|Export rows|exportentryparaeditplugin|", "switchentryview|Switch row view|exportentryparaeditplugin|",
        "openform|Open form|openformparaeditplugin|", "push|Push||kd.bos.business.operate.Push",
        "pushandsave|Push and save||kd.bos.business.operate.PushAndSave", "option|Option||",
        "donothing|Do nothing||kd.bos.business.operate.DoNothing"};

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

    /** Setting "bizOpRuleTypes": [{id, name, desc, settingFormId, disable, designForbid, appNumbers, entityNumbers}], or such
     *  lists by service app. */
    public static kd.bos.entity.operate.bizrule.OpBizRuleTypes loadBizOpRuleTypes(String serviceAppId) {
        kd.bos.entity.operate.bizrule.OpBizRuleTypes types = new kd.bos.entity.operate.bizrule.OpBizRuleTypes();
        for (Map<String, Object> m : list("bizOpRuleTypes", serviceAppId)) {
            types.getTypes().add(BeanMaps.toBean(m, kd.bos.entity.operate.bizrule.OpBizRuleType.class));
        }
        return types;
    }
}
