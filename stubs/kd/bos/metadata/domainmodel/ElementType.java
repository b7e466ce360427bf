// Stand-in of the platform's element type of a domain model: its id, properties, element class and create class.
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;

public class ElementType {
    private String id;
    private List<Property> properties = new ArrayList<>();
    private String className;
    private String createClassName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    /** The class of the element (a metadata class name). */
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /** The class (a CreateUIElemntListener) that creates the element when it is dropped, or null. */
    public String getCreateClassName() {
        return createClassName;
    }

    public void setCreateClassName(String createClassName) {
        this.createClassName = createClassName;
    }
}
