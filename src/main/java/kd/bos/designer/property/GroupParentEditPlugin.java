/*
 * Lets the user pick a parent group from a tree and returns the focused node's id, together with
 * the group table name, to the form that opened it. On creation it reads the table name from the
 * custom parameters and the current parent from the parent view's "parentid" field. If a parent
 * other than "0" is set, it loads the table's rows into the tree, drops the node with that id, and
 * caches the rows; otherwise it shows a single "0" root. The choice is read from the tree focus
 * only when OK or a double-click calls saveData.
 */
package kd.bos.designer.property;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basedata.query.BasedataGroupManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GroupParentEditPlugin extends AbstractFormPlugin implements ClickListener, TreeNodeClickListener {
    private static final String TREE_VIEW_AP = "treeviewap";
    private static final String GROUP_TABLE_NAME = "groupTableName";//分组表名

    @Override
    public void initialize() {
        // 绑定事件
        addClickListeners("btncancel", "btnok");
        TreeView tree = getView().getControl(TREE_VIEW_AP);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(c.getKey())) {
            saveData();
        } else if ("btncancel".equalsIgnoreCase(c.getKey())) {
            getView().close();
        }
    }

    /**
     * Reads the focused node at confirm time, because single clicks record nothing; with no focus,
     * "fparentid" is returned as null without any check.
     */
    private void saveData() {
        // 获得父分组
        String focusNodeId = (String) ((TreeView) this.getView().getControl(TREE_VIEW_AP)).getTreeState().getFocusNodeId();
        Map<String, Object> para = new HashMap<>();
        para.put("fparentid", focusNodeId);
        // The table name is passed back unchanged so the caller knows which group table the parent
        // id belongs to.
        para.put("groupTableName", (String) getView().getFormShowParameter().getCustomParams().get(GROUP_TABLE_NAME));

        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject eo) {
        String fid = null;
        // The parent form's "parentid" holds a referenced object; get(0) reads its first property,
        // which is taken as the group id.
        if (StringUtils.isNotBlank(getView().getParentView().getModel().getValue("parentid"))) {
            fid = ((DynamicObject) this.getView().getParentView().getModel().getValue("parentid")).get(0).toString();
        }
        String tableName = (String) getView().getFormShowParameter().getCustomParams().get(GROUP_TABLE_NAME);
        // Without a table name no tree can be loaded, so an error is shown and the tree stays
        // empty.
        if (StringUtils.isBlank(tableName)) {
            this.getView().showErrorNotification(ResManager.loadKDString("分组表名不能为空。", "GroupParentEditPlugin_0", "bos-designer-plugin"));
            return;
        }
        // 建树
        if (StringUtils.isNotBlank(fid) && !StringUtils.equals(fid, "0")) {
            List<Map<String, Object>> formList = BasedataGroupManager.getTableData(tableName);
            TreeNode root = BasedataGroupManager.getTreeNode(formList);
            root = BasedataGroupManager.getTreeNode(formList);
            TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW_AP);
            tree.addNode(root);
            // Removes the node whose id equals the parent view's current parentid, so that node is
            // not offered in the tree.
            tree.deleteNode(fid);
            root.setIsOpened(true);
            // Caches the loaded rows as JSON under "formList" in the page cache.
            getPageCache().put("formList", SerializationUtils.toJsonString(formList));
        } else {
            // The bare "全部" root uses id "0", the same value the id check above treats as "no
            // parent".
            TreeNode root = new TreeNode();
            root.setText(ResManager.loadKDString("全部", "GroupParentEditPlugin_1", "bos-designer-plugin"));
            root.setId("0");
            TreeView tree = this.getView().getControl(TREE_VIEW_AP);
            tree.addNode(root);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // 选择时不记录
    }

    /**
     * A double-click confirms at once, with the same result as pressing OK.
     */
    public void treeNodeDoubleClick(TreeNodeEvent e) {
        saveData();
    }
}
