/*
 * Shows a tree of entity fields and returns the field node the user picks to the parent form.
 * afterCreateNewData builds the tree from entity metadata, limited to the header or to the current
 * entity. The refPro flag switches between plain fields, some of which may be pre-checked, and
 * basedata fields with their referenced properties. A single click caches the focused node in the
 * page cache, and OK returns it. A double click returns the node at once, and Cancel returns
 * nothing.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class TakeValueShowFieldPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final String F_FIELD_TREE = "FFieldTree";
    private static final String REF_PRO = "refPro";
    private static final String NODE_MAP = "nodeMap";
    private static final String IS_TARGET = "isTarget";

    @Override
    public void initialize() {
        this.addClickListeners("btnok", "btncancel");
        TreeView tree = getView().getControl(F_FIELD_TREE);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // refPro must be passed as a Boolean, because it is unboxed directly.
        boolean  isRefPro = (Boolean) this.getView().getFormShowParameter().getCustomParam(REF_PRO);
        PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        List<Map<String, Object>> context = new ArrayList<>(10);
        String itemId = "";
        // isEntityDesign arrives as a string; a missing value parses as false, so the metadata
        // then comes from PropertyEditHelper.
        boolean isEntityDesign = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("isEntityDesign"));
        if (isEntityDesign) {
            itemId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
            context = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("context");
        } else {
            itemId = propertyEditHelper.getItemId(this.getView());
            context = propertyEditHelper.getEntityMeta(this.getView());
        }
        EntityMetadata entityMeta = FormTreeBuilder.deserializeEntityMetadata(context);
        EntityItem<?>  item = entityMeta.getItemById(itemId);
        // For the main entity only header fields are listed; for any other entity only that
        // entity's own fields are listed, without parent or child entities.
        if (item instanceof MainEntity) {
            option.setOnlyBillHead(true);
        } else {
            option.setCurrentEntity(itemId);
            option.setIncludeParentEntity(false);
            option.setIncludeChildEntity(false);
        }
        // Plain mode excludes basedata reference properties and BasedataPropField fields.
        if(!isRefPro) {
            option.setIncludeBDRefProp(false);
            option.addInvalidClassTypes(BasedataPropField.class);
            TreeNode root = FormTreeBuilder.buildEntityFieldsTree(entityMeta, option);
            root.setIsOpened(true);
            Map<String, Object> parameter = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams()
                    .get("Parameter");
            Map<String, List<String>> fields = null;
            if (parameter != null) {
                fields = (Map<String, List<String>>) parameter.get("Fields");
            }
            TreeView tree = getView().getControl(F_FIELD_TREE);
            tree.addNode(root);
            // Fields already chosen (Parameter → Fields → "fields") are found in the built tree by
            // id and shown checked.
            if (fields != null && !fields.isEmpty()) {
                List<String> fieldList = fields.get("fields");
                List<TreeNode> checkNodes = new ArrayList<TreeNode>();
                fieldList.forEach(id -> checkNodes.add(root.getTreeNode(id, 16)));
                tree.checkNodes(checkNodes);
            }
            // A JSON copy of the tree is kept in the page cache under the tree's key.
            this.getPageCache().put(F_FIELD_TREE, SerializationUtils.toJsonString(root));
        } else {
            // Reference mode lists only BasedataField and DynamicProperty types, including the
            // referenced properties of basedata fields.
            option.addMatchedClassTypes(BasedataField.class);
            option.setIncludeBDRefProp(true);
            option.addMatchedClassTypes(DynamicProperty.class);
            TreeNode root = FormTreeBuilder.buildEntityFieldsTree(entityMeta, option);
            TreeView tree = getView().getControl(F_FIELD_TREE);
            tree.addNode(root);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // The key is lower-cased with a fixed locale, so the match does not depend on the server's
        // default locale.
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "btnok":
                close();
                break;
            case "btncancel":
                cancel();
                break;
            default:
                break;
        }
    }

    private void close() {
        // When no node was clicked, OK closes the form without returning data.
        if(getPageCache().get(NODE_MAP) != null) {
            getView().returnDataToParent(SerializationUtils.fromJsonString(getPageCache().get(NODE_MAP), Map.class));
        }
        getView().close();
    }

    private void cancel() {
        getView().close();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        // Clicks on nodes without an id are ignored.
        if (StringUtils.isNotBlank(event.getNodeId())) {
            TreeView tree = getView().getControl(F_FIELD_TREE);
            // The focused node map is tagged with the refPro and isTarget custom parameters, so
            // the parent can tell which mode and target produced it.
            Map<String, Object> nodeMap = tree.getTreeState().getFocusNode();
            nodeMap.put("isRefPro",getView().getFormShowParameter().getCustomParam(REF_PRO));
            nodeMap.put("isTarget",getView().getFormShowParameter().getCustomParam(IS_TARGET));
            // Cached as JSON until OK is pressed; a later click replaces the earlier choice.
            getPageCache().put(NODE_MAP,SerializationUtils.toJsonString(nodeMap));
        }
    }

    /**
     * Does the same tagging as a single click, but returns the node and closes at once instead of
     * waiting for OK.
     */
    public void treeNodeDoubleClick(TreeNodeEvent event) {
        if (StringUtils.isNotBlank(event.getNodeId())) {
            TreeView tree = getView().getControl(F_FIELD_TREE);
            Map<String, Object> nodeMap = tree.getTreeState().getFocusNode();
            nodeMap.put("isRefPro",getView().getFormShowParameter().getCustomParam(REF_PRO));
            nodeMap.put("isTarget",getView().getFormShowParameter().getCustomParam(IS_TARGET));
            getView().returnDataToParent(nodeMap);
            getView().close();
        }
    }
}
