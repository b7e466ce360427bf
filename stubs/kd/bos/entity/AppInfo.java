// Stand-in of the platform's business application info: number and cloud.
package kd.bos.entity;

public class AppInfo {
    private String id;
    private String number;
    private String cloudId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }
}
