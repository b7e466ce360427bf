/*
 * Lets the user pick one field of the current entity as the expression of a field-change rule. On
 * creation it builds the entity field tree, caches it as JSON and restores any saved selection.
 * Clicking a leaf puts that field into the single-item F7 list and writes a JSON map with an
 * Expression entry into the parent view's page cache. Removing the item deletes that cache entry.
 * getOutConfig returns whatever the parent cache holds, so that cache carries the result between
 * this dialog and its parent.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.rule.IBizRuleEditor;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.util.CollectionUtils;

public class CallFieldChangeServicePlugin extends AbstractFormPlugin implements TreeNodeClickListener,
        IBizRuleEditor, F7SelectedListRemoveListener, SearchEnterListener {
    /**
     * F7单选控件标识符
     */
    private static final String KEY_SELECTEDFIELD = "f7selectedlistap";
    private static final String EXPRESSION = "Expression";
    private static final String SEARCH_AP = "searchap";
    private static final String TREEVIEW_AP = "treeviewap";
    /**
     * Page cache key of the serialised field tree; search and restoreExpression read it back
     * because the tree is not kept in a field.
     */
    private static final String ENTITY_FIELD_TREE = "entity_field_tree";
    /**
     * Key in the parent view's cache; EXPRESSION is the key inside the stored JSON.
     */
    private static final String MAP_KEY_EXPRESSION = "expression";
    private static final String CONTEXT = "context";
    private static final String IS_ENTITY_DESIGN = "isEntityDesign";
    private static final String ITEM_ID = "itemId";
    private static final String VALUE = "value";

    @Override
    public void registerListener(EventObject e) {
        // This plugin is registered for both single removal and remove-all, so either one clears
        // the stored expression.
        TreeView tree = this.getView().getControl(TREEVIEW_AP);
        // 添加树的节点点击事件
        tree.addTreeNodeClickListener(this);
        F7SelectedList f7SelectedList = this.getView().getControl(KEY_SELECTEDFIELD);
        // 添加f7单选删除事件
        f7SelectedList.addF7SelectedListRemoveListener(this);
        // 添加f7单选全部删除事件
        f7SelectedList.addF7SelectedListRemoveAllListener(this);
        Search searchEdit = this.getControl(SEARCH_AP);
        searchEdit.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Without the context parameter no tree can be built, so a tip is shown and nothing else
        // runs.
        if (this.getView().getFormShowParameter().getCustomParams().get(CONTEXT) == null){
            this.getView().showTipNotification(ResManager.loadKDString("数据为空，请重试。",
                    "CallFieldChangeServicePlugin_0", "bos-designer-plugin", new Object[]{}));
            return;
        }
        TreeNode root = buildEntityFieldsTree();
        this.getPageCache().put(ENTITY_FIELD_TREE, SerializationUtils.toJsonString(root));
        TreeView tree = this.getView().getControl(TREEVIEW_AP);
        root.setIsOpened(true);
        tree.addNode(root);
        tree.expand(root.getId());
        // A saved value is JSON whose Expression holds a node id. That node is clicked in the tree
        // and passed to restoreExpression, which fills the F7 list and rewrites the parent cache.
        Object hadSaveValue = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
        if (hadSaveValue != null) {
            Map<String, Object> value = (Map<String, Object>) SerializationUtils.fromJsonString((String) hadSaveValue, Map.class);
            if (value.containsKey(EXPRESSION)) {
                String expression = value.get(EXPRESSION).toString();
                TreeNode treeNode = root.getTreeNode(expression);
                if (treeNode != null) {
                    tree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                    restoreExpression(treeNode.getId());
                }
            }
        }
    }

    private TreeNode buildEntityFieldsTree() {
        List<Map<String, Object>> contextEntityMeta = (List) this.getView().
                getFormShowParameter().getCustomParams().get(CONTEXT);
        PropertyEditHelper helper = new PropertyEditHelper();

        //// 实体字段属性初始化
        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        // Leaves out base-data reference properties, multilingual text fields and base data
        // property fields. Parent and child entities are excluded later, so only the current
        // entity's own fields appear.
        option.setIncludeBDRefProp(false);
        option.addInvalidClassTypes(MuliLangTextField.class);
        option.addInvalidClassTypes(BasedataPropField.class);
        boolean isEntityDesign = Boolean.parseBoolean(((String) this.getView().
                getFormShowParameter().getCustomParam(IS_ENTITY_DESIGN)));
        // In entity design the entity comes from the itemId parameter; otherwise the helper
        // resolves it from the view.
        if (isEntityDesign) {
            String itemId = (String) this.getView()
                    .getFormShowParameter().getCustomParams().get(ITEM_ID);
            option.setCurrentEntity(itemId);
        } else {
            option.setCurrentEntity(helper.getItemId(this.getView()));
        }
        option.setIncludeParentEntity(false);
        option.setIncludeChildEntity(false);

        return FormTreeBuilder.buildEntityFieldsTree(contextEntityMeta, option);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // The search runs on a copy deserialised from the cache; FieldTreeSearchUtil.doSearch gets
        // the view to act on.
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(ENTITY_FIELD_TREE), TreeNode.class);
        FieldTreeSearchUtil.doSearch(searchText, rootNode, this.getView());
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        restoreExpression((String) evt.getNodeId());
    }

    /**
     * Reloads the cached tree and ignores unknown ids and nodes with children, so only leaf fields
     * can be picked.
     */
    private void restoreExpression(String clickNodeId) {
        String entityFieldTreeCache = this.getPageCache().get(ENTITY_FIELD_TREE);
        TreeNode treeRoot = SerializationUtils.fromJsonString(entityFieldTreeCache, TreeNode.class);
        TreeNode clickNode = treeRoot.getTreeNode(clickNodeId);
        if (clickNode == null || CollectionUtils.isNotEmpty(clickNode.getChildren())) {
            return;
        }
        F7SelectedList f7SelectedList = this.getView().getControl(KEY_SELECTEDFIELD);
        // Clears the list first, so it never holds more than one item.
        f7SelectedList.removeAllItemsByClient();
        f7SelectedList.addItems(Collections.singletonList(new ValueTextItem(clickNode.getId(), clickNode.getText())));
        IFormView parent = this.getView().getParentView();
        IPageCache parentPageCache = (IPageCache) parent.getService(IPageCache.class);
        Map<String, Object> map = new HashMap();
        map.put(EXPRESSION, clickNode.getId());
        // Stored in the parent's cache so the choice stays available to getOutConfig and the
        // parent view.
        parentPageCache.put(MAP_KEY_EXPRESSION, SerializationUtils.toJsonString(map));
    }

    /**
     * F7单选删除事件
     *
     * @param evt
     */
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        // Drops the stored expression, so getOutConfig no longer returns a selection.
        IFormView parent = this.getView().getParentView();
        IPageCache parentPageCache = (IPageCache) parent.getService(IPageCache.class);
        parentPageCache.remove(MAP_KEY_EXPRESSION);
    }

    @Override
    public String getOutConfig() {
        // Returns the JSON written by restoreExpression: a map with the single entry Expression.
        IFormView parent = this.getView().getParentView();
        IPageCache parentPageCache = (IPageCache) parent.getService(IPageCache.class);
        return parentPageCache.get(MAP_KEY_EXPRESSION);
    }

}
