// Stand-in of the platform's page types of the mobile person picker.
package kd.bos.entity.pojo;

public enum MobileUserF7PageTypeEnum {
    START_PAGE("startPage"), ORG_PAGE("orgPage");

    private final String type;

    MobileUserF7PageTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
