// Stand-in of the platform's SchemeBaseDataFilterColumnAp filter column element, which lists a base entity's rows.
package kd.bos.metadata.filter;

public class SchemeBaseDataFilterColumnAp extends SchemeFilterColumnAp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
