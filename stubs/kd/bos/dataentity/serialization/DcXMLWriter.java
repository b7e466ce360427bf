// Stand-in of the platform's XML writer; its context names the elements written even when they hold defaults.
package kd.bos.dataentity.serialization;

import java.util.LinkedHashSet;
import java.util.Set;

public class DcXMLWriter {
    public static class XMLWriterContext {
        private final Set<String> preservedElements = new LinkedHashSet<>();

        public Set<String> getPreservedElements() {
            return preservedElements;
        }
    }
}
