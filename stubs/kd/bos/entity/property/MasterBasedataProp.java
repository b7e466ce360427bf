// Stand-in of the platform's master-id base-data property.
package kd.bos.entity.property;

public class MasterBasedataProp extends BasedataProp {
    public MasterBasedataProp() {
    }

    public MasterBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
