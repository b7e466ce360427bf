// Stand-in of the platform's app metadata: name and cloud.
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppMetadata {
    private String id;
    private LocaleString name;
    private String bizCloudID;
    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getBizCloudID() {
        return bizCloudID;
    }

    public void setBizCloudID(String bizCloudID) {
        this.bizCloudID = bizCloudID;
    }
}
