/*
 * Drives the plugin registration form, whose entry grid lists registered plugins with a class
 * name, a remark and a type code. Blank type codes become "0", and script rows carry "2". Toolbar
 * visibility is set after binding. A successful addts, selectts or editts operation opens a script
 * form, and that form's close callback carries the same key as its action id. closedCallBack sends
 * the returned map or list to the matching after* method, which writes grid rows. Creating or
 * selecting a script needs a business app on the model; editing needs a focused script row that is
 * also found in ide_pluginscript.
 */
package kd.bos.designer.bizextplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.kingscript.TSShowFormUtil;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RegisterTSPluginEdit extends AbstractBillPlugIn {

	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	/**
	 * Toolbar item key that is shown or hidden in afterBindData.
	 */
	private static final String BARITEM_ADD_JAVA = "btnaddjava";
	private static final String BARITEM_TS = "btnts";
	/**
	 * Each operation key is also used as the CloseCallBack action id, so closedCallBack can tell
	 * which dialog returned data.
	 */
	private static final String OPTYPE_ADD_TS = "addts";
	private static final String OPTYPE_SELECT_TS = "selectts";
	private static final String OPTYPE_EDIT_TS = "editts";
	private static final String ENTRY_KEY = "EntryEntity";
	// 实体字段key
	private static final String PLUGIN_CLASS = "pluginclass";
	private static final String PLUGIN_REMARK = "pluginremark";
	private static final String PLUGIN_TYPE = "plugintype";

	// 模型类型 插件扩展
	private static final String MODELTYPE_BIZEXTPLUGIN = "BizExtPlugin";

	/**
	 * Keys read from the map that a script dialog returns, and also used by getAllPlugins when it
	 * builds its maps.
	 */
	public static final String RETURN_PLUGIN_CLASS_NAME = "ClassName";
	public static final String RETURN_PLUGIN_DESCRIPTION_NAME = "Description";

	/**
	 * Shows the script button only when KingScript registration is enabled. Shows the Java add
	 * button only when Java plugins are not disabled and the interface type is not "S".
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 显示/隐藏 注册TS
		if (Plugin.enableRegisterKingScript()) {
			this.getView().setVisible(Boolean.TRUE, new String[] { BARITEM_TS });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { BARITEM_TS });
		}
		// 显示/隐藏 注册插件
		String interfaceType = (String)this.getModel().getValue("interfacetype");
		boolean isKingScriptInterface = StringUtils.equals("S", interfaceType);

		boolean disableJavaPlugin = DesignerUtils.isDisableJavaPlugin();
		boolean showBtnAddJava = !disableJavaPlugin && !isKingScriptInterface;
		this.getView().setVisible(showBtnAddJava, new String[] { BARITEM_ADD_JAVA });
	}

	/**
	 * Fills a blank plugin type with the default code "0" on every loaded row.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// 插件类型为空的行补为默认类型
		DynamicObjectCollection entryRows = this.getModel().getEntryEntity(ENTRY_KEY);
		boolean chagned = false;
		for (DynamicObject entryRow : entryRows) {
			String type = entryRow.getString(PLUGIN_TYPE);
			if (StringUtils.isBlank(type)) {
				entryRow.set(PLUGIN_TYPE, "0");
				chagned = true;
			}
		}
		// The fill runs on load, so the data-changed flag is cleared to keep the form from
		// counting as edited. It is cleared only when a row was actually filled.
		if (chagned) {
			this.getModel().setDataChanged(false);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// A missing or failed result opens no dialog.
		if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
			return;
		}
		// Matches the operate key against the three script operations; any other key is ignored.
		FormOperate op = (FormOperate) args.getSource();
		if (StringUtils.equals(OPTYPE_ADD_TS, op.getOperateKey())) {
			// 注册TS
			openCreateTSForm();
		} else if (StringUtils.equals(OPTYPE_SELECT_TS, op.getOperateKey())) {
			// 选择TS
			openSelectTSForm();
		} else if (StringUtils.equals(OPTYPE_EDIT_TS, op.getOperateKey())) {
			// 修改TS
			openModifyTSForm();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// When no data comes back from the dialog, the grid is left as it is.
		if (e.getReturnData() == null) {
			return;
		}
		if (OPTYPE_ADD_TS.equalsIgnoreCase(e.getActionId())) {
			// 增加TS插件
			@SuppressWarnings("unchecked")
			Map<String, Object> plugin = (Map<String, Object>) e.getReturnData();
			afterAddNewTs(plugin);
		} else if (e.getActionId().equals(OPTYPE_SELECT_TS)) {
			// 选择TS插件
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> plugins = (List<Map<String, Object>>) e.getReturnData();
			afterSelectTs(plugins);
		} else if (OPTYPE_EDIT_TS.equals(e.getActionId())) {
			// 修改TS插件
			@SuppressWarnings("unchecked")
			Map<String, Object> plugin = (Map<String, Object>) e.getReturnData();
			afterModifyTs(plugin);
		}
	}

	/**
	 * Opens the modal script-creation form with a sample template. If the model has no business
	 * app, a tip is shown instead and no form opens.
	 */
	private void openCreateTSForm() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setShowTitle(false);// 不要显示标题
		parameter.setShowClose(false);// 不显示关闭按钮
		parameter.setFormId("ide_register_ts_plugin");
		parameter.getOpenStyle().setShowType(ShowType.Modal);// 模态窗口方式
		parameter.setCloseCallBack(new CloseCallBack(this, OPTYPE_ADD_TS));
		parameter.setCustomParam("modelType", MODELTYPE_BIZEXTPLUGIN);

		// 将应用id设置为参数
		DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizapp");
		// With no app set, the id becomes empty, so the blank check below sends control to the tip
		// branch.
		String bizAppId = bizApp == null ? "" : (String) bizApp.getPkValue();
		if (StringUtils.isNotBlank(bizAppId)) {
			parameter.setCustomParam("bizappid", bizAppId);

			// 将serviceAppid 赋值
			String serviceAppid = TSShowFormUtil.getTSEditerServiceAppid(bizAppId, null);
			parameter.setCustomParam("ServiceAppId", serviceAppid);
			// 指定生成 示例代码
			parameter.setCustomParam("customTemplateContent", String.valueOf(true));
			// 脚本内容取自 tssample_tag
			parameter.setCustomParam("scriptContext", getScriptContext());

			// 传入注册接口，供TS项目识别注册接口类别
			parameter.setCustomParam("__ExtInterface__", this.getModel().getValue("interface"));

			this.getView().showForm(parameter);
		} else {
			this.getView().showTipNotification(
					ResManager.getKDString("RegisterTSPluginEdit_1", BOS_DESIGNER_PLUGIN, new Object[0]));
		}
	}

	/**
	 * Reads the tssample_tag field as JSON and takes its "text_ts" entry. A blank field or a
	 * missing entry gives an empty string, which is then passed through removeBackticks.
	 */
	private String getScriptContext() {
		String tssampleJson = (String) this.getModel().getValue("tssample_tag");
		String tssampleText = null;

		if (StringUtils.isNotBlank(tssampleJson)) {
			@SuppressWarnings("unchecked")
			Map<String, String> tssampleContext = SerializationUtils.fromJsonString(tssampleJson, Map.class);
			tssampleText = tssampleContext.get("text_ts");
		}

		if (tssampleText == null) {
			tssampleText = "";
		}

		return removeBackticks(tssampleText);
	}

	/**
	 * Strips fence runs at the start and end of the text, together with the whitespace around
	 * them. For example, "```\nfoo\n```" becomes "foo". Fences inside the text are kept.
	 */
	private String removeBackticks(String input) {
		if (input == null || input.isEmpty()) {
			return input;
		}

		// 去掉首尾的 ``` 代码块标记
		String result = input.replaceAll("^(\\s*```+\\s*)+|(\\s*```+\\s*)+$", "");

		return result;
	}

	/**
	 * Adds the script to the grid as a new row of type "2", so openModifyTSForm will later accept
	 * it. The caller's map is changed in place by adding the _Type_ entry.
	 */
	private void afterAddNewTs(Map<String, Object> plugin) {
		// 标记为插件类型，并新增分录行
		plugin.put("_Type_", "Plugin");

		int rowIndex = this.getModel().createNewEntryRow(ENTRY_KEY);
		this.getModel().setValue(PLUGIN_CLASS, plugin.get(RETURN_PLUGIN_CLASS_NAME), rowIndex);
		this.getModel().setValue(PLUGIN_REMARK, plugin.get(RETURN_PLUGIN_DESCRIPTION_NAME), rowIndex);
		this.getModel().setValue(PLUGIN_TYPE, "2", rowIndex);
		// Refreshes the grid so the new row and its values are shown on the client.
		this.getView().updateView(ENTRY_KEY);
	}

	/**
	 * Opens the modal script picker for the app, with engineType "1" and value "[]" as parameters.
	 * Unlike the create form, it passes no ServiceAppId or template.
	 */
	private void openSelectTSForm() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCaption(
				ResManager.getLocaleString("选择脚本", "PluginsPlugin_10", BOS_DESIGNER_PLUGIN).getLocaleValue());
		parameter.setFormId("ide_select_ts_plugin"); // 表单id
		parameter.getOpenStyle().setShowType(ShowType.Modal); // 模态窗口方式
		parameter.setCloseCallBack(new CloseCallBack(this, OPTYPE_SELECT_TS));
		parameter.setCustomParam("engineType", "1");
		parameter.setCustomParam("value", "[]");
		parameter.setCustomParam("modelType", MODELTYPE_BIZEXTPLUGIN);
		// 将应用id设置为参数
		DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizapp");
		String bizAppId = bizApp == null ? "" : (String) bizApp.getPkValue();
		if (StringUtils.isNotBlank(bizAppId)) {
			parameter.setCustomParam("bizappid", bizAppId);
			// 传入注册接口，供TS项目识别注册接口类别
			parameter.setCustomParam("__ExtInterface__", this.getModel().getValue("interface"));
			this.getView().showForm(parameter);
		} else {
			this.getView().showTipNotification(
					ResManager.getKDString("RegisterTSPluginEdit_1", BOS_DESIGNER_PLUGIN, new Object[0]));
		}
	}

	/**
	 * Adds only the returned scripts whose class name is not blank and does not match a class name
	 * already in the grid. For example, if the grid holds A and the picker returns A and B, only B
	 * gets a row.
	 */
	private void afterSelectTs(List<Map<String, Object>> plugins) {
		if (plugins == null || plugins.isEmpty()) {
			return;
		}
		// The set is built once from the rows present before any row is added.
		DynamicObjectCollection entryRows = this.getModel().getEntryEntity(ENTRY_KEY);
		Set<String> currentTs = new HashSet<String>(entryRows.size());
		for (DynamicObject row : entryRows) {
			String className = row.getString(PLUGIN_CLASS);
			if (StringUtils.isNotBlank(className)) {
				currentTs.add(className);
			}
		}
		for (Map<String, Object> plugin : plugins) {
			String className = (String) plugin.get(RETURN_PLUGIN_CLASS_NAME);
			if (StringUtils.isNotBlank(className) && !currentTs.contains(className)) {
				afterAddNewTs(plugin);
			}
		}
	}

	/**
	 * Opens the script editor in a new window for the focused row. It stops with a tip when no
	 * valid row has focus, when the row is not type "2", or when no ide_pluginscript record has
	 * that class name.
	 */
	private void openModifyTSForm() {
		AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRY_KEY);
		// 得到焦点行
		int rowIndex = grid.getEntryState().getFocusRow();
		int rowCount = this.getModel().getEntryRowCount(ENTRY_KEY);
		// A focus row of -1, or one past the last row, means no usable selection.
		if (rowIndex < 0 || rowIndex >= rowCount) {
			this.getView().showTipNotification(
					ResManager.getKDString("RegisterTSPluginEdit_3", BOS_DESIGNER_PLUGIN, new Object[0]));
			return;
		}
		String type = (String) this.getModel().getValue(PLUGIN_TYPE, rowIndex);
		if (!StringUtils.equals(type, "2")) {
			// “选中行不是脚本插件”
			this.getView().showTipNotification(
					ResManager.getKDString("RegisterTSPluginEdit_2", BOS_DESIGNER_PLUGIN, new Object[0]));
			return;
		}

		String className = (String) this.getModel().getValue(PLUGIN_CLASS, rowIndex);
		QFilter filter = new QFilter("classname", "=", className);
		// Only the id is loaded; the first match's primary key tells the editor which script to
		// open.
		DynamicObject[] objs = BusinessDataServiceHelper.load("ide_pluginscript", "id", new QFilter[] { filter });
		if (objs == null || objs.length == 0) {
			this.getView().showTipNotification(
					ResManager.getKDString("RegisterTSPluginEdit_0", BOS_DESIGNER_PLUGIN, new Object[0]));
			return;
		}

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("ide_register_ts_plugin");
		parameter.setShowTitle(false);// 不要显示标题
		parameter.setShowClose(false);// 不显示关闭按钮
		parameter.getOpenStyle().setShowType(ShowType.NewWindow);
		parameter.setCloseCallBack(new CloseCallBack(this, OPTYPE_EDIT_TS));
		parameter.setCustomParam("bizscriptid", objs[0].getPkValue());
		// 将应用id设置为参数
		DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizapp");
		String bizAppId = bizApp == null ? "" : (String) bizApp.getPkValue();
		// When no app is set, the editor still opens, just without bizappid and ServiceAppId.
		if (StringUtils.isNotBlank(bizAppId)) {
			parameter.setCustomParam("bizappid", bizAppId);

			// 将serviceAppid 赋值
			String serviceAppid = TSShowFormUtil.getTSEditerServiceAppid(bizAppId, null);
			parameter.setCustomParam("ServiceAppId", serviceAppid);
		}
		// 传入注册接口，供TS项目识别注册接口类别
		parameter.setCustomParam("__ExtInterface__", this.getModel().getValue("interface"));
		this.getView().showForm(parameter);
	}

	/**
	 * Writes the returned class name and description into whichever row has focus when the
	 * callback runs. The row's type code is not changed.
	 */
	private void afterModifyTs(Map<String, Object> plugin) {
		AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRY_KEY);
		// 得到焦点行
		int rowIndex = grid.getEntryState().getFocusRow();
		this.getModel().setValue(PLUGIN_CLASS, plugin.get(RETURN_PLUGIN_CLASS_NAME), rowIndex);
		this.getModel().setValue(PLUGIN_REMARK, plugin.get(RETURN_PLUGIN_DESCRIPTION_NAME), rowIndex);
		this.getView().updateView(ENTRY_KEY);
	}

	/**
	 * Builds one map per grid row. rowKey is the row's 0-based position, and both Description and
	 * DisplayName hold the remark. For example, the third row gets rowKey 2.
	 */
	private List<Map<String, Object>> getAllPlugins() {
		// 汇总分录中的插件信息
		List<Map<String, Object>> newPlugins = new ArrayList<Map<String, Object>>();

		DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRY_KEY);
		int rowIndex = 0;
		for (DynamicObject obj : doc) {
			Map<String, Object> mapPlugin = new HashMap<String, Object>(16);
			mapPlugin.put("rowKey", rowIndex++);
			mapPlugin.put(RETURN_PLUGIN_CLASS_NAME, obj.getString(PLUGIN_CLASS));
			mapPlugin.put(RETURN_PLUGIN_DESCRIPTION_NAME, obj.getString(PLUGIN_REMARK));
			mapPlugin.put("DisplayName", obj.getString(PLUGIN_REMARK));
			newPlugins.add(mapPlugin);
		}
		return newPlugins;
	}
}
