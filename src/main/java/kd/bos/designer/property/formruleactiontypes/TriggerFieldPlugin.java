/*
 * Lets a designer choose up to 20 trigger fields for a form rule from a tree of entity fields.
 * afterCreateNewData builds the tree, caches it for search and re-checks the fields named in the
 * incoming value. Each check change mirrors the checked leaf fields into the selected-field list.
 * It also stores their texts, joined with ";", as Expression in the page cache. Removing items
 * from the list unchecks them and rebuilds the list. OK validates the selection and returns a
 * TriggerField map that holds that cached Expression.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class TriggerFieldPlugin extends AbstractFormPlugin
    implements TreeNodeCheckListener, F7SelectedListRemoveListener, SearchEnterListener {

  /**
   * Control key of the list that shows the chosen fields; the user can also remove fields from it.
   */
  private static final String KEY_SELECTEDFIELD = "f7selectedlistap";
  private static final String EXPRESSION = "Expression";

  private static final String FIELD_TREE = "fieldTree";
  private static final String SEARCH_AP = "searchap";
  private static final String FORM_META = "formmeta";

  private static final String CONTEXT = "context";
  private static final String BTN_OK = "btnok";
  private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

  /**
   * Listens to tree checks, single and remove-all clicks on the selected list, Enter in the search
   * box and the OK button.
   */
  @Override
  public void registerListener(EventObject e) {
    TreeView tree = this.getView().getControl("TreeViewAp");
    tree.addTreeNodeCheckListener(this);

    F7SelectedList f7SelectedList;
    f7SelectedList = this.getView().getControl(KEY_SELECTEDFIELD);
    f7SelectedList.addF7SelectedListRemoveListener(this);
    f7SelectedList.addF7SelectedListRemoveAllListener(this);
    Search searchEdit = this.getControl(SEARCH_AP);
    searchEdit.addEnterListener(this);
    this.addClickListeners(BTN_OK);
  }

  @Override
  public void click(EventObject evt) {
    // Only btnok is registered for clicks, so the source is always that button.
    Button btn = (Button) evt.getSource();
    String key = btn.getKey();
    if (BTN_OK.equalsIgnoreCase(key)) {
      closeAndReturn();
    }
  }

  private void closeAndReturn() {
    TreeView tree = this.getView().getControl("treeviewap");
    // The dialog stays open when the selection is empty or has more than 20 entries; in both cases
    // the user only sees a tip.
    List<String> tv = tree.getTreeState().getSelectedNodeId();
    if (tv.isEmpty()) {
      this.getView().showTipNotification(ResManager.loadKDString("请添加触发字段。",
          "TriggerFieldPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
      return;
    }
    if (tv.size() > 20) {
      this.getView().showTipNotification(ResManager.loadKDString("触发字段选择不能超过20个。",
          "TriggerFieldPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]));
      return;
    }
    Map<String, Object> textMap = new HashMap<>();

    textMap.put("_Type_", "TriggerField");

    // The returned Expression is the ";"-joined field text last cached by treeNodeCheck or
    // restoreExpression.
    textMap.put(EXPRESSION, getPageCache().get(EXPRESSION));
    this.getView().returnDataToParent(textMap);
    this.getView().close();
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

    // Both "context" (the entity metadata) and "metaType" are required; otherwise only a "data is
    // empty" tip is shown and the tree stays empty.
    if (customParams.get(CONTEXT) != null && customParams.get("metaType") != null) {
      PropertyEditHelper helper = new PropertyEditHelper();
      EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
      // Excludes basedata reference properties, multilingual text fields and BasedataPropField
      // fields from the tree.
      option.setIncludeBDRefProp(false);
      option.addInvalidClassTypes(MuliLangTextField.class);
      option.addInvalidClassTypes(BasedataPropField.class);

      boolean isEntityDesign = Boolean.parseBoolean((String) this.getView().getFormShowParameter()
          .getCustomParam("isEntityDesign"));
      String itemId = (String) this.getView().getFormShowParameter().getCustomParams().get(
          "itemId");

      // In entity design the entity id comes from the "itemId" parameter; otherwise
      // PropertyEditHelper works it out from the view.
      if (isEntityDesign) {
        option.setCurrentEntity(itemId);
      } else {
        option.setCurrentEntity(helper.getItemId(this.getView()));
      }
      // Fields of the current entity and its parent entities are offered; child entities are left
      // out.
      option.setIncludeParentEntity(true);
      option.setIncludeChildEntity(false);
      List<Map<String, Object>> contextEntitymeata = (List<Map<String, Object>>) customParams.get(
          CONTEXT);
      TreeNode root = FormTreeBuilder.buildEntityFieldsTree(contextEntitymeata, option);
      TreeView tree = this.getView().getControl("TreeViewAp");
      root.setIsOpened(true);
      tree.addNode(root);
      tree.expand(root.getId());
      // The serialized tree is what search later reads back from the page cache.
      getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
      String valueOb = (String) this.getView().getFormShowParameter().getCustomParams().get(
          "value");
      if (StringUtils.isNotBlank(valueOb)) {
        List<String> nodeIds = new ArrayList<>();
        // The pattern lazily captures the text between each pair of parentheses; for example,
        // "a(x);b(y)" yields the ids x and y.
        Pattern pattern = Pattern.compile("\\((.*?)\\)");
        Matcher matcher = pattern.matcher(valueOb);
        while (matcher.find()) {
          nodeIds.add(matcher.group(1));
        }
        // Each captured id is looked up by depth-first search in the freshly built tree.
        List<TreeNode> nodes = Arrays.stream(nodeIds.toArray()).map(id -> findNodeById(root, (String)id)).collect(Collectors.toList());
        tree.checkNodes(nodes);
        // Rebuilds the selected list and Expression from the restored checks, since checkNodes
        // alone does not fill them here.
        restoreExpression();
      }
      getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
      return;
    }
    this.getView().showTipNotification(ResManager.loadKDString("数据为空，请重试。",
        "TriggerFieldPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));
  }

  @Override
  public void treeNodeCheck(TreeNodeCheckEvent evt) {
    TreeView tree = this.getView().getControl("treeviewap");

    F7SelectedList f7SelectedList = this.getView().getControl(KEY_SELECTEDFIELD);
    List<Map<String, Object>> checkedNodes = tree.getTreeState().getCheckedNodes();
    // Parent and group nodes are dropped, so only leaf fields count toward the limit and appear in
    // the list.
    checkedNodes.removeIf(
        item -> (Boolean.TRUE.equals(item.get("isParent")) || item.get("children") != null));
    // Checking the 21st leaf unchecks the node just checked and shows a tip. The list and
    // Expression keep their previous content.
    if (checkedNodes.size() > 20) {
      tree.uncheckNode((String) evt.getNodeId());
      this.getView().showTipNotification(ResManager.loadKDString("触发字段选择不能超过20个。",
          "TriggerFieldPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]));
      return;
    }

    f7SelectedList.removeAllItemsByClient();
    f7SelectedList.addItems(
        checkedNodes.stream().map(node -> new ValueTextItem(String.valueOf(node.get("id")),
            String.valueOf(node.get("text")))).collect(Collectors.toList()));

    // For example, the checked texts Name and Qty give the Expression "Name;Qty".
    String result = checkedNodes.stream().map(item -> item.get("text").toString())
        .collect(Collectors.joining(";"));
    getPageCache().put(EXPRESSION, result);
  }

  @Override
  public void RemoveClick(F7SelectedListRemoveEvent evt) {

    TreeView tree = this.getView().getControl("treeviewap");
    Object param = evt.getParam();
    if (param instanceof String) {
      tree.uncheckNode(param.toString());
    } else {
      tree.getTreeState().getSelectedNodeId().forEach(tree::uncheckNode);
    }
    // After unchecking, the list and Expression are rebuilt from the nodes still checked.
    restoreExpression();
  }

  /**
   * Depth-first search from root; it returns the first node whose id matches, or null when none
   * does or root is null.
   */
  private TreeNode findNodeById(TreeNode root, String id) {
    if (root == null) {
      return null;
    }

    if (root.getId().equals(id)) {
      return root;
    }

    List<TreeNode> children = root.getChildren();
    if (children != null && !children.isEmpty()) {
      for (TreeNode childNode : children) {
        TreeNode tar = findNodeById(childNode, id);
        if (tar != null) {
          return tar;
        }
      }
      return null;
    }

    return null;
  }

  /**
   * Recomputes the selected list and Expression from the tree's checked leaf nodes, like
   * treeNodeCheck but without the 20-field limit.
   */
  private void restoreExpression() {
    TreeView tree = this.getView().getControl("treeviewap");
    F7SelectedList f7SelectedList = this.getView().getControl(KEY_SELECTEDFIELD);
    List<Map<String, Object>> checkedNodes = tree.getTreeState().getCheckedNodes();
    checkedNodes.removeIf(
        item -> (Boolean.TRUE.equals(item.get("isParent")) || item.get("children") != null));
    f7SelectedList.removeAllItemsByClient();
    f7SelectedList.addItems(
        checkedNodes.stream().map(node -> new ValueTextItem(String.valueOf(node.get("id")),
            String.valueOf(node.get("text")))).collect(Collectors.toList()));

    String result = checkedNodes.stream().map(item -> item.get("text").toString())
        .collect(Collectors.joining(";"));
    getPageCache().put(EXPRESSION, result);
  }

  @Override
  public void search(SearchEnterEvent evt) {
    String searchText = evt.getText();
    TreeNode rootNode = SerializationUtils.fromJsonString(getPageCache().get(FIELD_TREE),
        TreeNode.class);
    FieldTreeSearchUtil.doSearch(searchText, rootNode, getView());
  }

}
