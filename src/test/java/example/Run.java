/*
 * Runs JSON scripts through Example.run, builds such scripts from a seed, bare params and bare
 * actions, and reads nested values out of the result by dotted paths. The tests call run to
 * execute a form and then at to pick single values, e.g. at(out, "view.shownForms[0].formId").
 */
package example;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Test helper: runs a script through the example and reads its output by path ("view.model.key", "list[0]"). */
public final class Run {
    private Run() {
    }

    /**
     * Returns the output map as is when its "errors" list is empty; otherwise throws an
     * AssertionError carrying that list, so a failed action fails the test at once. The output is
     * expected to hold an "errors" list.
     */
    public static Map<String, Object> run(String formId, String script) {
        Map<String, Object> out = Example.run(formId, script);
        if (!((List<?>) out.get("errors")).isEmpty()) {
            throw new AssertionError("actions failed: " + out.get("errors"));
        }
        return out;
    }

    /** The text of a sample script in example/scripts. */
    public static String exampleScript(String name) {
        try {
            return Files.readString(Path.of("example/scripts", name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A script of a seed, custom params ("key:value,...") and actions ("{do:...},..."). */
    public static String script(JSONObject seed, String params, String actions) {
        // An ordered JSONObject keeps the keys in insertion order, so the text always reads seed,
        // params, actions.
        JSONObject script = new JSONObject(true);
        script.put("seed", seed);
        // Callers pass only the inner text; braces and brackets are added here, so an empty string
        // yields an empty object or array.
        script.put("params", JSON.parseObject("{" + params + "}"));
        script.put("actions", JSON.parseArray("[" + actions + "]"));
        return script.toJSONString();
    }

    @SuppressWarnings("unchecked")
    public static <T> T at(Object root, String path) {
        // Each dotted segment is a map key, an index or both: "clientCalls[1]" takes key
        // clientCalls and then element 1. Once a step yields null, every later step keeps null
        // instead of throwing.
        Object cur = root;
        for (String part : path.split("\\.")) {
            String name = part;
            Integer index = null;
            int b = part.indexOf('[');
            if (b >= 0) {
                name = part.substring(0, b);
                // Only one index per segment is read, and the closing bracket must be the
                // segment's last character.
                index = Integer.valueOf(part.substring(b + 1, part.length() - 1));
            }
            // A segment such as "[0]" has an empty name and indexes the current list directly.
            if (!name.isEmpty()) {
                cur = cur == null ? null : ((Map<String, Object>) cur).get(name);
            }
            if (index != null) {
                cur = cur == null ? null : ((List<Object>) cur).get(index);
            }
        }
        // The cast is unchecked, so a wrong expected type fails only where the caller uses the
        // value.
        return (T) cur;
    }
}
