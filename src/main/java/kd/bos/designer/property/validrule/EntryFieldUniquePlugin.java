/*
 * Shows a field tree for choosing an entry field, built from the first metadata list in the
 * "MetaContext" custom parameter with multilingual text fields left out. initialize registers the
 * plugin as the tree's click listener. afterCreateNewData adds the built root, opened, to the tree
 * control and keeps a JSON copy in the page cache under the same key as the control. The node
 * click and double-click callbacks take no action.
 */
package kd.bos.designer.property.validrule;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class EntryFieldUniquePlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final String F_FIELD_TREE = "FFieldTree";

    @SuppressWarnings("unchecked")
    @Override
    public void initialize() {
        TreeView fieldTree = (TreeView) this.getView().getControl(F_FIELD_TREE);
        fieldTree.addTreeNodeClickListener(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        // The parameter is a list of metadata lists and only element 0 is read; if the parameter
        // is absent, context is null and the get(0) call throws.
        List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter()
                .getCustomParams().get("MetaContext");
        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        option.addInvalidClassTypes(MuliLangTextField.class);
        TreeNode root = FormTreeBuilder.buildEntityFieldsTree(context.get(0), option);
        TreeView tree = (TreeView) this.getView().getControl(F_FIELD_TREE);
        tree.addNode(root);
        root.setIsOpened(true);
        this.getPageCache().put(F_FIELD_TREE, SerializationUtils.toJsonString(root));
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {

    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {

    }
}
