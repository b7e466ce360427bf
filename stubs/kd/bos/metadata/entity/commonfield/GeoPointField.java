// Stand-in of the platform's geo point field element.
package kd.bos.metadata.entity.commonfield;

public class GeoPointField extends Field<Object> {
    private String longitudeFieldName;
    private String latitudeFieldName;
    private String addressFieldName;

    public String getLongitudeFieldName() {
        return longitudeFieldName;
    }

    public void setLongitudeFieldName(String longitudeFieldName) {
        this.longitudeFieldName = longitudeFieldName;
    }

    public String getLatitudeFieldName() {
        return latitudeFieldName;
    }

    public void setLatitudeFieldName(String latitudeFieldName) {
        this.latitudeFieldName = latitudeFieldName;
    }

    public String getAddressFieldName() {
        return addressFieldName;
    }

    public void setAddressFieldName(String addressFieldName) {
        this.addressFieldName = addressFieldName;
    }

}
