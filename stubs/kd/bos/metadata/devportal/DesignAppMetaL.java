// Stand-in of the platform's design-time record of an app in one language: name and number.
package kd.bos.metadata.devportal;

public class DesignAppMetaL {
    private final String localeId;
    private final String name;
    private final String number;

    public DesignAppMetaL(String localeId, String name, String number) {
        this.localeId = localeId;
        this.name = name;
        this.number = number;
    }

    public String getLocaleId() {
        return localeId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
