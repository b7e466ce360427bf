// Stand-in of the platform's referenced entity type of a base-data property: its name property.
package kd.bos.entity;

public class RefEntityType extends EntityType {
    private String nameProperty = "name";

    public RefEntityType() {
    }

    public RefEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
