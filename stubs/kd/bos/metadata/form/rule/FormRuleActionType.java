// Stand-in of the platform's form rule action type: its settings form, meta class, scope masks and the events it supports.
package kd.bos.metadata.form.rule;

public class FormRuleActionType {
    private String id;
    private String name;
    private String desc;
    private String serviceType;
    private int serviceTypes;
    private String metaType;
    private String metaClass;
    private String formid;
    private int controlType;
    private int raiseEventType;
    private boolean supportFieldChanged;
    private boolean supportInitialized;
    private boolean supportItemAdded;
    private boolean supportItemRemoved;
    private boolean supportItemReset;
    private boolean supportReset;
    private boolean supportSelectRowChanged;
    private boolean supportAfterAdded;
    private boolean supportAfterFieldChanged;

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

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public int getServiceTypes() {
        return serviceTypes;
    }

    public void setServiceTypes(int serviceTypes) {
        this.serviceTypes = serviceTypes;
    }

    public String getMetaType() {
        return metaType;
    }

    public void setMetaType(String metaType) {
        this.metaType = metaType;
    }

    public String getMetaClass() {
        return metaClass;
    }

    public void setMetaClass(String metaClass) {
        this.metaClass = metaClass;
    }

    public String getFormid() {
        return formid;
    }

    public void setFormid(String formid) {
        this.formid = formid;
    }

    public int getControlType() {
        return controlType;
    }

    public void setControlType(int controlType) {
        this.controlType = controlType;
    }

    public int getRaiseEventType() {
        return raiseEventType;
    }

    public void setRaiseEventType(int raiseEventType) {
        this.raiseEventType = raiseEventType;
    }

    public boolean isSupportFieldChanged() {
        return supportFieldChanged;
    }

    public void setSupportFieldChanged(boolean supportFieldChanged) {
        this.supportFieldChanged = supportFieldChanged;
    }

    public boolean isSupportInitialized() {
        return supportInitialized;
    }

    public void setSupportInitialized(boolean supportInitialized) {
        this.supportInitialized = supportInitialized;
    }

    public boolean isSupportItemAdded() {
        return supportItemAdded;
    }

    public void setSupportItemAdded(boolean supportItemAdded) {
        this.supportItemAdded = supportItemAdded;
    }

    public boolean isSupportItemRemoved() {
        return supportItemRemoved;
    }

    public void setSupportItemRemoved(boolean supportItemRemoved) {
        this.supportItemRemoved = supportItemRemoved;
    }

    public boolean isSupportItemReset() {
        return supportItemReset;
    }

    public void setSupportItemReset(boolean supportItemReset) {
        this.supportItemReset = supportItemReset;
    }

    public boolean isSupportReset() {
        return supportReset;
    }

    public void setSupportReset(boolean supportReset) {
        this.supportReset = supportReset;
    }

    public boolean isSupportSelectRowChanged() {
        return supportSelectRowChanged;
    }

    public void setSupportSelectRowChanged(boolean supportSelectRowChanged) {
        this.supportSelectRowChanged = supportSelectRowChanged;
    }

    public boolean isSupportAfterAdded() {
        return supportAfterAdded;
    }

    public void setSupportAfterAdded(boolean supportAfterAdded) {
        this.supportAfterAdded = supportAfterAdded;
    }

    public boolean isSupportAfterFieldChanged() {
        return supportAfterFieldChanged;
    }

    public void setSupportAfterFieldChanged(boolean supportAfterFieldChanged) {
        this.supportAfterFieldChanged = supportAfterFieldChanged;
    }
}
