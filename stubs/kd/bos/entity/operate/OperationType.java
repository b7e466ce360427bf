// Stand-in of the platform's operation type of the domain model: id, name, description, order, its settings form and
// operation service, and the model types, apps and entities it is limited to (none: all).
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class OperationType {
    private String id;
    private boolean formValidate;
    private LocaleString name;
    private LocaleString desc;
    private long seq;
    private String settingFormId;
    private String opServiceClass;
    private List<String> modelTypes = new ArrayList<>();
    private List<String> appNumbers = new ArrayList<>();
    private List<String> entityNumbers = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isFormValidate() {
        return formValidate;
    }

    public void setFormValidate(boolean formValidate) {
        this.formValidate = formValidate;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getDesc() {
        return desc;
    }

    public void setDesc(LocaleString desc) {
        this.desc = desc;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public String getSettingFormId() {
        return settingFormId;
    }

    public void setSettingFormId(String settingFormId) {
        this.settingFormId = settingFormId;
    }

    public String getOpServiceClass() {
        return opServiceClass;
    }

    public void setOpServiceClass(String opServiceClass) {
        this.opServiceClass = opServiceClass;
    }

    public List<String> getModelTypes() {
        return modelTypes;
    }

    public void setModelTypes(List<String> modelTypes) {
        this.modelTypes = modelTypes;
    }

    public List<String> getAppNumbers() {
        return appNumbers;
    }

    public void setAppNumbers(List<String> appNumbers) {
        this.appNumbers = appNumbers;
    }

    public List<String> getEntityNumbers() {
        return entityNumbers;
    }

    public void setEntityNumbers(List<String> entityNumbers) {
        this.entityNumbers = entityNumbers;
    }
}
