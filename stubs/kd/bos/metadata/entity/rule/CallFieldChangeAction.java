// Stand-in of the platform's rule action that calls a field's change service.
package kd.bos.metadata.entity.rule;

public class CallFieldChangeAction {
    private String id;
    private String expression;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
