/*
 * Shows an entity's properties as a tree so the user can pick one field and return it to the
 * parent view. afterCreateNewData builds the tree from a serialized "treenodes" JSON when one is
 * passed, otherwise from the entity's metadata, and focuses any preselected field. A single click
 * caches the focused node as JSON in the page cache under nodeMap, and OK returns that cached map.
 * A double click on a leaf returns the node at once. Both paths add "isRefPro" from the refPro
 * parameter.
 */
package kd.bos.designer.property;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.sdk.annotation.SdkPublic;

/**
 * 选取字段插件
 */
@SdkPublic
public class FieldSelectPlugin extends AbstractFormPlugin
        implements TreeNodeQueryListener, TreeNodeCheckListener, TreeNodeClickListener {

    private static final String CUST_PARAM_KEY_TREE_NODES = "treenodes";
    private static final String FIELD_TREE = "FieldTree";
    /**
     * The page cache holds strings, so the clicked node map is stored as JSON under this key and
     * parsed back on OK.
     */
    private static final String NODE_MAP = "nodeMap";

    @Override
    public void initialize() {
        addClickListeners("btnok");
        TreeView tree = (TreeView)this.getView().getControl(FIELD_TREE);
        // The query and check listeners are registered, but their handlers below do nothing.
        tree.addTreeNodeQueryListener(this);
        tree.addTreeNodeCheckListener(this);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (key.equalsIgnoreCase("btnok")) {
            closeAndReturn();
        }
    }

    private void closeAndReturn() {
        // If no node was clicked, the dialog closes without returning data.
        if (getPageCache().get(NODE_MAP) != null) {
            this.getView().returnDataToParent((Map)SerializationUtils
                    .fromJsonString((String)getPageCache().get(NODE_MAP), Map.class));
        }
        this.getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 取得公共参数
        Object formId = this.getView().getFormShowParameter().getCustomParam("formId");
        // 传入实体编码时优先使用实体编码
        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entitynumber");
        if (StringUtils.isNotBlank(entityNumber)) {
            // A non-blank entitynumber overrides formId when choosing the entity whose properties
            // are shown.
            formId = entityNumber;
        }
        Object field = this.getView().getFormShowParameter().getCustomParam("field");
        // 检查是否传入了树节点
        String json = (String)this.getView().getFormShowParameter().getCustomParam("treenodes");
        // With neither a tree JSON nor an entity to read, the tree is left empty.
        if (StringUtils.isBlank(json) && StringUtils.isBlank(formId)) {
            return;
        }
        TreeNode node = null;

        if (StringUtils.isNotBlank(json)) {
            node = (TreeNode)SerializationUtils.fromJsonString(json, TreeNode.class);
        }

        // The metadata tree is built only when no JSON was passed, so passed nodes always take
        // precedence.
        if (StringUtils.isBlank(json) && StringUtils.isNotBlank(formId)) {
            PropTreeBuildOption option = new PropTreeBuildOption();
            // Includes the primary-key field in the property tree.
            option.setIncludePKField(true);
            MainEntityType type = EntityMetadataCache.getDataEntityType((String)formId);
            node = FormTreeBuilder.buildDynamicPropertyTree(type, option);
        }

        TreeView tree = (TreeView)this.getView().getControl(FIELD_TREE);
        tree.addNode(node);
        if (StringUtils.isNotBlank(field)) {
            // Looks up the preselected field's node in the built tree; when it is not found,
            // nothing is focused.
            TreeNode checkedNode =
                    (node == null) ? null : node.getTreeNode((String)field, 16);
            if (checkedNode != null) {
                tree.focusNode(checkedNode);
            }
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        if (StringUtils.isNotBlank(evt.getNodeId())) {
            TreeView tree = (TreeView)this.getView().getControl(FIELD_TREE);
            // getFocusNode returns the focused node as a map, which is enriched and cached for
            // closeAndReturn.
            Map<String, Object> nodeMap = tree.getTreeState().getFocusNode();
            nodeMap.put("isRefPro", getView().getFormShowParameter().getCustomParam("refPro"));
            getPageCache().put(NODE_MAP, SerializationUtils.toJsonString(nodeMap));
        }
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        if (StringUtils.isNotBlank(evt.getNodeId())) {
            TreeView tree = (TreeView)this.getView().getControl(FIELD_TREE);
            Map<String, Object> nodeMap = tree.getTreeState().getFocusNode();
            // Only a node whose isParent is present and parses to false, as with the value
            // "false", is returned; parent nodes and nodes without the key are ignored.
            if (nodeMap.get("isParent") != null
                    && !Boolean.parseBoolean(String.valueOf(nodeMap.get("isParent")))) {
                nodeMap.put("isRefPro", getView().getFormShowParameter().getCustomParam("refPro"));
                this.getView().returnDataToParent(nodeMap);
                this.getView().close();
            }
        }
    }
}
