// Stand-in of the platform's script operation parameter.
package kd.bos.metadata.entity.operation;

public class JsParameter extends OperationParameter {
    private String jsCode;

    public String getJsCode() {
        return jsCode;
    }

    public void setJsCode(String jsCode) {
        this.jsCode = jsCode;
    }
}
