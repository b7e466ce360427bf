// Stand-in of the platform's light-extension marker of a metadata.
package kd.bos.metadata.extensible;

public class LightExt {
    private String formId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

}
