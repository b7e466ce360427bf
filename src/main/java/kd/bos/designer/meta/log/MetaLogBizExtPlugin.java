/*
 * Embeds metadata log lists inside a host form. Custom parameters decide the layout:
 * business-object-extension logs show a list in one of two tabs, and other logs show a single list
 * in a flex panel. Each time, the host's custom parameters are copied to the child list, the
 * data-model or extension log form is chosen, and a close callback is registered. When the child
 * returns data on closing, that data is passed to the host's parent and the host closes.
 */
package kd.bos.designer.meta.log;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class MetaLogBizExtPlugin extends AbstractFormPlugin
	implements TabSelectListener {
	
	private static final String SAVE_TAB_AP = "savetabap";
	
	private static final String DEPLOY_TAB_AP = "deploytabap";
	
	private static final String META_LOG = "meta_log_bizobjext";
	
	// 数据模型日志标识
	private static final String DATA_MODEL_LOG = "meta_log_datamodel";
	
	private static final String FLEX_PANEL_AP = "flexpanelap";
	
	private static final String TAB_AP = "tabap";
	
	private static final String META_LOG_CALL_BACK = "metaLogCallBack";
	
	// 数据模型标识
	private static final String DATA_MODEL = "dataModel";
	
	private static final String CLOSE = "close";
	
	private static final String RESTORE = "restore";
	
	@Override
	public void registerListener(EventObject e) {
		// Listening to the tab control makes each tab switch reload the list for that tab.
		Tab tab = this.getControl(TAB_AP);
		tab.addTabSelectListener(this);  
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// 业务对象日志：隐藏面板，显示部署日志页签
		if (isBizObjExt()) {
			this.getView().setVisible(false, FLEX_PANEL_AP);
			// A synthetic event calls tabSelected directly, so the first list loads without a
			// click; the deploy tab is the one opened first.
			TabSelectEvent tabSelectEvent = new TabSelectEvent(this, DEPLOY_TAB_AP);
			tabSelected(tabSelectEvent);
		} else {
			// 其他日志：隐藏页签，在面板中显示日志列表
			this.getView().setVisible(false, TAB_AP);
			// The flex panel key is not a tab key, so bizObjExtKey stays unset for this list.
			TabSelectEvent tabSelectEvent = new TabSelectEvent(this, FLEX_PANEL_AP);
			tabSelected(tabSelectEvent);
		}
	}
	
	public void tabSelected(TabSelectEvent evt) {
		String tabKey = evt.getTabKey();  
		ListShowParameter parameter = new ListShowParameter();
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// The host's parameters are copied unchanged, so the child list sees the same context the
		// host was opened with.
		parameter.setCustomParam("designerMetaLog", showParameter.getCustomParam("designerMetaLog"));
		parameter.setCustomParam("bizext", showParameter.getCustomParam("bizext"));
		// The save tab sends testsave and the deploy tab sends testdeploy; any other key, such as
		// flexpanelap, adds no bizObjExtKey.
		if (SAVE_TAB_AP.equals(tabKey)) {
			parameter.setCustomParam("bizObjExtKey", "testsave");
		} else if (DEPLOY_TAB_AP.equals(tabKey)){
			parameter.setCustomParam("bizObjExtKey", "testdeploy");
		}
		parameter.setCustomParam(DATA_MODEL, showParameter.getCustomParam(DATA_MODEL));
		parameter.setCustomParam("id", showParameter.getCustomParam("id"));
		parameter.setCustomParam("gray", showParameter.getCustomParam("gray"));
		parameter.setCustomParam("prod", showParameter.getCustomParam("prod"));
		parameter.setCustomParam("deploy", showParameter.getCustomParam("deploy"));
		parameter.setCustomParam("currentIsvIsBank", showParameter.getCustomParam("currentIsvIsBank"));
		parameter.setCustomParam("isvIsSame", showParameter.getCustomParam("isvIsSame"));
		parameter.setCustomParam("isPrintModel", showParameter.getCustomParam("isPrintModel"));
		parameter.setCustomParam("lockMessage", showParameter.getCustomParam("lockMessage"));
		parameter.setCustomParam("openType", showParameter.getCustomParam("openType"));
		parameter.setCustomParam("mode", showParameter.getCustomParam("mode"));
		// The dataModel flag alone decides the form, so bizext "true" together with dataModel
		// "true" shows meta_log_datamodel inside the deploy tab.
		if (isDataModel()) {
			parameter.setBillFormId(DATA_MODEL_LOG);
		} else {
			parameter.setBillFormId(META_LOG);	
		}
		// The selected key also serves as the target container, so the list renders inside that
		// tab or panel.
		parameter.getOpenStyle().setTargetKey(tabKey);  
		parameter.getOpenStyle().setShowType(ShowType.InContainer);  
		parameter.setCloseCallBack(new CloseCallBack(this, META_LOG_CALL_BACK));
		parameter.setHasRight(true);
		this.getView().showForm(parameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		if (META_LOG_CALL_BACK.equals(actionId)) {
			// If the child closes without data, the host stays open; otherwise the data is passed
			// upward before the host closes itself.
			if (null != event.getReturnData()) {
				this.getView().returnDataToParent(event.getReturnData());
				this.getView().close();
			}
		} 
	}
	
	/**
	 * 业务对象日志：bizext 参数为 true
	 */
	private boolean isBizObjExt() {
		// Only the string "true" matches; any other value, including a Boolean object, counts as
		// false.
		return "true".equals(this.getView().getFormShowParameter().getCustomParam("bizext"));
	}
	
	/**
	 * 是否为数据模型日志
	 */
	private boolean isDataModel() {
		return "true".equals(this.getView().getFormShowParameter().getCustomParam(DATA_MODEL));
	}
}
