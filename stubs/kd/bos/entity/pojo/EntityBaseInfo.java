// Stand-in of the platform's id and name of an entity row shown on a mobile page.
package kd.bos.entity.pojo;

public class EntityBaseInfo {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
