// Stand-in of the platform's content of a page of the mobile person picker: start page or department page.
package kd.bos.entity.pojo;

import java.util.Collection;
import java.util.List;

public class UserF7PageEntity {
    private UserF7PageConfig config;
    private String pageType;
    private UserF7StartPageOrg startPageOrg;
    private Collection<UserDTO> users;
    private List<OrganizationDTO> orgs;
    private List<OrganizationDTO> orgHierarchy;

    public UserF7PageConfig getConfig() {
        return config;
    }

    public void setConfig(UserF7PageConfig config) {
        this.config = config;
    }

    public String getPageType() {
        return pageType;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public UserF7StartPageOrg getStartPageOrg() {
        return startPageOrg;
    }

    public void setStartPageOrg(UserF7StartPageOrg startPageOrg) {
        this.startPageOrg = startPageOrg;
    }

    public Collection<UserDTO> getUsers() {
        return users;
    }

    public void setUsers(Collection<UserDTO> users) {
        this.users = users;
    }

    public List<OrganizationDTO> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<OrganizationDTO> orgs) {
        this.orgs = orgs;
    }

    public List<OrganizationDTO> getOrgHierarchy() {
        return orgHierarchy;
    }

    public void setOrgHierarchy(List<OrganizationDTO> orgHierarchy) {
        this.orgHierarchy = orgHierarchy;
    }
}
