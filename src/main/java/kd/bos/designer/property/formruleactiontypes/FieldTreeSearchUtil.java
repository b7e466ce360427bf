/*
 * Searches a field tree for the text entered in a search box and focuses the match. The steps are
 * those of the metadata log diff page's search: a new text is matched against the tree's node
 * texts, and entering the same text again moves to the next match and wraps around. The text,
 * the matches and the next index are kept in the page cache of the searching view. A match is
 * only focused; no node click is fired, because a click would insert the field into the editor.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

public class FieldTreeSearchUtil {

    private static final String SEARCH_TEXT = "fieldtreesearch_text";
    private static final String SEARCH_INDEX = "fieldtreesearch_index";
    private static final String NODE_LIST = "fieldtreesearch_nodes";
    /**
     * Page-cache entry naming the cache key that holds the tree, used when no root is passed.
     */
    private static final String TREE_KEY = "treekey";
    /**
     * The searching pages name their tree with one of these keys; the first one found is used.
     */
    private static final String[] TREE_VIEWS = {"treeviewap", "ffieldtree", "fieldtree"};
    private static final int SEARCH_DEPTH = 100;

    private FieldTreeSearchUtil() {
    }

    public static void doSearch(String text, TreeNode root, IFormView view) {
        if (StringUtils.isBlank(text)) {
            return;
        }
        TreeView treeView = null;
        for (String key : TREE_VIEWS) {
            if (view.getControl(key) instanceof TreeView) {
                treeView = view.getControl(key);
                break;
            }
        }
        if (treeView == null) {
            return;
        }
        IPageCache pageCache = view.getPageCache();
        // 与上次搜索内容相同时，定位到下一个匹配节点
        if (text.equals(pageCache.get(SEARCH_TEXT))) {
            List<TreeNode> nodeList = SerializationUtils.fromJsonStringToList(pageCache.get(NODE_LIST), TreeNode.class);
            if (nodeList.isEmpty()) {
                showNotFound(view);
                return;
            }
            int index = Integer.parseInt(pageCache.get(SEARCH_INDEX));
            if (index >= nodeList.size()) {
                index = 0;
            }
            treeView.focusNode(nodeList.get(index));
            pageCache.put(SEARCH_INDEX, String.valueOf(index + 1));
            return;
        }
        TreeNode treeNode = root;
        if (treeNode == null && StringUtils.isNotBlank(pageCache.get(TREE_KEY))) {
            String json = pageCache.get(pageCache.get(TREE_KEY));
            treeNode = StringUtils.isBlank(json) ? null : SerializationUtils.fromJsonString(json, TreeNode.class);
        }
        List<TreeNode> nodeList = treeNode == null ? new ArrayList<>(10)
                : treeNode.getTreeNodeListByText(new ArrayList<>(10), text, SEARCH_DEPTH);
        pageCache.put(SEARCH_TEXT, text);
        pageCache.put(NODE_LIST, SerializationUtils.toJsonString(nodeList));
        if (nodeList.isEmpty()) {
            showNotFound(view);
            return;
        }
        pageCache.put(SEARCH_INDEX, String.valueOf(1));
        treeView.focusNode(nodeList.get(0));
    }

    private static void showNotFound(IFormView view) {
        view.showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项", "FieldTreeSearchUtil_0", "bos-designer-plugin"));
    }
}
