// Stand-in of the platform's organization row of the mobile person picker: id, name, long number, has children, has parent.
package kd.bos.entity.pojo;

public class OrganizationDTO {
    private String id;
    private String name;
    private String longNumber;
    private boolean hc;
    private boolean hp;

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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean isHc() {
        return hc;
    }

    public void setHc(boolean hc) {
        this.hc = hc;
    }

    public boolean isHp() {
        return hp;
    }

    public void setHp(boolean hp) {
        this.hp = hp;
    }
}
