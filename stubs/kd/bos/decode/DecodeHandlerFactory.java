// Stand-in of the platform's field encoding: the client is told which fields it encodes; values never encoded decode to themselves.
package kd.bos.decode;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class DecodeHandlerFactory {
    public static void sendRuleEncodingElements(String key, IClientViewProxy proxy) {
        send("ruleEncoding", key, proxy);
    }

    public static void sendValidatorEncodingElements(String key, IClientViewProxy proxy) {
        send("validatorEncoding", key, proxy);
    }

    private static void send(String action, String key, IClientViewProxy proxy) {
        if (proxy != null) {
            Map<String, Object> arg = new LinkedHashMap<>();
            arg.put("key", key);
            proxy.addAction(action, arg);
        }
    }

    public static DecodeHandler getDecodeHandler(String encoding) {
        return new DecodeHandler();
    }

    /** Decodes a posted value; the host's client sends plain text, so the text comes back as it is. */
    public static class DecodeHandler {
        public String decode(String value) {
            return value;
        }
    }

    public static void sendDesignerEncodingElements(String key, IClientViewProxy proxy) {
        send("designerEncoding", key, proxy);
    }
}
