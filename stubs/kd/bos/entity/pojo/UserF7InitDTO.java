// Stand-in of the platform's first data of the mobile person picker: the department to open.
package kd.bos.entity.pojo;

public class UserF7InitDTO {
    private String initOrgId;

    public String getInitOrgId() {
        return initOrgId;
    }

    public void setInitOrgId(String initOrgId) {
        this.initOrgId = initOrgId;
    }
}
