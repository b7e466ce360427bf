// Stand-in of the platform's operation type of the domain model.
package kd.bos.entity.operate;

public class OperationType {
    private String id;
    private boolean formValidate;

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
}
