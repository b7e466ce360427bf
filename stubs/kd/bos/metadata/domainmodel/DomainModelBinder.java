// Stand-in of the platform's binder of a domain model to the serializers.
package kd.bos.metadata.domainmodel;

public class DomainModelBinder extends kd.bos.dataentity.serialization.DcBinder {
    private final DomainModelType domainModelType;
    private boolean inheritFix;
    private String lcId;

    public DomainModelBinder(DomainModelType domainModelType) {
        this.domainModelType = domainModelType;
    }

    public DomainModelType getDomainModelType() {
        return domainModelType;
    }

    public boolean isInheritFix() {
        return inheritFix;
    }

    public void setInheritFix(boolean inheritFix) {
        this.inheritFix = inheritFix;
    }

    public String getLCId() {
        return lcId;
    }

    public void setLCId(String lcId) {
        this.lcId = lcId;
    }
}
