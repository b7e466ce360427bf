/*
 * Backs a dialog for registering or editing one form plugin: it edits the class name, enabled
 * flag, description and display name, and on OK returns them as a single map to the opening form.
 * afterCreateNewData loads an existing plugin from the "plugin" custom parameter, and
 * afterBindData stores the bound class name in the page cache so click can compare against it and
 * confirmCallBack can restore it. Changing the class name asks a remote service for the plugin's
 * annotated description. OK checks required fields, duplicates and class relationships against the
 * "plugins" list passed in; for other ISVs it asks for confirmation before accepting a new class
 * under the kd.bos. prefix, which is then finished in confirmCallBack.
 */
package kd.bos.designer.property;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.property.plugin.PluginRegistChecker;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.annotation.AnnotatedPlugin;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.bos.service.ResultCodeEnum;
import kd.bos.servicehelper.DispatchServiceHelper;

public class RegisterPlugin extends AbstractFormPlugin {
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private static final String OK = "ok";
	private static Log log = LogFactory.getLog(RegisterPlugin.class);

	/**
	 * Keys of the plugin maps exchanged with the parent form; the ENTRY_ constants below are the
	 * matching field keys in this form's model.
	 */
	private static final String PLUGIN_CLASS_NAME = "ClassName";
	private static final String PLUGIN_ENABLE_NAME = "Enabled";
	private static final String PLUGIN_DESCRIPTION_NAME = "Description";
	private static final String PLUGIN_DISPLAYNAME_NAME = "DisplayName";
	private static final String ROW_KEY_NAME = "RowKey";

	private static final String ENTRY_CLASS_NAME = "classname";
	private static final String ENTRY_ENABLE_NAME = "enabled";
	private static final String ENTRY_DESCRIPTION_NAME = "description";
	private static final String ENTRY_DISPLAYNAME_NAME = "displayname";
	private static final String KD_BOS = "kd.bos.";

	@Override
	public void registerListener(EventObject e) {
		// Only the ok and exit buttons are registered here; click also checks a selectPackages
		// key, which this method does not register.
		Button btn = (Button) getView().getControl(OK);
		btn.addClickListener(this);
		btn = (Button) getView().getControl("exit");
		btn.addClickListener(this);
	}

