package kd.bos.designer.meta.log;

import java.util.List;
import java.util.Map;

/** Reads the printed pages of a run: the latest page of a form among the root and the forms it showed. */
final class ShownPages {
    private ShownPages() {
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> page(Map<String, Object> out, String formId) {
        Map<String, Object> found = find((Map<String, Object>) out.get("view"), formId);
        if (found == null) {
            throw new AssertionError("no page of " + formId);
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> find(Map<String, Object> view, String formId) {
        Map<String, Object> found = formId.equals(view.get("formId")) ? view : null;
        for (Object s : (List<Object>) view.get("shownForms")) {
            Map<String, Object> child = (Map<String, Object>) ((Map<String, Object>) s).get("view");
            Map<String, Object> f = child == null ? null : find(child, formId);
            found = f != null ? f : found;
        }
        return found;
    }
}
