// Stand-in of the platform's main organization property of a bill.
package kd.bos.entity.property;

public class MainOrgProp extends BasedataProp {
    public MainOrgProp() {
    }

    public MainOrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
