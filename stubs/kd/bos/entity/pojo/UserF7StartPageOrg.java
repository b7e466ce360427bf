// Stand-in of the platform's head of the mobile person picker's start page: the root organization and the user's department.
package kd.bos.entity.pojo;

public class UserF7StartPageOrg {
    private EntityBaseInfo org;
    private EntityBaseInfo dpt;

    public EntityBaseInfo getOrg() {
        return org;
    }

    public void setOrg(EntityBaseInfo org) {
        this.org = org;
    }

    public EntityBaseInfo getDpt() {
        return dpt;
    }

    public void setDpt(EntityBaseInfo dpt) {
        this.dpt = dpt;
    }
}
