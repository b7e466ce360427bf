/*
 * Edits the text of an expression field at its cursor, for the expression and condition editors.
 * The cursor of each field is kept in the view's page cache together with the text it was set
 * for; it defaults to the end of the text, and falls back to the end when the text changed since.
 * An insert puts the text at the cursor with a space on each side where the neighbour is not
 * already a space or the edge of the text, writes the field through the model (so propertyChanged
 * refreshes the translation) and moves the cursor past the insert. A backspace removes the token
 * before the cursor.
 */
package kd.bos.designer.botp;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class FormulaEditHelper {

    private static final String CURSOR_INDEX = "formulaedit_cursor_";
    private static final String CURSOR_TEXT = "formulaedit_cursortext_";

    private FormulaEditHelper() {
    }

    /**
     * Inserts text at the cursor of the expression field. sourceCtrlKey names the control that
     * asked for the insert (an operator button, a field tree or the function button).
     */
    public static void insertExpression(IFormView view, String sourceCtrlKey, String exprFieldKey, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        String expr = getText(view, exprFieldKey);
        int index = getCursorIndex(view, exprFieldKey, expr);
        String left = expr.substring(0, index);
        String right = expr.substring(index);
        StringBuilder insert = new StringBuilder();
        if (!left.isEmpty() && !Character.isWhitespace(left.charAt(left.length() - 1))) {
            insert.append(' ');
        }
        insert.append(text);
        if (!right.isEmpty() && !Character.isWhitespace(right.charAt(0))) {
            insert.append(' ');
        }
        view.getModel().setValue(exprFieldKey, left + insert + right);
        setCursorIndex(view, exprFieldKey, left.length() + insert.length());
    }

    public static void setCursorIndex(IFormView view, String exprFieldKey, int index) {
        IPageCache pageCache = view.getPageCache();
        pageCache.put(CURSOR_INDEX + exprFieldKey, String.valueOf(index));
        pageCache.put(CURSOR_TEXT + exprFieldKey, getText(view, exprFieldKey));
    }

    /**
     * Removes the token (a run of non-space characters) before the cursor, with the spaces
     * between it and the cursor.
     */
    public static void backSpaceExpression(IFormView view, String sourceCtrlKey, String exprFieldKey) {
        String expr = getText(view, exprFieldKey);
        int index = getCursorIndex(view, exprFieldKey, expr);
        int start = index;
        while (start > 0 && Character.isWhitespace(expr.charAt(start - 1))) {
            start--;
        }
        while (start > 0 && !Character.isWhitespace(expr.charAt(start - 1))) {
            start--;
        }
        String left = expr.substring(0, start);
        String right = expr.substring(index);
        while (!left.isEmpty() && Character.isWhitespace(left.charAt(left.length() - 1))) {
            left = left.substring(0, left.length() - 1);
        }
        if (!left.isEmpty() && !right.isEmpty() && !Character.isWhitespace(right.charAt(0))) {
            left = left + " ";
        }
        view.getModel().setValue(exprFieldKey, left + right);
        setCursorIndex(view, exprFieldKey, left.length());
    }

    private static String getText(IFormView view, String exprFieldKey) {
        Object value = view.getModel().getValue(exprFieldKey);
        return value == null ? "" : value.toString();
    }

    private static int getCursorIndex(IFormView view, String exprFieldKey, String expr) {
        IPageCache pageCache = view.getPageCache();
        String index = pageCache.get(CURSOR_INDEX + exprFieldKey);
        if (index == null || !expr.equals(pageCache.get(CURSOR_TEXT + exprFieldKey))) {
            return expr.length();
        }
        return Math.max(0, Math.min(Integer.parseInt(index), expr.length()));
    }
}
