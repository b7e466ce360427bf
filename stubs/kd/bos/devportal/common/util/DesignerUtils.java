// Stand-in of the platform's designer helpers: ISV_LIST, the developers whose elements others may only extend
// within locks, is setting "isvList".
package kd.bos.devportal.common.util;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

import kd.bos.host.Host;

public class DesignerUtils {
    public static final List<String> ISV_LIST = new AbstractList<String>() {
        private List<String> list() {
            return Host.setting("isvList", Collections.<String>emptyList());
        }

        public String get(int index) {
            return list().get(index);
        }

        public int size() {
            return list().size();
        }
    };

    /** Whether Java plug-ins are switched off: setting "disableJavaPlugin". */
    public static boolean isDisableJavaPlugin() {
        return Boolean.parseBoolean(String.valueOf(Host.setting("disableJavaPlugin", false)));
    }

    /** The properties of a form's elements that its extensions may not change: setting "specialPropsExtensible"
     *  {form id: {element id: [properties]}}, none when not set. */
    @SuppressWarnings("unchecked")
    public static java.util.Map<String, Object> getSpecialPropsExtensible(String id, kd.bos.form.IFormView view) {
        java.util.Map<String, Object> all = Host.setting("specialPropsExtensible", java.util.Collections.<String, Object>emptyMap());
        Object own = id == null ? null : all.get(id);
        return own instanceof java.util.Map ? (java.util.Map<String, Object>) own : new java.util.LinkedHashMap<>();
    }

    /** The same for the list layout of an entity. */
    public static java.util.Map<String, Object> getListSpecialPropsExtensible(String entityId, kd.bos.form.IFormView view, DesignerMetaType type) {
        return getSpecialPropsExtensible(entityId == null ? null : entityId + "#" + type, view);
    }
}
