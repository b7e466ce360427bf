/*
 * Shows the groups of a table named by the "groupTableName" custom parameter as a tree, with
 * search, add, edit and select. afterCreateNewData builds the tree and caches the table rows as
 * JSON under "formList". lookUp, edit and reurnData read the rows back from that cache, so that
 * method must run first. Add and edit open the modal "bos_group" form; its close callback either
 * reopens add or reloads the table, rebuilds the tree and refreshes the cache. OK or a
 * double-click returns the focused group as a ListSelectedRowCollection.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basedata.query.BasedataGroupManager;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GroupSelectPlugin extends AbstractFormPlugin implements ClickListener, TreeNodeClickListener {
	private static final String TREE_VIEW_AP = "treeviewap";
	private static final String FORM_LIST = "formList";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private static final String GROUP_TABLE_NAME = "groupTableName";//分组表名

	@Override
	public void initialize() {
		// 绑定事件
		this.addClickListeners(new String[] { "btncancel", "btnok", "addgroup", "editgroup", "lookup" });
		TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW_AP);
		tree.addTreeNodeClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		switch (c.getKey()) {
		case "btnok":
			this.reurnData();
			break;
		case "btncancel":
			this.getView().close();
			break;
		case "addgroup":
			this.add();
			break;
		case "editgroup":
			this.edit();
			break;
		case "lookup":
			this.lookUp();
			break;
		default:
			break;
		}
	}

	private void lookUp() {
		// Works only on the rows cached by afterCreateNewData or closedCallBack, not on a fresh
		// query, so it searches the last loaded state.
		List<Map<String, Object>> formList = SerializationUtils.fromJsonString(getPageCache().get(FORM_LIST),
				List.class);
		Object keyword = this.getModel().getValue("keyword");
		// A blank or whitespace-only keyword leaves the current tree unchanged.
		if (keyword != null && !keyword.toString().trim().isEmpty()) {// 有关键词
			List<String> listId = this.getListId(formList, keyword.toString());
			TreeNode root = BasedataGroupManager.keywordTree(formList, listId);
			// When keywordTree yields no tree, a bare "全部" root with id "0" is used, so the
			// control still receives a root.
			if (root == null) {
				TreeNode node = new TreeNode();
				node.setParentid("");
				node.setText(ResManager.loadKDString("全部", "GroupSelectPlugin_0", BOS_DESIGNER_PLUGIN));
				node.setId("0");
				root = node;
			}
			TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW_AP);
			// updateNode replaces the displayed root instead of adding a second one.
			tree.updateNode(root);
			root.setIsOpened(true);
		}
	}

	/**
	 * Collects the "fid" of every row whose "fnumber" or "fname" contains the keyword as a
	 * case-sensitive substring. Because of the else-if, a row is added at most once; for example,
	 * keyword "01" with fnumber "G01" and fname "Sales01" adds that fid once. Ids are cast to
	 * String, so the cached "fid" values must be strings.
	 */
	public List<String> getListId(List<Map<String, Object>> formList, String keyword) {
		List<String> listId = new ArrayList<String>();
		for (Map<String, Object> map : formList) {
			if (map.get("fnumber").toString().contains(keyword)) {
				listId.add((String) map.get("fid"));
			} else if (map.get("fname").toString().contains(keyword)) {
				listId.add((String) map.get("fid"));
			}
		}
		return listId;
	}

	private void add() {
		Map<String, Object> para = new HashMap<>();
		para.put("formId", "bos_group");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "add"));
		showParameter.setParentFormId(getView().getFormShowParameter().getParentFormId());
		Map<String, Object> valueMap = new HashMap<>();
		String focusNodeId = (String) ((TreeView) this.getView().getControl(TREE_VIEW_AP)).getTreeState()
				.getFocusNodeId();
		String tableName = (String) getView().getFormShowParameter().getCustomParams().get(GROUP_TABLE_NAME);
		// fid starts as "0", but the form opens only when a node has focus; with no focus the
		// button does nothing and shows no message.
		String fid = "0";
		if (StringUtils.isNotBlank(focusNodeId)) {
			fid = focusNodeId;
			// The focused node becomes the parent of the new group, and isAdd=true tells the
			// opened form to create a record rather than edit one.
			valueMap.put("parentid", fid);
			valueMap.put("table", tableName);
			valueMap.put("isAdd", true);
			showParameter.setCustomParam("value", valueMap);
			this.getView().showForm(showParameter);
		}
	}

	private void edit() {
		Map<String, Object> para = new HashMap<>();
		para.put("formId", "bos_group");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "edit"));
		showParameter.setParentFormId(getView().getFormShowParameter().getParentFormId());
		Map<String, Object> map;
		// 获得修改的分组编码
		String focusNodeId = (String) ((TreeView) this.getView().getControl(TREE_VIEW_AP)).getTreeState()
				.getFocusNodeId();
		// The "0" root is synthetic and has no table row, so it cannot be edited.
		if (StringUtils.isBlank(focusNodeId) || "0".equals(focusNodeId)) {
			getView().showTipNotification(
					ResManager.loadKDString("请选可编辑分组。", "GroupSelectPlugin_1", BOS_DESIGNER_PLUGIN));
			return;
		} else {
			String fid = focusNodeId;
			String tableName = (String) getView().getFormShowParameter().getCustomParams().get(GROUP_TABLE_NAME);
			List<Map<String, Object>> list = SerializationUtils.fromJsonString(getPageCache().get(FORM_LIST),
					List.class);
			// Picks the focused group's column values out of the cached rows; "table" and
			// isAdd=false are added before the map is passed to the edit form.
			map = BasedataGroupManager.getTableColumnValue(list, fid);
			map.put("table", tableName);
			map.put("isAdd", false);
			showParameter.setCustomParam("value", map);
			getView().showForm(showParameter);
		}
	}

	private void reurnData() {
		String fid = (String) ((TreeView) this.getView().getControl(TREE_VIEW_AP)).getTreeState().getFocusNodeId();
		List<Map<String, Object>> formList = SerializationUtils.fromJsonString(getPageCache().get(FORM_LIST),
				List.class);
		// Only null and the "0" root are rejected here; any other id must parse as a long at the
		// next step.
		if (fid == null || "0".equals(fid)) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择需要返回的分组。", "GroupSelectPlugin_2", BOS_DESIGNER_PLUGIN));
		} else {
			String name = "";
			String number = "";
			ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
			// Long.parseLong throws NumberFormatException for a non-numeric id.
			ListSelectedRow row = new ListSelectedRow(Long.parseLong(fid), true);
			// The row is added once for each cached entry whose fid matches, and it is filled with
			// whatever name and number were found. If nothing matches, an empty collection is
			// returned.
			for (Map<String, Object> map : formList) {
				if (fid.equals(map.get("fid"))) {
					name = (String) map.get("fname");
					number = (String) map.get("fnumber");
					// These notices do not stop the loop, so the row is still returned even when
					// its name or number is empty.
					if (name == null || name.isEmpty()) {
						getView().showErrorNotification(
								ResManager.loadKDString("数据库名称有误。", "GroupSelectPlugin_3", BOS_DESIGNER_PLUGIN));
					}
					if (number == null || number.isEmpty()) {
						getView().showErrorNotification(
								ResManager.loadKDString("数据库编码有误。", "GroupSelectPlugin_4", BOS_DESIGNER_PLUGIN));
					}
					row.setName(name);
					row.setNumber(number);
					listSelectedRows.add(row);
				}
			}
			this.getView().returnDataToParent(listSelectedRows);
			this.getView().close();
		}
	}

	@Override
	public void afterCreateNewData(EventObject eo) {
		String name = (String) getView().getFormShowParameter().getCustomParams().get(GROUP_TABLE_NAME);
		if (name != null && !name.isEmpty()) {
			// createGroupTable gets the basedata route key; a true result shows the notice, but
			// tree building continues.
			if (BasedataGroupManager.createGroupTable(name, DBRoute.basedata.getRouteKey())) {
				getView().showErrorNotification(ResManager.loadKDString("数据有误。", "GroupSelectPlugin_6", BOS_DESIGNER_PLUGIN));
			}
			// 建树
			List<Map<String, Object>> formList = BasedataGroupManager.getTableData(name);
			TreeNode root = BasedataGroupManager.getTreeNode(formList);
			TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW_AP);
			tree.addNode(root);
			root.setIsOpened(true);
			// Stores the rows that lookUp, edit and reurnData deserialize later.
			getPageCache().put(FORM_LIST, SerializationUtils.toJsonString(formList));
		} else {
			getView().showErrorNotification(ResManager.loadKDString("分组表名不能为空。", "GroupSelectPlugin_5", BOS_DESIGNER_PLUGIN));
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// 选择时不记录
	}

	public void treeNodeDoubleClick(TreeNodeEvent e) {
		this.reurnData();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// The returned data must be a map; other types throw ClassCastException.
		Map<String, Object> map = (Map<String, Object>) e.getReturnData();
		// "continueadd"=true reopens the add form under the same focused node. Any other result,
		// including a plain cancel, reloads the table from the database.
		if (map != null && map.get("continueadd") != null && (boolean) map.get("continueadd")) {
			this.add();
		} else {
			String name = (String) getView().getFormShowParameter().getCustomParams().get(GROUP_TABLE_NAME);
			List<Map<String, Object>> formList = BasedataGroupManager.getTableData(name);
			TreeNode root = BasedataGroupManager.getTreeNode(formList);
			TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW_AP);
			tree.updateNode(root);
			root.setIsOpened(true);
			// Refreshes the cache so later searches, edits and selections see the reloaded groups.
			getPageCache().put(FORM_LIST, SerializationUtils.toJsonString(formList));
		}
	}
}
