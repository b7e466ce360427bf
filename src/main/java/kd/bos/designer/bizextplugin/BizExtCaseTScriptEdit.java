/*
 * Manages the extension interface fields of a bill according to an interface type combo. Type "S"
 * keeps a script class name in interface_ts, mirrored into interface. Type "E" fills in a default
 * interface. A blank type is set to "J" on load. Clicking interface_ts either opens a modal picker
 * or, for a bill not in status "A", a read-only view of the matching script. The picker returns
 * through closedCallBack under the "selectts" action id, which copies the chosen class name into
 * both fields.
 */
package kd.bos.designer.bizextplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.kingscript.TSShowFormUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizExtCaseTScriptEdit extends AbstractBillPlugIn {
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private static final String OPTYPE_SELECT_TS = "selectts";
	private static final String MODELTYPE_BIZEXTPLUGIN = "BizExtPlugin";
	private static final String RETURN_PLUGIN_CLASS_NAME = "ClassName";
	private static final String RETURN_PLUGIN_DESCRIPTION_NAME = "Description";
	private static final String KEY_INTERFACE = "interface";
	private static final String KEY_INTERFACE_TS = "interface_ts";
	private static final String KEY_INTERFACE_TYPE = "interfacetype";
	private static final String DEF_EXTPLUGIN_INTERFACE = "kd.bos.extplugin.StdExtPlugin";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The click listener is what routes clicks on interface_ts into click and then
		// doClickInterface.
		TextEdit interfaceEdit = this.getView().getControl(KEY_INTERFACE_TS);
		interfaceEdit.addClickListener(this);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		String interfaceType = (String) this.getModel().getValue(KEY_INTERFACE_TYPE);
		// Older records with no type are given "J"; for type "S" the stored interface is copied
		// into interface_ts, which is then made mandatory.
		if (StringUtils.isBlank(interfaceType)) {
			this.getModel().setValue(KEY_INTERFACE_TYPE, "J");
		} else {
			if (StringUtils.equals(interfaceType, "S")) {
				this.getModel().setValue(KEY_INTERFACE_TS, this.getModel().getValue(KEY_INTERFACE));
				TextEdit textEdit = this.getView().getControl(KEY_INTERFACE_TS);
				textEdit.setMustInput(true);
			}
		}
		// The defaulting and mirroring above count as loading, not editing, so the bill is not
		// marked dirty.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The type combo is shown only when the platform allows registering script plugins;
		// otherwise it is hidden.
		if (Plugin.enableRegisterKingScript()) {
			this.getView().setVisible(Boolean.TRUE, KEY_INTERFACE_TYPE);
		} else {
			this.getView().setVisible(Boolean.FALSE, KEY_INTERFACE_TYPE);
		}
	}

	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		super.beforeFieldPostBack(e);
		// 状态不为A时，扩展接口（typescript类名）不可编辑
		if (StringUtils.equals(e.getKey(), KEY_INTERFACE_TS)) {
			String status = (String) this.getModel().getValue("status");
			// Outside status "A" the posted value is rejected, and updateView redraws the field so
			// the screen shows the model's value again.
			if (!StringUtils.equals("A", status)) {
				e.setCancel(true);
				this.getView().updateView(e.getKey());
			}
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (StringUtils.equals(e.getProperty().getName(), "interfacetype")) {
			// Any type change clears both interface fields, so a class name from the old type
			// never stays with the new one.
			this.getModel().setValue(KEY_INTERFACE, "");
			this.getModel().setValue(KEY_INTERFACE_TS, "");
			String interfaceType = (String) e.getChangeSet()[0].getNewValue();
			TextEdit textEdit = this.getView().getControl(KEY_INTERFACE_TS);
			// interface_ts is mandatory for "S" only; changing to another type clears the flag.
			textEdit.setMustInput(StringUtils.equals("S", interfaceType));
			if (StringUtils.equalsIgnoreCase("E", interfaceType)) {
				setExtPluginClassName();
			}
		}
	}

	@Override
	public void click(EventObject event) {
		super.click(event);
		Control source = (Control) event.getSource();
		if (StringUtils.equals(source.getKey(), KEY_INTERFACE_TS)) {
			doClickInterface();
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		// Only the picker opened with the "selectts" action id is handled; other callbacks pass
		// through.
		if (event.getActionId().equals(OPTYPE_SELECT_TS)) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> plugins = (List<Map<String, Object>>) event.getReturnData();
			afterSelectTs(plugins);
		}
	}

	private void doClickInterface() {
		String interfaceType = (String) this.getModel().getValue(KEY_INTERFACE_TYPE);
		// Choosing a script only makes sense for type "S"; otherwise the tip names the "S" item of
		// the combo.
		if (!StringUtils.equals(interfaceType, "S")) {
			ComboProp prop = (ComboProp) this.getModel().getProperty(KEY_INTERFACE_TYPE);
			this.getView()
					.showTipNotification(
							String.format(ResManager.loadKDString(
									"请先选择扩展接口类型为【%s】，然后再选择接口定义脚本。", "BizExtCaseTScriptEdit_0", BOS_DESIGNER_PLUGIN),
									prop.getItemByName("S")));
			return;
		}
		String className = (String) this.getModel().getValue(KEY_INTERFACE_TS);
		if (StringUtils.isBlank(className)) {
			openSelectTSForm("");
		} else {
			// Looks up the script record by class name; if there is no match the picker opens
			// empty, as if no class were set.
			QFilter filter = new QFilter("classname", "=", className);
			DynamicObject[] objs = BusinessDataServiceHelper.load("ide_pluginscript", "id", new QFilter[] { filter });
			if (objs == null || objs.length == 0) {
				openSelectTSForm("");
			} else {
				String status = (String) this.getModel().getValue("status");
				// In status "A" the picker opens on the found script; otherwise the bill is locked
				// and the script is only shown.
				if (StringUtils.equals("A", status)) {
					openSelectTSForm((String) objs[0].getPkValue());
				} else {
					openViewTSForm((String) objs[0].getPkValue());
				}
			}
		}
	}

	private void openViewTSForm(String scriptId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("ide_register_ts_plugin");
		parameter.setShowTitle(false);
		parameter.setShowClose(false);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("bizscriptid", scriptId);
		DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizapp");
		// Without a bizapp the view form opens without the ServiceAppId parameter.
		String bizAppId = bizApp == null ? "" : (String) bizApp.getPkValue();
		if (StringUtils.isNotBlank(bizAppId)) {
			String serviceAppid = TSShowFormUtil.getTSEditerServiceAppid(bizAppId, null);
			parameter.setCustomParam("ServiceAppId", serviceAppid);
		}
		this.getView().showForm(parameter);
	}

	private void openSelectTSForm(String scriptId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCaption(ResManager
				.getLocaleString("选择脚本", "PluginsPlugin_10", BOS_DESIGNER_PLUGIN).getLocaleValue());
		parameter.setFormId("ide_select_ts_plugin");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The close callback brings the picker's result back to closedCallBack with action id
		// "selectts".
		parameter.setCloseCallBack(new CloseCallBack(this, OPTYPE_SELECT_TS));
		parameter.setCustomParam("engineType", "1");
		// The current selection is passed as a one-row list so the picker can show it; with an
		// empty id the picker only gets the class name.
		parameter.setCustomParam("value", SerializationUtils.toJsonString(packagePlugins(scriptId)));
		parameter.setCustomParam("modelType", MODELTYPE_BIZEXTPLUGIN);
		DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizapp");
		String bizAppId = bizApp == null ? "" : (String) bizApp.getPkValue();
		// The picker needs a bizapp; with none set, a tip is shown and no form opens.
		if (StringUtils.isNotBlank(bizAppId)) {
			parameter.setCustomParam("bizappid", bizAppId);
			this.getView().showForm(parameter);
		} else {
			this.getView().showTipNotification(
					ResManager.getKDString("RegisterTSPluginEdit_1", BOS_DESIGNER_PLUGIN, new Object[0]));
		}
	}

	private void afterSelectTs(List<Map<String, Object>> plugins) {
		// A null or empty result means the picker was closed without a choice, so both fields stay
		// unchanged.
		if (plugins == null || plugins.isEmpty()) {
			return;
		}
		for (Map<String, Object> plugin : plugins) {
			String className = (String) plugin.get(RETURN_PLUGIN_CLASS_NAME);
			// Only the first entry with a non-blank ClassName is used; the rest are ignored.
			if (StringUtils.isNotBlank(className)) {
				this.getModel().setValue(KEY_INTERFACE_TS, className);
				this.getModel().setValue(KEY_INTERFACE, className);
				break;
			}
		}
	}

	/**
	 * Builds the single-row list the picker reads: row key 0, FPK set to the script id, ClassName
	 * set to the current interface_ts, and empty description and display name.
	 */
	private List<Map<String, Object>> packagePlugins(String scriptId) {
		List<Map<String, Object>> newPlugins = new ArrayList<>();
		Map<String, Object> mapPlugin = new HashMap<>(16);
		mapPlugin.put("rowKey", 0);
		mapPlugin.put("FPK", scriptId);
		mapPlugin.put(RETURN_PLUGIN_CLASS_NAME, this.getModel().getValue(KEY_INTERFACE_TS));
		mapPlugin.put(RETURN_PLUGIN_DESCRIPTION_NAME, "");
		mapPlugin.put("DisplayName", "");
		newPlugins.add(mapPlugin);
		return newPlugins;
	}

        private void setExtPluginClassName() {
                // Puts the fixed default interface into interface and leaves interface_ts empty,
                // since that field is only filled for type "S".
                this.getModel().setValue(KEY_INTERFACE, DEF_EXTPLUGIN_INTERFACE);
                this.getModel().setValue(KEY_INTERFACE_TS, "");
        }


}
