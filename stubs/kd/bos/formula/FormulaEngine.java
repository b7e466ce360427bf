// Stand-in of the platform's formula engine: parses expressions (operators, comparisons, IN, LIKE, functions) and lists their variables.
package kd.bos.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.formula.excel.FormulaException;

public class FormulaEngine {
    private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "in", "like", "is", "null", "true", "false");
    private static final List<String> COMPARE = Arrays.asList("=", "==", "<>", "!=", "<", "<=", ">", ">=");

    /** Parses the expression; a syntax error throws. Returns the variables it names. */
    public static Object parseFormula(String expr) {
        return extractVariables(expr);
    }

    public static String[] extractVariables(String expr) {
        try {
            return new Parser(expr).parse().toArray(new String[0]);
        } catch (IllegalArgumentException e) {
            throw new FormulaException(e.getMessage(), e);
        }
    }

    /** Recursive descent over the tokens; identifiers not followed by "(" are variables. */
    static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final Set<String> vars = new LinkedHashSet<>();
        private int pos;

        Parser(String expr) {
            String s = expr == null ? "" : expr;
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int j = i;
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_.$".indexOf(s.charAt(j)) >= 0)) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    i = j;
                } else if (Character.isDigit(c)) {
                    int j = i;
                    while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    i = j;
                } else if (c == '\'' || c == '"') {
                    int j = s.indexOf(c, i + 1);
                    if (j < 0) {
                        throw new IllegalArgumentException("Error: could not match input " + s.substring(i));
                    }
                    tokens.add(s.substring(i, j + 1));
                    i = j + 1;
                } else if (i + 1 < s.length() && Arrays.asList("<=", ">=", "<>", "!=", "==", "&&", "||").contains(s.substring(i, i + 2))) {
                    tokens.add(s.substring(i, i + 2));
                    i += 2;
                } else if ("+-*/%=<>(),".indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else {
                    throw new IllegalArgumentException("Error: could not match input '" + c + "'");
                }
            }
        }

        Set<String> parse() {
            if (tokens.isEmpty()) {
                throw fail("empty expression");
            }
            or();
            if (pos < tokens.size()) {
                throw fail("unexpected '" + tokens.get(pos) + "'");
            }
            return vars;
        }

        private IllegalArgumentException fail(String what) {
            return new IllegalArgumentException("语法错误: " + what);
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean accept(String word) {
            String t = peek();
            if (t != null && t.equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String word) {
            if (!accept(word)) {
                throw fail("expected '" + word + "' at " + (peek() == null ? "end" : "'" + peek() + "'"));
            }
        }

        private void or() {
            and();
            while (accept("or") || accept("||")) {
                and();
            }
        }

        private void and() {
            not();
            while (accept("and") || accept("&&")) {
                not();
            }
        }

        private void not() {
            if (accept("not")) {
                not();
            } else {
                compare();
            }
        }

        private void compare() {
            add();
            String t = peek();
            if (t != null && COMPARE.contains(t)) {
                pos++;
                add();
                return;
            }
            boolean negated = accept("not");
            if (accept("in")) {
                expect("(");
                add();
                while (accept(",")) {
                    add();
                }
                expect(")");
            } else if (accept("like")) {
                add();
            } else if (negated) {
                throw fail("expected IN or LIKE after NOT");
            } else if (accept("is")) {
                accept("not");
                expect("null");
            }
        }

        private void add() {
            mul();
            while (accept("+") || accept("-")) {
                mul();
            }
        }

        private void mul() {
            unary();
            while (accept("*") || accept("/") || accept("%")) {
                unary();
            }
        }

        private void unary() {
            if (accept("-") || accept("+")) {
                unary();
            } else {
                primary();
            }
        }

        private void primary() {
            String t = peek();
            if (t == null) {
                throw fail("unexpected end of expression");
            }
            if (accept("(")) {
                or();
                expect(")");
                return;
            }
            char c = t.charAt(0);
            if (Character.isDigit(c) || c == '\'' || c == '"') {
                pos++;
                return;
            }
            if (!(Character.isLetter(c) || c == '_' || c == '$')) {
                throw fail("unexpected '" + t + "'");
            }
            String lower = t.toLowerCase(Locale.ENGLISH);
            if (Arrays.asList("null", "true", "false").contains(lower)) {
                pos++;
                return;
            }
            if (KEYWORDS.contains(lower)) {
                throw fail("unexpected '" + t + "'");
            }
            pos++;
            if (accept("(")) {
                if (!accept(")")) {
                    or();
                    while (accept(",")) {
                        or();
                    }
                    expect(")");
                }
            } else {
                vars.add(t);
            }
        }
    }
}
