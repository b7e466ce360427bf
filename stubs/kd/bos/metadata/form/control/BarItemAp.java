// Stand-in of the platform's toolbar item element: the form states it shows in and its operation style.
package kd.bos.metadata.form.control;

public class BarItemAp extends ButtonAp<Object> {
    private String visible;
    private int operationStyle;

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public int getOperationStyle() {
        return operationStyle;
    }

    public void setOperationStyle(int operationStyle) {
        this.operationStyle = operationStyle;
    }
}
