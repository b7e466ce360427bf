// Stand-in of the platform's expression: its text and the variables it names.
package kd.bos.entity.formula;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;

public class BOSExpression {
    private final String expr;

    public BOSExpression(String expr) {
        this.expr = expr;
    }

    public String getExpr() {
        return expr;
    }

    public Set<String> getVars() {
        if (expr == null || expr.trim().isEmpty()) {
            return new LinkedHashSet<>();
        }
        return new LinkedHashSet<>(Arrays.asList(FormulaEngine.extractVariables(expr)));
    }
}
