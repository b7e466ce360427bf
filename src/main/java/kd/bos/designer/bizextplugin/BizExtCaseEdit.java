/*
 * Edits a business extension case and, on a second form, the plugin bindings for that case,
 * branching on the form's entity id. On the case form, three Markdown sample controls are loaded
 * from JSON text fields after binding, and written back into those fields before save or submit.
 * On the bind form, each entry row's stored enable flag ("0" or "1") is turned into a checkbox
 * before binding and turned back before save. Deleting entry rows is limited to rows whose plugin
 * belongs to the current developer. After a successful save, the saved keys are uploaded and an
 * operation log is written.
 */
package kd.bos.designer.bizextplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.isv.ISVService;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Keeps no instance state; all data lives in the form model and view controls, which are read and
 * written inside the platform's event callbacks.
 */
public class BizExtCaseEdit extends AbstractBasePlugIn {
	private static final String FORMID_BIZEXTCASE = "bos_bizextcase";
	private static final String FORMID_BIZEXTPLUG_BIND = "bos_bizextpluginbind";
	private static final String OPTYPE_SAVE = "save";
	private static final String OPTYPE_DEL_ENTRY = "deleteentry";
	private static final String KEY_ISV = "isv";
	private static final String KEY_VERSION = "version";
	private static final String KEY_MD_SAPMLE = "md_sample";
	private static final String KEY_SAMPLE_TAG = "sample_tag";
	private static final String KEY_PLUGIN_ENABLE_CHECK = "pluginenable_checkbox";
	private static final String KEY_PLUGIN_ENABLE = "pluginenable";
	private static final String KEY_PLUGIN_ISV = "pluginisv";
	private static final String KEY_PLUGIN_CREATOR = "plugincreator";
	private static final String KEY_PLUGIN_CREATETIME = "plugincreatetime";
	private static final String KEY_PLUGIN_VERSION = "pluginversion";
	private static final String KEY_SAMPLE_TEXT = "text";
	private static final String KEY_ENTRY = "entryentity";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private static final String KEY_MD_SAPMLE_TS = "md_tssample";
	private static final String KEY_SAMPLE_TAG_TS = "tssample_tag";
	private static final String KEY_SAMPLE_TEXT_TS = "text_ts";
	private static final String KEY_MD_SAPMLE_JAVA = "md_javasample";
	private static final String KEY_SAMPLE_TAG_JAVA = "javasample_tag";
	private static final String KEY_SAMPLE_TEXT_JAVA = "text_java";

	@Override
	public void afterCreateNewData(EventObject e) {
		// Marks a new record with the current developer id, which the delete check later compares
		// with each row's plugin developer.
		String currentIsv = ISVService.getISVInfo().getId();
		this.getModel().setValue(KEY_ISV, currentIsv);
	}

