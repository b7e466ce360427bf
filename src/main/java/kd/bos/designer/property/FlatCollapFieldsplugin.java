/*
 * Opens a picker for the fields shown in a collapsed panel's summary, using the designer context
 * passed in the "context" custom parameter. On new data it indexes item types, finds the parent
 * entry of the current panel, gathers that entry's usable fields, builds a one-level tree of them,
 * and fills the entry grid with the fields already chosen. The tree is serialized into the page
 * cache so that later node clicks can look nodes up again. Confirming (button or row double-click)
 * returns up to seven rows to the parent form and closes the view.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FlatCollapFieldsplugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeClickListener {

    private static final String ENTRY_KEY = "entryentity";

    private static final String TREE_KEY = "treeview";

    private static final String BTNOK = "btnok";

    private static final String VALUE = "value";

    private static final String PARENT_ID = "ParentId";

    /**
     * Key under which each designer item map holds its type name, such as "FlatFieldAp" or
     * "FlexField".
     */
    private static final String TYPE = "_Type_";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * Page-cache key for the JSON form of the tree built in buildTree and reread in
     * selectTreeNode.
     */
    private static final String FIELD_TREE = "fieldTree";

    /**存储所有字段列表*/
    private List<Map<String, Object>> allFields = new ArrayList<>();

    /**存储当前分录下所有字段列表*/
    private List<Map<String, Object>> childFields = new ArrayList<>();

    /**存储所有基础字段类型*/
    private Map<String, String> allEntityType = new HashMap<>();

    /**
     * Set by getParentEntryFields to the ParentId of the current panel; it stays null when the
     * panel Id is not found, and then getChildControl returns at once and no tree is built.
     */
    private String parentSelectEntryKeyId = null;

    /**
     * 支持树节点点击事件
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The node id is the designer item Id, or one of the two fixed ids used for the root and
        // the head node.
        selectTreeNode((String) evt.getNodeId());
    }

    /**
     * 注册监听
     */
    @Override
    public void initialize() {
        // "reset" clears the grid; BTNOK confirms the selection.
        this.addClickListeners(new String[]{BTNOK,"reset"});
        EntryGrid entity = getControl(ENTRY_KEY);
        entity.addRowClickListener(this);
        TreeView tree = this.getView().getControl(TREE_KEY);
        tree.addTreeNodeClickListener(this);
    }

    /**
     * 悬浮窗初始化数据
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e){
        // 设计器上下文
        List<List<Map<String, Object>>> contextList = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get("context");
        // 当前已选字段
        List<Map<String, Object>> value = new ArrayList<>();
        if (!StringUtils.isBlank((Object) this.getView().getFormShowParameter().getCustomParams().get(VALUE))) {
            value = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams().get(VALUE);
        }
        if (null != contextList) {
            // The context is read by position: 0 is every designer item, 1 holds the current panel
            // first, and 2 is the item list used for the type index.
            List<Map<String, Object>> selItem = contextList.get(1);
            List<Map<String, Object>> allItems = contextList.get(0);
            List<Map<String, Object>> entityItem = contextList.get(2);
            // The type index must exist before getParentEntryFields, because isSupportedType reads
            // it while fields are filtered.
            buildEntityTypeIndex(entityItem);
            // 当前所在面板信息
            Map<String, Object> selectMap = selItem.get(0);
            // 当前面板id
            String currentPanelId = selectMap.get("Id").toString();
            List<Map<String, Object>> entryFieldItems = getParentEntryFields(currentPanelId, allItems);
            // 按id索引分录下的字段
            Map<String, Object> map = new LinkedHashMap<>(16);
            for (Map<String, Object> item : entryFieldItems) {
                map.put((String) item.get("Id"), item);
            }
            // This clears the list held inside the caller's "context" parameter, not a copy.
            selItem.clear();
            getChildControl(map, parentSelectEntryKeyId);
            // Entries in value that match a collected field by Id are replaced by the full field
            // map; entries with no match stay as they are.
            this.addItem(allFields, value);
            if (allFields != null && !allFields.isEmpty()) {
                buildTree(allFields, value);
            }
        }

    }

    /**
     * 获取当前字段所在分录的字段
     * @param currentPanelId
     * @param items
     */
    private List<Map<String, Object>> getParentEntryFields(String currentPanelId, List<Map<String, Object>> items) {
        // Only the first item whose Id matches the panel is used; if none matches, childFields is
        // returned empty.
        for (Map<String, Object> item : items) {
            if (item.get("Id") != null && item.get("Id").toString().equals(currentPanelId)) {
                parentSelectEntryKeyId = item.get("ParentId").toString();
                getCurrentFlexFields(parentSelectEntryKeyId, items);
                return childFields;
            }
        }
        return childFields;
    }

    private void buildEntityTypeIndex(List<Map<String, Object>> list) {
        list.forEach(e -> {
            allEntityType.put(e.get("Id").toString(), e.get(TYPE).toString());
        });
    }

    /**
     * 移除空白部件,不支持弹性面板
     * @param currentPanelId
     * @param items
     */
    private List<Map<String, Object>> getCurrentFlexFields(String currentPanelId, List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            // A field is kept only if it sits directly under the given parent, is not a
            // FlatFieldAp, and passes isSupportedType.
            if (item.get(PARENT_ID) != null && item.get(PARENT_ID).toString().equals(currentPanelId) && !item.get(TYPE).equals("FlatFieldAp")) {
                if (isSupportedType(item.get("Id").toString())) {
                    childFields.add(item);
                }
            }
        }
        return childFields;
    }

    /**
     * 不支持弹性域
     * @param id
     * @return
     */
    private boolean isSupportedType(String id){
        // An Id missing from the type index counts as unsupported, so such a field is dropped as
        // well.
        return allEntityType.containsKey(id) && !allEntityType.get(id).equalsIgnoreCase("FlexField");
    }

    /**
     * 获取当前分录和子分录所有字段列表
     * @param map
     * @param selId
     */
    private void getChildControl(Map<String, Object> map, String selId) {
        // A null parent means the current panel was not found, so nothing is collected.
        if (selId == null) {
            return;
        }
        //分录 id 循环递归查询，如：选中b，则结果为 a,b,c,d
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> itemMap = (Map<String, Object>) entry.getValue();
            // Items are compared on ParentId and then searched again with their own Id as the
            // parent. For example, selecting entry b also gathers fields under b's children c and
            // d.
            if (selId.equals(itemMap.get(PARENT_ID))) {
                // Only items whose type name contains "FieldAp" become selectable fields, but
                // every child is still searched for fields beneath it.
                if (itemMap.get(TYPE).toString().contains("FieldAp")) {
                    /**不支持拍照字段**/
                    if (itemMap.get("Key").toString().contains("picturefield")) {
                        // A picture field is skipped entirely, and the search does not go below
                        // it.
                        continue;
                    }
                    allFields.add(itemMap);
                }
                getChildControl(map, key);//发现子分录
            }
        }
    }

    private void getItemById(List<Map<String, Object>> value, Map<String, Object> field) {
        for (int i = 0; i < value.size(); i++) {
            Map<String, Object> map = value.get(i);
            // The Id of each value entry is cast to String, so a non-string Id would raise
            // ClassCastException. Only the first match is replaced.
            if (((String) map.get("Id")).equals(field.get("Id"))) {
                value.set(i, field);
                return;
            }
        }
    }

    private List<Map<String, Object>> addItem(List<Map<String, Object>> fields, List<Map<String, Object>> value) {
        for (Map<String, Object> map : fields) {
            getItemById(value, map);
        }
        return value;
    }

    protected void returnData(String key) {
        Map<String, Object> para = new HashMap<>();
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));

        List<Map<String, Object>> list = new ArrayList<>();
        String alias = "";
        if (BTNOK.equalsIgnoreCase(key)) {
            // More than seven rows shows a three-second tip, and the form stays open without
            // returning anything.
            if (this.getModel().getEntryRowCount(ENTRY_KEY) > 7) {
                this.getView().showTipNotification(ResManager.loadKDString("“折叠摘要”的字段数不能超过7个。","FlatCollapFieldsplugin_0",
                        BOS_DESIGNER_PLUGIN,new Object[0]), 3000);
                return;
            }
            for (int i = 0; i < this.getModel().getEntryRowCount(ENTRY_KEY); i++) {
                Map<String, Object> map = new HashMap<>();
                //返回关键字段即可
                map.put("Id", this.getModel().getValue("id", i));
                map.put("Seq", i);
                String name = this.getModel().getValue("name", i).toString();
                // Names are joined with ";" and there is no trailing separator; rows "A", "B" and
                // "C" give "A;B;C".
                alias = alias + (i + 1 == this.getModel().getEntryRowCount(ENTRY_KEY) ? name : name + ";");
                // Each returned row carries only its Id, order (Seq), name and key, tagged with
                // the type "FieldId".
                map.put(TYPE, "FieldId");
                map.put("Name", name);
                map.put("Key", this.getModel().getValue("key", i));
                list.add(map);
            }
        }
        // For any key other than BTNOK the list and alias stay empty, but they are still returned
        // and the view closes.
        para.put(VALUE, list);
        para.put("alias", alias);
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent arg0) {
        this.returnData(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        if ("reset".equalsIgnoreCase(key)) {
            IDataModel model = this.getModel();
            // Only the chosen rows are removed; the check marks in the tree are left untouched.
            model.deleteEntryData(ENTRY_KEY);
        } else if (BTNOK.equalsIgnoreCase(key)) {
            this.returnData(key);
        }
    }

    /**
     * 构造折叠面板字段选择树
     * @param allField
     * @param value
     */
    private void buildTree(List<Map<String, Object>> allField, List<Map<String, Object>> value) {
        TreeNode root = new TreeNode();
        root.setParentid("");
        String rootId = "_rootNode_";
        root.setId(rootId);
        root.setText(ResManager.loadKDString("折叠面板","FlatCollapFieldsplugin_1",BOS_DESIGNER_PLUGIN,new Object[0]));
        String headId = "_headNode_";
        TreeNode headNode = new TreeNode();
        headNode.setParentid(rootId);
        headNode.setId(headId);
        headNode.setText(ResManager.loadKDString("单据体","FlatCollapFieldsplugin_2",BOS_DESIGNER_PLUGIN,new Object[0]));
        headNode.setIsOpened(true);
        for (Map<String, Object> item : allField) {
            TreeNode fieldNode = new TreeNode();
            fieldNode.setParentid(headId);
            fieldNode.setId((String) item.get("Id"));
            fieldNode.setData(item.get("Key"));
            fieldNode.setText((String) item.get("Name"));
            headNode.addChild(fieldNode);
        }
        // The head node is attached only when at least one field was collected, so the root can be
        // left with no children.
        if (headNode.getChildren() != null && !headNode.getChildren().isEmpty()) {
            root.addChild(headNode);
        }
        TreeView tree = this.getView().getControl(TREE_KEY);
        tree.addNode(root);
        root.setIsOpened(true);
        // This runs after the tree is sent to the view so that tree.checkNodes can mark nodes that
        // already exist on the client.
        setCheckNodeAndEntry(value, root);
        // The tree is cached after setCheckNodeAndEntry, but that method changes only the grid and
        // the client tree, not the node objects.
        this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
    }

    private void setCheckNodeAndEntry(List<Map<String, Object>> value, TreeNode root){
        List<TreeNode> checkNodes = new ArrayList<>(10);
        IDataModel model = this.getModel();
        for (Map<String, Object> item : value) {
            // Previously chosen fields are looked up by Id, searching down to depth 16. Ids that
            // are not in the tree are skipped and get no grid row.
            TreeNode node = root.getTreeNode((String) item.get("Id"), 16);
            if (node == null) {
                continue;
            }
            int row = model.createNewEntryRow(ENTRY_KEY);
            checkNodes.add(node);
            model.setValue("name", node.getText(), row);
            model.setValue("key", node.getData(), row);
            model.setValue("id", node.getId(), row);
        }
        TreeView tree = this.getView().getControl(TREE_KEY);
        tree.checkNodes(checkNodes);
        // Focus goes only to the first restored node, and only when there is one.
        focusNode(checkNodes, tree);
    }

    private void focusNode(List<TreeNode> checkNodes, TreeView tree) {
        if (!checkNodes.isEmpty()) {
            tree.focusNode(checkNodes.get(0));
        }
    }

    private boolean isFieldChosen(IDataModel model, String id) {
        for (int i = 0; i < model.getEntryRowCount(ENTRY_KEY); i++) {
            if (id != null && id.equals(model.getValue("id", i))) {
                return true;
            }
        }
        return false;
    }

    private void selectTreeNode(String nodeId) {
        IDataModel model = this.getModel();
        TreeNode root = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
        if (!"_headNode_".equals(nodeId) && !"_rootNode_".equals(nodeId)) {
            TreeNode node = root.getTreeNode(nodeId, 16);
            // Only a node with no children is a field. Clicking one adds that field to the
            // existing rows unless it is already chosen.
            if (node != null && (node.getChildren() == null || node.getChildren().isEmpty())
                    && !isFieldChosen(model, node.getId())) {
                int row = model.createNewEntryRow(ENTRY_KEY);
                model.setValue("name", node.getText(), row);
                model.setValue("key", node.getData(), row);
                model.setValue("id", node.getId(), row);
            }
        } else {
            // Clicking the root or head node clears every chosen field.
            model.deleteEntryData(ENTRY_KEY);
        }
        this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
    }
}
