// Stand-in of the platform's element type of a domain model: its id and properties.
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;

public class ElementType {
    private String id;
    private List<Property> properties = new ArrayList<>();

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
}
