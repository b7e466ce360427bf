// Stand-in of the platform's base-data entity element.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import kd.bos.metadata.Plugin;

public class BaseEntity extends BillEntity {
    private String nameFieldId;
    private String numberFieldId;
    private boolean enableNameVersion;
    private List<Plugin> basedataControllers = new ArrayList<>();

    public String getNameFieldId() {
        return nameFieldId;
    }

    public void setNameFieldId(String nameFieldId) {
        this.nameFieldId = nameFieldId;
    }

    public String getNumberFieldId() {
        return numberFieldId;
    }

    public void setNumberFieldId(String numberFieldId) {
        this.numberFieldId = numberFieldId;
    }

    public boolean isEnableNameVersion() {
        return enableNameVersion;
    }

    public void setEnableNameVersion(boolean enableNameVersion) {
        this.enableNameVersion = enableNameVersion;
    }

    public List<Plugin> getBasedataControllers() {
        return basedataControllers;
    }

    public void setBasedataControllers(List<Plugin> basedataControllers) {
        this.basedataControllers = basedataControllers;
    }

}