	// 新增记录设默认值
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Stamps each added row with the current developer, user and time, so row ownership is set
		// when the row is created.
		String currentIsv = ISVService.getISVInfo().getId();
		for (RowDataEntity row : e.getRowDataEntities()) {
			this.getModel().setValue(KEY_PLUGIN_ISV, currentIsv, row.getRowIndex());
			this.getModel().setValue(KEY_PLUGIN_CREATOR, RequestContext.get().getCurrUserId(), row.getRowIndex());
			this.getModel().setValue(KEY_PLUGIN_CREATETIME, TimeServiceHelper.now(), row.getRowIndex());
			this.getModel().setValue(KEY_PLUGIN_VERSION, TimeServiceHelper.now().getTime(), row.getRowIndex());
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate op = (FormOperate) args.getSource();
		// Both save and submit copy the control values into the model first, so check and the save
		// read the values shown on screen.
		if (StringUtils.equals(OPTYPE_SAVE, op.getType()) || StringUtils.equals("submit", op.getType())) {
			updateValBeforeSave();
			// Cancelling here stops the operation; the model values set just before are left in
			// place.
			if (!check()) {
				args.setCancel(true);
			}
		} else if (StringUtils.equals(OPTYPE_DEL_ENTRY, op.getType())) {
			// 只允许开发商删除自己的插件
			if (!delEntryRowValidate()) {
				args.setCancel(true);
			}
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		// Runs only on the bind form, since only that form holds the enable entry rows.
		if (StringUtils.equals(FORMID_BIZEXTPLUG_BIND, this.getView().getEntityId())) {
			DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
			for (DynamicObject row : rows) {
				String enable = row.getString(KEY_PLUGIN_ENABLE);
				// Only the exact string "0" unchecks the box; "1", blank or any other value shows
				// as enabled.
				if (StringUtils.equals(enable, "0")) {
					row.set(KEY_PLUGIN_ENABLE_CHECK, false);
				} else {
					row.set(KEY_PLUGIN_ENABLE_CHECK, true);
				}
			}
			// The conversion above only changes how the data is shown, so the form is reset to
			// unchanged and closing it does not prompt to save.
			this.getModel().setDataChanged(false);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 样例
		String sampleJson = (String) this.getModel().getValue(KEY_SAMPLE_TAG);
		String sampleText = null;
		if (StringUtils.isNotBlank(sampleJson)) {
			@SuppressWarnings("unchecked")
			Map<String, String> sampleContext = SerializationUtils.fromJsonString(sampleJson, Map.class);
			sampleText = sampleContext.get(KEY_SAMPLE_TEXT);
		}
		// A blank field, or JSON without the key, leaves the control with an empty string rather
		// than null.
		if (sampleText == null) {
			sampleText = "";
		}
		Markdown md = (Markdown) this.getView().getControl(KEY_MD_SAPMLE);
		md.setText(sampleText);

                // .java样例
		String javasampleJson = (String) this.getModel().getValue(KEY_SAMPLE_TAG_JAVA);
		String javasampleText = null;
		if (StringUtils.isNotBlank(javasampleJson)) {
			@SuppressWarnings("unchecked")
			Map<String, String> javasampleContext = SerializationUtils.fromJsonString(javasampleJson, Map.class);
			javasampleText = javasampleContext.get(KEY_SAMPLE_TEXT_JAVA);
		}
		if (javasampleText == null) {
			javasampleText = "";
		}
		Markdown md_java = (Markdown) this.getView().getControl(KEY_MD_SAPMLE_JAVA);
		md_java.setText(javasampleText);


		// .ts样例
		String tssampleJson = (String) this.getModel().getValue(KEY_SAMPLE_TAG_TS);
		String tssampleText = null;
		if (StringUtils.isNotBlank(tssampleJson)) {
			@SuppressWarnings("unchecked")
			Map<String, String> tssampleContext = SerializationUtils.fromJsonString(tssampleJson, Map.class);
			tssampleText = tssampleContext.get(KEY_SAMPLE_TEXT_TS);
		}
		if (tssampleText == null) {
			tssampleText = "";
		}
		Markdown md_ts = (Markdown) this.getView().getControl(KEY_MD_SAPMLE_TS);
		md_ts.setText(tssampleText);


	}

	/**
	 * 保存成功后，通知大数据上传接口对象
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate op = (FormOperate) args.getSource();
		// Only save triggers the upload and log; submit is not handled here.
		if (StringUtils.equals(OPTYPE_SAVE, op.getType())) {
			UploadBizCaseToDataLake uploader = new UploadBizCaseToDataLake(this.getView().getFormShowParameter().getRootPageId());
			// Nothing is uploaded or logged unless at least one primary key was saved, so a failed
			// save produces no log entry.
			if (args.getOperationResult() != null && args.getOperationResult().getSuccessPkIds() != null
					&& !args.getOperationResult().getSuccessPkIds().isEmpty()) {
				uploader.upload(args.getOperationResult().getSuccessPkIds().toArray());
				// The record's number fills the %s in the log description, e.g. number C001 gives
				// "C001，绑定插件成功".
				String number = (String) this.getModel().getValue("number");
				MultiLangEnumBridge opName = new MultiLangEnumBridge("绑定插件", "BizExtCaseEdit_1", BOS_DESIGNER_PLUGIN);
				MultiLangEnumBridge opDesc = new MultiLangEnumBridge("%s，绑定插件成功", "BizExtCaseEdit_2", BOS_DESIGNER_PLUGIN);
				AppUtils.addOpLog(FORMID_BIZEXTCASE, "bindPlugin", "bos_bizextcase", "1", opName, opDesc,
						new String[] { number });
			}
		}
	}

	/**
	 * Moves values from the view into the model; must run before check and the save so that the
	 * saved data matches the controls.
	 */
	private void updateValBeforeSave() {
		this.getModel().getDataEntity(true);
		if (StringUtils.equals(FORMID_BIZEXTCASE, this.getView().getEntityId())) {
			// The version is the current time in milliseconds, so each save gets a new value.
			this.getModel().setValue(KEY_VERSION, TimeServiceHelper.now().getTime());
			// 样例
			Markdown md = (Markdown) this.getView().getControl(KEY_MD_SAPMLE);
			String sampleText = md.getText();
			Map<String, String> sampleContext = new HashMap<>();
			// Wraps the Markdown text in a single-key map so it is stored as JSON, the reverse of
			// the parsing in afterBindData.
			sampleContext.put(KEY_SAMPLE_TEXT, sampleText);
			this.getModel().setValue(KEY_SAMPLE_TAG, SerializationUtils.toJsonString(sampleContext));


                        // .java样例
			Markdown md_java = (Markdown) this.getView().getControl(KEY_MD_SAPMLE_JAVA);
			String javasampleText = md_java.getText();
			Map<String, String> javasampleContext = new HashMap<>();
			javasampleContext.put(KEY_SAMPLE_TEXT_JAVA, javasampleText);
			this.getModel().setValue(KEY_SAMPLE_TAG_JAVA, SerializationUtils.toJsonString(javasampleContext));


			// .ts样例
			Markdown md_ts = (Markdown) this.getView().getControl(KEY_MD_SAPMLE_TS);
			String tssampleText = md_ts.getText();
			Map<String, String> tssampleContext = new HashMap<>();
			tssampleContext.put(KEY_SAMPLE_TEXT_TS, tssampleText);
			this.getModel().setValue(KEY_SAMPLE_TAG_TS, SerializationUtils.toJsonString(tssampleContext));
		
		} else if (StringUtils.equals(FORMID_BIZEXTPLUG_BIND, this.getView().getEntityId())) {
			DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
			// Reverses beforeBindData: a checked box is stored as "1" and an unchecked one as "0".
			for (DynamicObject row : rows) {
				Boolean enable = row.getBoolean(KEY_PLUGIN_ENABLE_CHECK);
				if (enable) {
					row.set(KEY_PLUGIN_ENABLE, "1");
				} else {
					row.set(KEY_PLUGIN_ENABLE, "0");
				}
			}
		}
	}

	private boolean delEntryRowValidate() {
		EntryGrid entryGrid = this.getView().getControl(KEY_ENTRY);
		int[] rows = entryGrid.getSelectRows();
		// With no rows selected there is nothing to block, so the delete goes ahead.
		if (rows == null || rows.length == 0) {
			return true;
		} else {
			String currentIsv = ISVService.getISVInfo().getId();
			// Stops at the first selected row owned by another developer and cancels the whole
			// delete, even if other selected rows are the user's own.
			for (int row : rows) {
				// 校验：只允许开发商删除自己的插件
				String isv = (String) this.getModel().getValue(KEY_PLUGIN_ISV, row);
				if (!StringUtils.equals(isv, currentIsv)) {
					this.getView()
							.showTipNotification(ResManager.loadResFormat(
									"请勿删除非本开发商注册的插件，如不需要可关闭【启用】选项。", "BizExtCaseEdit_0",
									BOS_DESIGNER_PLUGIN, new Object[0]));
					return false;
				}
			}
		}
		return true;
	}

	private boolean check() {
		// Only the case form has the required sample; on the bind form the check always passes.
		if (StringUtils.equals(FORMID_BIZEXTCASE, this.getView().getEntityId())) {
			// 校验：typescript样例是必填项
			Markdown md_ts = (Markdown) this.getView().getControl(KEY_MD_SAPMLE_TS);
			String tssampleText = md_ts.getText();
			// A blank or whitespace-only sample blocks both save and submit with a tip message.
			if (StringUtils.isBlank(tssampleText)) {
				this.getView().showTipNotification(
						ResManager.getKDString("BizExtCaseEdit_3", BOS_DESIGNER_PLUGIN, new Object[0]));
				return false;
			}
		}
		return true;
	}

}
