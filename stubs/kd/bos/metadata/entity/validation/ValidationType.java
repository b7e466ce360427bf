// Stand-in of the platform's validation type: id, name, description, whether it applies to forms, and the
// applications, entities and operation types it is limited to (none: any).
package kd.bos.metadata.entity.validation;

import java.util.ArrayList;
import java.util.List;

public class ValidationType {
    private String id;
    private String name;
    private String desc;
    private boolean applyForm;
    private List<String> apps = new ArrayList<>();
    private List<String> entities = new ArrayList<>();
    private List<String> opTypes = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isApplyForm() {
        return applyForm;
    }

    public void setApplyForm(boolean applyForm) {
        this.applyForm = applyForm;
    }

    public List<String> getApps() {
        return apps;
    }

    public void setApps(List<String> apps) {
        this.apps = apps;
    }

    public List<String> getEntities() {
        return entities;
    }

    public void setEntities(List<String> entities) {
        this.entities = entities;
    }

    public List<String> getOpTypes() {
        return opTypes;
    }

    public void setOpTypes(List<String> opTypes) {
        this.opTypes = opTypes;
    }
}
