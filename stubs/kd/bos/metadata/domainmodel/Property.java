// Stand-in of the platform's property of a domain-model element type: its name and editor definition.
package kd.bos.metadata.domainmodel;

import java.util.LinkedHashMap;
import java.util.Map;

public class Property {
    private String propertyName;
    private Map<String, Object> editor = new LinkedHashMap<>();

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public Map<String, Object> getEditor() {
        return editor;
    }

    public void setEditor(Map<String, Object> editor) {
        this.editor = editor;
    }
}
