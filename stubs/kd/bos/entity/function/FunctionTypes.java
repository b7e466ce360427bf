// Stand-in of the platform's function catalogue: named functions grouped by type, from settings ("functionTypes").
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;

public class FunctionTypes {
    private final List<Map<String, Object>> functions = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static FunctionTypes get() {
        FunctionTypes types = new FunctionTypes();
        types.functions.addAll(Host.<List<Map<String, Object>>>setting("functionTypes", new ArrayList<>()));
        return types;
    }

    public List<Map<String, Object>> getFunctions() {
        return functions;
    }

    /** The catalogue as the function dialog reads it. */
    public static String serializeToXML(FunctionTypes types) {
        StringBuilder sb = new StringBuilder("<FunctionTypes>");
        for (Map<String, Object> f : types.functions) {
            sb.append("<FunctionType>").append(SerializationUtils.toJsonString(f)).append("</FunctionType>");
        }
        return sb.append("</FunctionTypes>").toString();
    }
}
