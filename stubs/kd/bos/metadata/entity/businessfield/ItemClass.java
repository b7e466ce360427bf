// Stand-in of the platform's item class of a multi-type base-data field: one base entity it may refer to.
package kd.bos.metadata.entity.businessfield;

public class ItemClass {
    private String baseEntityId;
    private String basedata;
    private String caption;
    private String isv;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getBasedata() {
        return basedata;
    }

    public void setBasedata(String basedata) {
        this.basedata = basedata;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }
}
