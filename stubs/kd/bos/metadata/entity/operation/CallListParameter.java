// Stand-in of the platform's call-list parameter.
package kd.bos.metadata.entity.operation;

public class CallListParameter extends OperationParameter {
    private String showType;

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }
}