	private void selectPackages() {
		Map<String, Object> para = new HashMap<String, Object>();
		para.put("formId", "selectpackages");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/**
	 * Builds the map handed back to the parent from the current field values; a null enabled value
	 * becomes the string "false", and the row key comes from the "RowKey" custom parameter,
	 * falling back to "rowKey".
	 */
	private Map<String, Object> getPluginMap() {
		Map<String, Object> pluginMap = new HashMap<>();
		pluginMap.put(PLUGIN_CLASS_NAME, getModel().getValue(ENTRY_CLASS_NAME));
		pluginMap.put(PLUGIN_ENABLE_NAME, getModel().getValue(ENTRY_ENABLE_NAME) == null ? "false" : getModel().getValue(ENTRY_ENABLE_NAME));

		Object rowKey = getView().getFormShowParameter().getCustomParam(ROW_KEY_NAME);
		if (rowKey == null) {
			rowKey = getView().getFormShowParameter().getCustomParam("rowKey");
		}
		pluginMap.put(ROW_KEY_NAME, rowKey);
		pluginMap.put(PLUGIN_DESCRIPTION_NAME, getModel().getValue(ENTRY_DESCRIPTION_NAME));
		pluginMap.put(PLUGIN_DISPLAYNAME_NAME, getModel().getValue(ENTRY_DISPLAYNAME_NAME));
		return pluginMap;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		if ("selectPackages".equalsIgnoreCase(btn.getKey())) {
			selectPackages();
		}
		// The package check above does not return, so control always goes on to the ok and exit
		// checks, which simply do not match that key.
		btn = (Button) evt.getSource();
		if (OK.equalsIgnoreCase(btn.getKey())) {
			// Class name and description are both required; either one blank shows a tip and keeps
			// the dialog open.
			if (StringUtils.isBlank(getModel().getValue(ENTRY_CLASS_NAME))) {
				getView().showTipNotification(
						ResManager.loadKDString("插件路径不能为空。", "RegisterPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
				return;
			}
			if (StringUtils.isBlank(getModel().getValue(ENTRY_DESCRIPTION_NAME))) {
				getView().showTipNotification(
						ResManager.loadKDString("插件说明不能为空。", "RegisterPlugin_4", BOS_DESIGNER_PLUGIN, new Object[0]));
				return;
			}
			Map<String, Object> pluginMap = getPluginMap();
			// "plugins" holds the plugins already registered on the parent; when it is null or
			// empty, the duplicate and class-relationship checks are skipped entirely.
			List<Map<String, Object>> plugins = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("plugins");

			if (plugins != null && !plugins.isEmpty()) {
				FormShowParameter parameter = getView().getFormShowParameter();
				Object isEdit = parameter.getCustomParam("isEdit");
				// In edit mode the edited entry is removed from the passed list by its integer
				// index first, so it is not reported as a duplicate of itself; the list is changed
				// in place.
				if (isEdit != null) {
					int rowKey = (Integer) parameter.getCustomParam("rowKey");
					plugins.remove(rowKey);
				}

				boolean bExist = false;
				// Exact, case-sensitive class-name match; the class name is known to be non-blank
				// at this point, so equals is never called on null.
				for (Map<String, Object> plugin : plugins) {
					if (pluginMap.get(PLUGIN_CLASS_NAME).equals(plugin.get(PLUGIN_CLASS_NAME))){
						bExist = true;
						break;
					}
				}
				if(bExist){
					getView().showErrorNotification(
									ResManager.loadKDString("当前插件路径已存在，请确认后重试。", "RegisterPlugin_7", BOS_DESIGNER_PLUGIN, new Object[0]));
					return;
				}
				// The new map is appended last; checkAssignableFrom depends on this because it
				// only reacts to results for the last index.
				plugins.add(pluginMap);

				if (!checkAssignableFrom(plugins)) {
					return;
				}
			}

			// Only the two ISV ids compared here skip the prefix confirmation below.
			String currentIsv = ISVService.getISVInfo().getId();
			boolean isKingdee = StringUtils.equals(currentIsv, "kingdee");
			boolean isKdtest = StringUtils.equals(currentIsv, "kdtest");

			if(!isKingdee && !isKdtest) {
				String newClassName = (String) getModel().getValue(ENTRY_CLASS_NAME);
				String oldClassName = getPageCache().get("className_cache");
				boolean oldClassNameKdBegin = StringUtils.startsWith(oldClassName, KD_BOS);
				boolean newClassNameKdBegin = StringUtils.startsWith(newClassName, KD_BOS);

				// Confirmation is needed only when the class name moves into the kd.bos. prefix,
				// e.g. from "my.app.Plugin" to "kd.bos.x.Plugin"; a class already under kd.bos.
				// when the form opened passes without asking. The dialog stays open, and the
				// answer arrives in confirmCallBack.
				if (!oldClassNameKdBegin && newClassNameKdBegin) {
					getView().showConfirm(
							ResManager.loadKDString("当前插件路径(kd.bos)与平台内置插件路径冲突可能会影响平台运行，确定要注册吗？", "RegisterPlugin_6", BOS_DESIGNER_PLUGIN, new Object[0]),
							MessageBoxOptions.OKCancel, ConfirmTypes.Default,
							new ConfirmCallBackListener("updatePlugin_confirmCallBack"));
					return;
				}
			}

			getView().returnDataToParent(pluginMap);
			getView().close();
		} else if (btn.getKey().equalsIgnoreCase("exit")) {
			getView().close();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject e) {
		Object plugin = getView().getFormShowParameter().getCustomParam("plugin");
		if (plugin instanceof Map) {
			Map<String, Object> pluginList = (Map<String, Object>) plugin;
			getModel().setValue(ENTRY_CLASS_NAME, pluginList.get(PLUGIN_CLASS_NAME));
			getModel().setValue(ENTRY_ENABLE_NAME, pluginList.get(PLUGIN_ENABLE_NAME));
			getModel().setValue(ENTRY_DESCRIPTION_NAME, pluginList.get(PLUGIN_DESCRIPTION_NAME));
			getModel().setValue(ENTRY_DISPLAYNAME_NAME, pluginList.get(PLUGIN_DISPLAYNAME_NAME));
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		String className = (String) getModel().getValue(ENTRY_CLASS_NAME);
		getPageCache().put("className_cache", className);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		try {
			// Only edits of the class name trigger the description lookup.
			if (!ENTRY_CLASS_NAME.equals(args.getProperty().getName())) {
				return;
			}

			Object pluginClassName = args.getChangeSet()[0].getNewValue();

			if (StringUtils.isBlank(pluginClassName)) {
				return;
			}

			// The service app comes from the designed form: the "id" custom parameter is mapped to
			// its master id and then to a form number, and that number, used as formId, yields the
			// app id for the remote call.
			String id = ((String) getView().getFormShowParameter().getCustomParam("id"));
			String formId = DesignerData.getNumberById(DesignerData.getMasterId(id));
			Map<String, Object> para = new HashMap<String, Object>();
			para.put("formId", formId);
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			String appId = showParameter.getServiceAppId();

			Object resultObj = DispatchServiceHelper.invokeBOSService(appId, "PluginFormService", "getAnnotatedPlugin", new Object[] {pluginClassName});

			@SuppressWarnings("unchecked")
			GenericServiceResult<AnnotatedPlugin> result = (GenericServiceResult<AnnotatedPlugin>) resultObj;

			// On success the annotated description overwrites whatever the user typed; a
			// class-not-found code shows a "not deployed" tip, and any other failure is silent.
			if (result.getSuccess()) {
				AnnotatedPlugin annotatedPlugin = (AnnotatedPlugin)result.getData();
				getModel().setValue(ENTRY_DESCRIPTION_NAME,annotatedPlugin.getDescription());
			} else if (ResultCodeEnum.CLASS_NOT_FOUND_EXCEPTION.getCode().equals(result.getCode())) {
				getView().showTipNotification(
						ResManager.loadKDString("插件未部署。", "RegisterPlugin_5", BOS_DESIGNER_PLUGIN, new Object[0]));
			}

		} catch (Exception e) {
			// Any exception, such as a failed cast or lookup, is only logged, so editing the class
			// name never raises an error in the form.
			log.error("插件路径解析异常", e);
		}

	}

	/**
	 * Cancel puts back the class name cached when the form was bound; "Yes" returns the current
	 * field values and closes the dialog. Other callback ids or answers do nothing.
	 */
	public void confirmCallBack(MessageBoxClosedEvent mes) {
		String callBackId = mes.getCallBackId();
		String resultValue = mes.getResultValue();

		if ("updatePlugin_confirmCallBack".equals(callBackId) && "Cancel".equals(resultValue)) {
			getModel().setValue(ENTRY_CLASS_NAME, getPageCache().get("className_cache"));
		} else if ("updatePlugin_confirmCallBack".equals(callBackId) && "Yes".equals(resultValue)) {
			getView().returnDataToParent(getPluginMap());
			getView().close();
		}
	}

	/**
	 * Runs PluginRegistChecker over the whole list, in which the new plugin is the last entry.
	 * Only results for that last index matter: the first one shows an error naming the other
	 * plugin's class and returns false, while results that involve only earlier plugins are
	 * ignored. With no other index, otherPlugin is empty and the message shows "null" in place of
	 * the class name.
	 */
	private boolean checkAssignableFrom(List<Map<String, Object>> plugins) {
		List<PluginRegistChecker.CheckResult> checkResults = PluginRegistChecker.check(plugins, null);
		if (!checkResults.isEmpty()) {
			int index = plugins.size() - 1;
			for (PluginRegistChecker.CheckResult checkResult : checkResults) {
				String errMsg = null;
				if(checkResult.getIndex() == index) {
					Integer otherIndex = checkResult.getOtherIndex();
					Map<String, Object> otherPlugin = otherIndex == null ? new HashMap<>(0) : plugins.get(otherIndex);
					switch (checkResult.getErrCode()) {
						case "CLASSNAME_DUP":
							errMsg = ResManager.loadKDString("当前插件路径已存在，请确认后重试。", "RegisterPlugin_7", BOS_DESIGNER_PLUGIN, new Object[0]);
							break;
						case "ASSIGNABLE_FROM":
							errMsg = String.format(
									ResManager.loadKDString("当前插件是另一个插件【%1$s】的子类，可能会存在功能冲突并出现升级兼容性问题。", "RegisterPlugin_8", BOS_DESIGNER_PLUGIN, new Object[0]),
									otherPlugin.get(PLUGIN_CLASS_NAME));
							break;
						case "ASSIGNABLE_TO":
							errMsg = String.format(
									ResManager.loadKDString("当前插件是另一个插件【%1$s】的父类，可能会存在功能冲突并出现升级兼容性问题。", "RegisterPlugin_9", BOS_DESIGNER_PLUGIN, new Object[0]),
									otherPlugin.get(PLUGIN_CLASS_NAME));
							break;
						case "STANDARDTREE_DUP":
							errMsg = String.format(
									ResManager.loadKDString("当前插件和另一个插件【%1$s】都是【StandardTreeListPlugin】的子类，可能会存在功能冲突并出现升级兼容性问题。", "RegisterPlugin_10", BOS_DESIGNER_PLUGIN, new Object[0]),
									otherPlugin.get(PLUGIN_CLASS_NAME));
							break;
						default:
							break;
					}

					if (errMsg != null) {

						getView().showErrorNotification(errMsg);

					}

					// False is returned for the first matching result even when its code is none
					// of the four cases, in which case no message is shown.
					return false;
				}
			}
		}

		return true;
	}
}
