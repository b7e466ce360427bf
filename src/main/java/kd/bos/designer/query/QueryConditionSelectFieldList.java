/*
 * Form plugin for a dialog that shows a field tree and hands one chosen node id back to the parent
 * view. On binding it reads the tree JSON and any earlier selection from the show parameters,
 * falling back to a lone root node with id "0". A single click on a node only records its id in
 * the selectfieldvalue model field. OK then returns that value, or "", and closes. A double click
 * returns the node id at once unless it is the root. Cancel closes without returning anything.
 */
package kd.bos.designer.query;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.annotation.ScriptDeprecated;

@ScriptDeprecated
public class QueryConditionSelectFieldList extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener {
    //参数key
    public static final String CustParamKey_TreeNodes = "treenodes";
    public static final String SELECT_FIELD_NUMBER = "selectFieldNumber";
    //控件的Key.
    public static final String Key_btnOK = "btnok";
    public static final String Key_btnCancel = "btncancel";
    public static final String Key_TreeView = "tv_fields";
    private static final String SELECT_FIELD_VALUE = "selectfieldvalue";


    @Override
    public void initialize() {
        super.initialize();
        // OK and Cancel must be registered here, or click() never receives their events.
        this.addClickListeners(new String[]{Key_btnOK, Key_btnCancel});
        TreeView tv = this.getView().getControl(Key_TreeView);
        // The plugin listens to the tree for both clicks and checks, so the handlers below are
        // reached only through this registration.
        tv.addTreeNodeClickListener(this);
        tv.addTreeNodeCheckListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String json = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);

        // Restores the previous selection into the model, and updateView pushes it to the client
        // so the field shows it on reopening.
        String oldSelectFieldValue = (String) this.getView().getFormShowParameter().getCustomParam(SELECT_FIELD_VALUE);
        this.getModel().setValue(SELECT_FIELD_VALUE, oldSelectFieldValue);
        this.getView().updateView(SELECT_FIELD_VALUE);

        // With no tree JSON from the caller, a single root node keeps the tree from being empty.
        if (StringUtils.isNotBlank(json)) {
            fillTreeNodes(json);
        } else {
            //向树中添加一个根结点
            addTreeRootNode();
        }

        // When the caller passes rowindex 0, the selected-value field is hidden, while the tree
        // stays usable.
        int rowIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("rowindex");
        if (rowIndex == 0) {
            this.getView().setVisible(false, SELECT_FIELD_VALUE);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            //确定
            String currNodeId = (String) this.getModel().getValue(SELECT_FIELD_VALUE);
            // A null or blank selection becomes "", so the parent always receives a String.
            if (StringUtils.isNotBlank(currNodeId)) {
                this.getView().returnDataToParent(currNodeId);
            } else {
                this.getView().returnDataToParent("");
            }
            this.getView().close();
        } else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String entityAlias = (String) this.getView().getFormShowParameter().getCustomParam("entityalias");
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
        String currNodeValue = (String) e.getNodeId();
        // Only records the clicked id, including root "0"; nothing reaches the parent until OK is
        // pressed.
        this.getModel().setValue(SELECT_FIELD_VALUE, currNodeValue);
    }

    public void treeNodeDoubleClick(TreeNodeEvent e) {
        String currNodeId = (String) e.getNodeId();
        // Root id "0" is turned into blank, so double-clicking the root returns nothing and leaves
        // the dialog open.
        if ("0".equals(currNodeId)) {
            currNodeId = "";
        }
        if (StringUtils.isBlank(currNodeId)) {
            return;
        }
        this.getView().returnDataToParent(currNodeId);
        this.getView().close();
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        TreeView treeView = (TreeView) e.getSource();
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        //根结点不可选
        if (checkedNodeIds != null) {
            // Drops the root id "0" from the checked-id list taken from the tree state.
            checkedNodeIds.remove("0");
        }
    }

    //设置树节点
    private void fillTreeNodes(String strJson) {
        // The JSON must describe a single TreeNode, which is added whole as the tree's top node
        // along with any children it holds.
        TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(strJson, TreeNode.class);
        TreeView tree = this.getView().getControl(Key_TreeView);
        tree.addNode(rootNode);
    }

    //向树添加一个根结点
    private void addTreeRootNode() {
        // The root has an empty parent id and id "0", which the double-click and check handlers
        // treat as the root.
        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("单据字段列表", "QueryConditionSelectFieldList_0", "bos-designer-plugin", new Object[0]));
        TreeView tree = this.getView().getControl(Key_TreeView);
        tree.addNode(root);
    }
}
