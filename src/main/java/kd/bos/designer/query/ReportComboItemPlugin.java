/*
 * Backs a picker dialog that shows caller-supplied items as a one-level tree and returns at most
 * one chosen item to the parent form. initialize registers the button, row and tree listeners.
 * afterCreateNewData then builds the tree from the Base64 list in the "comboItems" show parameter
 * and preselects any previous choice. Clicks then drive the flow: add copies a selected leaf into
 * the "ftargetprops" entry, btnremove deletes rows, and btnok returns the single row with the
 * caller's context keys before closing the view.
 */
package kd.bos.designer.query;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public class ReportComboItemPlugin
        extends AbstractFormPlugin
        implements RowClickEventListener, TreeNodeClickListener {
    private static final String F_TARGET_PROPS = "ftargetprops";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String COMBO_ITEMS = "comboItems";

    /**
     * 插件初始化信息中需要完成监听事件信息的注册
     */
    public void initialize() {
        //注册按钮点击监听事件
        addClickListeners("btnok", "btnremove", "btnadd");
        //注册行点击事件
        EntryGrid grid = (EntryGrid) this.getControl("ftargetprops");
        grid.addRowClickListener(this);
        //节点点击事件监听
        TreeView fieldtree = (TreeView) getView().getControl("fieldtree");
        fieldtree.addTreeNodeClickListener(this);
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    public void click(EventObject evt) {
        // Dispatches on the key of the clicked button; any key other than the three registered
        // ones does nothing.
        String key = ((Control) evt.getSource()).getKey();
        if ("btnremove".equals(key)) {
            delete();
        } else if ("btnok".equals(key)) {
            returnData();
        } else if ("btnadd".equals(key)) {
            add();
        }
    }

    /**
     * 页面加载完成事件执行树的赋值
     *
     * @param e
     */
    public void afterCreateNewData(EventObject e) {

        // The root has id "root" and an empty parent id. Every item built below is its direct
        // child, so the only parent node a user can select is this root.
        TreeNode root = new TreeNode("", "root",
                ResManager.loadKDString("全部", "ReportComboItemPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));
        TreeView tree = (TreeView) getView().getControl("FieldTree");

        tree.addNode(root);

        // The "type" param chooses how the "comboItems" payload is read. Any other value, or null,
        // leaves the root with no children.
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");

        if ("comparetypename".equals(type)) {
            // The payload is a Base64-serialized list of CompareType. Each entry becomes a child
            // keyed by its id and labelled with its name in the current locale.
            List<CompareType> compareTypeList =
                    (List<CompareType>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("comboItems"));
            for (int i = 0; i < compareTypeList.size(); i++) {
                CompareType compareType = (CompareType) compareTypeList.get(i);
                TreeNode childNode = new TreeNode("root", (String) compareType.getId(),

                        compareType.getName().getLocaleValue());
                root.addChild(childNode);
            }
        } else if ((("datasourcename".equals(type)) || ("filterfieldname".equals(type)))
                && this.getView().getFormShowParameter().getCustomParam("comboItems") != null) {
            // For data source and filter field types, an item with a null caption is labelled by
            // its id. For example, id "f1" with no caption shows "f1".
            List<ComboItem> dataSourceList =
                    (List<ComboItem>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("comboItems"));
            for (int i = 0; i < dataSourceList.size(); i++) {
                ComboItem comboItem = (ComboItem) dataSourceList.get(i);
                TreeNode childNode = new TreeNode("root", (String) comboItem.getId(),

                        comboItem.getCaption() == null ? (String) comboItem.getId() : comboItem.getCaption().getLocaleValue());
                root.addChild(childNode);
            }
        }

        tree.expand("root");

        // The built tree is kept in the page cache as JSON under "FieldTree".
        this.getPageCache().put("FieldTree", SerializationUtils.toJsonString(root));

        String selectId = (String) this.getView().getFormShowParameter().getCustomParam("selectId");
        String selectValue = (String) this.getView().getFormShowParameter().getCustomParam("selectValue");
        IDataModel model = getModel();
        // A non-blank selectId from the caller becomes the one preselected row, so reopening the
        // dialog shows the earlier choice. Whitespace-only ids are ignored.
        if ((selectId != null) && (!"".equals(selectId.trim()))) {
            int rowindex = model.createNewEntryRow("ftargetprops");
            model.setValue("ftname", selectId, rowindex);
            model.setValue("ftdisplayname", selectValue, rowindex);
        }
    }

    /**
     * 将回显数据返回外部控件
     */
    private void returnData() {
        // Echoes the caller's itemId, metaType, propertyName, rowIndex and type back, so the
        // parent can route the result to the right place.
        Map<String, Object> para = new HashMap();
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put("rowIndex", this.getView().getFormShowParameter().getCustomParams().get("rowIndex"));
        para.put("type", this.getView().getFormShowParameter().getCustomParams().get("type"));
        IDataModel model = getModel();
        int rowCount = model.getEntryRowCount("ftargetprops");
        // A choice is returned only when the entry holds exactly one row. With zero rows, the
        // parent gets the context keys without selectId and selectValue.
        if (rowCount == 1) {
            para.put("selectId", model.getValue("ftname", 0));
            para.put("selectValue", model.getValue("ftdisplayname", 0));
        }
        // Data is handed to the parent before the view is closed.
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    /**
     * 移除分录中选中的行
     */
    private void delete() {
        AbstractGrid grid = (AbstractGrid) this.getView().getControl("ftargetprops");
        // Selected row indexes come from the grid's entry state. A null or empty selection only
        // shows a tip and deletes nothing.
        int[] rows = grid.getEntryState().getSelectedRows();
        if ((rows == null) || (rows.length == 0)) {
            getView().showTipNotification(ResManager.loadKDString("请选择要移除的行。", "ReportComboItemPlugin_1", "bos-designer-plugin",
                    new Object[0]));
            return;
        }
        IDataModel model = getModel();
        model.deleteEntryRows("ftargetprops", rows);
    }

    /**
     * 传递数据至form表单控件中
     */
    private void add()
    {
        TreeView fieldtree = (TreeView)getView().getControl("fieldtree");
        // Each selected node arrives as a map read here through the keys id, text and isParent.
        List<Map<String, Object>> rows = fieldtree.getTreeState().getSelectedNodes();
        if (rows == null || (rows.isEmpty()))
        {
            getView().showTipNotification(ResManager.loadKDString("请选择要添加的节点。", "ReportComboItemPlugin_2", "bos-designer-plugin",
                    new Object[0]));
            return;
        }
        IDataModel model = getModel();
        for (Map<String, Object> map : rows)
        {
            Object isParent = map.get("isParent");
            // Picking a parent node (the root) stops the whole add with a tip. A leaf already
            // written earlier in the loop stays in the entry.
            if (((Boolean)isParent).booleanValue())
            {
                getView().showTipNotification(ResManager.loadKDString("请选择需要添加的具体行业。", "ReportComboItemPlugin_3", "bos-designer-plugin",
                        new Object[0]));
                return;
            }
            Object value = map.get("text");
            String key = (String)map.get("id");
            // The entry is cleared before each insert, so it never holds more than one row. With
            // several leaves selected, only the last one processed remains: selecting a then b
            // leaves just b.
            model.deleteEntryData("ftargetprops");
            int rowInd = model.createNewEntryRow("ftargetprops");
            model.setValue("ftname", key, rowInd);
            model.setValue("ftdisplayname", value, rowInd);
        }
    }
}
