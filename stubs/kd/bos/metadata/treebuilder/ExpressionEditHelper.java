// Stand-in of the platform's expression helper: translating an expression's field keys into the captions of a
// field tree, and showing the expression editor (form "expressioneditplugin") on that tree.
package kd.bos.metadata.treebuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class ExpressionEditHelper {
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][\\w.]*");

    /** Each name in the expression that is a node of the tree becomes the node's text; strings stay as they are. */
    public static String tranExpr(TreeNode root, String expr) {
        if (expr == null || root == null) {
            return expr;
        }
        StringBuilder out = new StringBuilder();
        Matcher m = NAME.matcher(expr);
        int last = 0;
        boolean inString = false;
        while (m.find()) {
            for (int i = last; i < m.start(); i++) {
                inString ^= expr.charAt(i) == '"' || expr.charAt(i) == '\'';
            }
            out.append(expr, last, m.start());
            TreeNode node = inString ? null : root.getTreeNode(m.group(), 16);
            out.append(node == null ? m.group() : node.getText());
            last = m.end();
        }
        return out.append(expr.substring(last)).toString();
    }

    /** Opens the expression editor on the tree (kept in the page's cache), starting from the expression. */
    public static void showExprEdit(IFormView view, String entityId, TreeNode root, String expr, CloseCallBack callBack) {
        String cacheKey = "expr_treenodes_" + entityId;
        view.getPageCache().putBigObject(cacheKey, SerializationUtils.toJsonString(root));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("expressioneditplugin");
        p.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("Expr", expr);
        p.setCustomParam("expr_json", json);
        p.setCustomParam("expr_cache_treenodes", cacheKey);
        p.setCloseCallBack(callBack);
        view.showForm(p);
    }
}
