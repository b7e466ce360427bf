// Stand-in of the platform's system parameter service: parameter values from the host's settings.
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.host.Host;

public class SystemParamServiceHelper {
    /** Setting "customParameters": {key: value}. */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> values = new LinkedHashMap<>();
        Map<?, ?> set = Host.setting("customParameters", null);
        if (set != null) {
            for (Map.Entry<?, ?> e : set.entrySet()) {
                values.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        }
        return values;
    }

    /** Setting "billParameters": {entity number: {parameter: value}}. */
    public static Object getBillParameter(String entityNumber, String key) {
        Map<?, ?> all = Host.setting("billParameters", null);
        Object params = all == null ? null : all.get(entityNumber);
        return params instanceof Map ? ((Map<?, ?>) params).get(key) : null;
    }

    /** Setting "appParameters": {app id: {parameter: value}}; null for an app without parameters. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> all = Host.setting("appParameters", null);
        Object params = all == null ? null : all.get(param.getAppId());
        return params instanceof Map ? new LinkedHashMap<>((Map<String, Object>) params) : null;
    }
}
