/*
 * Serializable carrier for one metadata item's identity: its id, its number together with a
 * previous number, the owning app and cloud, its type and its version. It holds plain fields with
 * getters and setters and does no checks, so every field stays null until it is set.
 */
package kd.bos.designer.dcs.datamodel;

import java.io.Serializable;

public class MetaInfoDTO implements Serializable {

    private String id;//元数据唯一标识
    private String oldNumber;//修改过的源编码
    private String number;//元数据编码
    private String appNumber;//应用编码
    private String cloudNumber;//云编码
    private String metaType;//元数据类型
    /**
     * Boxed Long, so an unset version stays null instead of 0, and readers must check for null
     * before unboxing.
     */
    private Long version;//元数据版本号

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

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getMetaType() {
        return metaType;
    }

    public void setMetaType(String metaType) {
        this.metaType = metaType;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public String getOldNumber() {
        return oldNumber;
    }

    public void setOldNumber(String oldNumber) {
        this.oldNumber = oldNumber;
    }
}
