// Stand-in of the platform's formula engine: parsing checks that quotes close and parentheses balance.
package kd.bos.formula;

public class FormulaEngine {
    public static Object parseFormula(String formula) {
        int depth = 0;
        char quote = 0;
        for (int i = 0; i < formula.length(); i++) {
            char c = formula.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth < 0) {
                throw new IllegalArgumentException("unexpected ) at " + (i + 1));
            }
        }
        if (quote != 0 || depth != 0) {
            throw new IllegalArgumentException(quote != 0 ? "unclosed string" : "missing )");
        }
        return formula;
    }
}
