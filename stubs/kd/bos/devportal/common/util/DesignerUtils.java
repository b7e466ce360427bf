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
}
