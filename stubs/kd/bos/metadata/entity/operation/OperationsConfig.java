// Stand-in of the platform's default-operations setting of an entity: the key of each default operation.
package kd.bos.metadata.entity.operation;

public class OperationsConfig {
    private String delete;
    private String audit;
    private String unAudit;
    private String submit;
    private String unSubmit;
    private String save;
    private String addNew;

    public String getDelete() {
        return delete;
    }

    public void setDelete(String delete) {
        this.delete = delete;
    }

    public String getAudit() {
        return audit;
    }

    public void setAudit(String audit) {
        this.audit = audit;
    }

    public String getUnAudit() {
        return unAudit;
    }

    public void setUnAudit(String unAudit) {
        this.unAudit = unAudit;
    }

    public String getSubmit() {
        return submit;
    }

    public void setSubmit(String submit) {
        this.submit = submit;
    }

    public String getUnSubmit() {
        return unSubmit;
    }

    public void setUnSubmit(String unSubmit) {
        this.unSubmit = unSubmit;
    }

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public String getAddNew() {
        return addNew;
    }

    public void setAddNew(String addNew) {
        this.addNew = addNew;
    }
}
