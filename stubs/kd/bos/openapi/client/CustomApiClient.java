// Stand-in of the platform's custom-API client: sends a named API with positional arguments to a remote service and
// reads back its CustomApiResult. Request and answer cross as JSON, as on the wire; the one remote service here, "dcs",
// is the design collaboration service's stand-in (kd.bos.host.DcsServer), reached in process.
package kd.bos.openapi.client;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.DcsServer;
import kd.bos.openapi.common.result.CustomApiResult;

public class CustomApiClient {
    public static CustomApiResult invoke(String service, String apiName, Object... args) {
        if (!"dcs".equals(service)) {
            throw new IllegalStateException("no service " + service);
        }
        List<Object> request = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(Arrays.asList(args)), List.class);
        CustomApiResult answer = DcsServer.call(apiName, request.toArray());
        Map<String, Object> wire = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(answer), Map.class);
        CustomApiResult result = new CustomApiResult();
        result.setStatus(Boolean.TRUE.equals(wire.get("status")));
        result.setErrorCode((String) wire.get("errorCode"));
        result.setMessage((String) wire.get("message"));
        result.setData(wire.get("data"));
        return result;
    }
}
