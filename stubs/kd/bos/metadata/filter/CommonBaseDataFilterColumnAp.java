// Stand-in of the platform's CommonBaseDataFilterColumnAp filter column element, which lists a base entity's rows.
package kd.bos.metadata.filter;

public class CommonBaseDataFilterColumnAp extends CommonFilterColumnAp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
