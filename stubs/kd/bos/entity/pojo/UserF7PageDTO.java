// Stand-in of the platform's page of the mobile person picker.
package kd.bos.entity.pojo;

public class UserF7PageDTO {
    private UserF7PageEntity value;

    public UserF7PageEntity getValue() {
        return value;
    }

    public void setValue(UserF7PageEntity value) {
        this.value = value;
    }
}
