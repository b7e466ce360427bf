// Stand-in of the platform's parameter reader: public parameters from the host's settings.
package kd.bos.param;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Host;

public class ParameterReader {
    /** Setting "publicParameters": {key: value}. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadPublicParameterFromCache() {
        Map<String, Object> set = Host.setting("publicParameters", null);
        return set == null ? new LinkedHashMap<>() : new LinkedHashMap<>(set);
    }
}
