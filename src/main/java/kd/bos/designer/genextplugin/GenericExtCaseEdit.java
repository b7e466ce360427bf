/*
 * Edits a generic extension case whose two Markdown controls are backed by text fields holding
 * JSON. A new record is stamped with the current developer id. After binding, each text field's
 * JSON is unpacked into its Markdown control. Before save or submit, the control text is packed
 * back into its field under the same KEY_SAMPLE_TEXT key.
 */
package kd.bos.designer.genextplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;

public class GenericExtCaseEdit extends AbstractFormPlugin {

	private static final String TEMPLATE_MD = "template_md";
	private static final String TEMPLATE_TAG = "template_tag";
	
	private static final String DESC_MD = "desc_md";
	private static final String DESC_TAG = "desc_tag";
	
	private static final String KEY_ISV = "isv";
	
	public static final String KEY_SAMPLE_TEXT = "KEY_SAMPLE_TEXT";
	
	public static final String SAVE = "save";
	public static final String SUBMIT = "submit";

	@Override
	public void afterCreateNewData(EventObject e) {
		String curIsv = ISVService.getISVInfo().getId();
		getModel().setValue(KEY_ISV, curIsv);
	}
	

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		setMarkdownText(TEMPLATE_TAG, TEMPLATE_MD);
		setMarkdownText(DESC_TAG, DESC_MD);
	}
	
	private void setMarkdownText(String textField, String mdField) {
		String textJson = (String) getModel().getValue(textField);
		String markdownText = null;
		if (StringUtils.isNotBlank(textJson)) {
			// A stored value such as {"KEY_SAMPLE_TEXT":"# Title"} yields "# Title"; a missing key
			// or blank field leaves the control empty.
			Map<String, String> textContext = SerializationUtils.fromJsonString(textJson, Map.class);
			markdownText = textContext.get(KEY_SAMPLE_TEXT);
		}
		if (markdownText == null)
			markdownText = "";

		Markdown md = this.getView().getControl(mdField);
		md.setText(markdownText);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		
		FormOperate op = (FormOperate) args.getSource();
		// The operation type is matched ignoring case; other operations leave the text fields as
		// they are.
		if (StringUtils.equalsIgnoreCase(SAVE, op.getType()) || StringUtils.equalsIgnoreCase(SUBMIT, op.getType())) {
			updateValBeforeSave(TEMPLATE_MD, TEMPLATE_TAG);
			updateValBeforeSave(DESC_MD, DESC_TAG);
		}
	}
	
	/**
	 * The Markdown control comes first and the text field second, the reverse of setMarkdownText's
	 * arguments.
	 */
	private void updateValBeforeSave(String mdField, String textField) {
		Markdown md = this.getView().getControl(mdField);
		String text = md.getText();
		
		Map<String, String> sampleContext = new HashMap<String, String>();
		sampleContext.put(KEY_SAMPLE_TEXT, text);
		
		getModel().setValue(textField, SerializationUtils.toJsonString(sampleContext));
	}

}
