/*
 * When opened from an ide_embedformshowparam page, fills the entryparam entry with four fixed
 * parameter rows: embedform_refformid, embedform_panel, embedform_joinfieldkey and
 * embedform_joinfieldvalue. Their values come from that parent page's model and from the property
 * item being edited. The fill runs once from afterCreateNewData, after the base handler.
 */
package kd.bos.designer.property;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 空白表单 嵌入表单提示信息页面，插件
 *
 */
public class EmbedBlankFormTipPlugin extends AbstractFormPlugin {

	private static final String FORMID_SHOWPARAM = "ide_embedformshowparam";

	private static final String PARANT_KEY_REF_FORMID = "refformid";
	private static final String PARANT_KEY_RIGHTFIELD = "rightjoinfield";
	private static final String PARANT_KEY_RIGHTFIELD_NAME = "rightjoinfieldname";

	private static final String KEY_ENTRY_PARAM = "entryparam";
	private static final String KEY_PARAM_KEY = "paramkey";
	private static final String KEY_PARAM_TYPE = "paramtype";
	private static final String KEY_PARAM_SOURCE = "paramsource";
	private static final String KEY_PARAM_VALUE = "paramvalue";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.showParamItems();
	}

	private void showParamItems() {
		String parentPageId = this.getView().getFormShowParameter().getParentPageId();
		// Without a parent page, or when the parent is another form, the entry is left untouched.
		if (StringUtils.isBlank(parentPageId)) {
			return;
		}

		IFormView parantView = this.getView().getViewNoPlugin(parentPageId);
		if (!StringUtils.equals(FORMID_SHOWPARAM, parantView.getEntityId())) {
			return;
		}
		
		PropertyEditHelper editHelper = new PropertyEditHelper();
		Map<String, Object> embedFormItem = editHelper.getItem(this.getView());

		DynamicObject formObj = (DynamicObject) parantView.getModel().getValue(PARANT_KEY_REF_FORMID);
		// A missing reference form gives an empty string rather than null as the first row's
		// value.
		String formId = formObj == null ? "" : formObj.getString("number");
		String fieldKey = (String) parantView.getModel().getValue(PARANT_KEY_RIGHTFIELD);
		String fieldName = (String) parantView.getModel().getValue(PARANT_KEY_RIGHTFIELD_NAME);

		DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_PARAM);
		// Existing rows are dropped first, so every fill yields exactly four rows with seq 1 to 4.
		rows.clear();
		int seq = 0;
		DynamicObject row1 = rows.addNew();
		row1.set("seq", ++seq);
		row1.set(KEY_PARAM_KEY, "embedform_refformid");
		row1.set(KEY_PARAM_TYPE, "formid");
		row1.set(KEY_PARAM_SOURCE, "const");
		row1.set(KEY_PARAM_VALUE, formId);

		DynamicObject row2 = rows.addNew();
		row2.set("seq", ++seq);
		row2.set(KEY_PARAM_KEY, "embedform_panel");
		row2.set(KEY_PARAM_TYPE, "panel");
		row2.set(KEY_PARAM_SOURCE, "const");
		// The panel row holds the Key of the item that PropertyEditHelper.getItem returns for this
		// view, or null when there is none.
		row2.set(KEY_PARAM_VALUE, embedFormItem == null ? null : embedFormItem.get("Key"));

		DynamicObject row3 = rows.addNew();
		row3.set("seq", ++seq);
		row3.set(KEY_PARAM_KEY, "embedform_joinfieldkey");
		row3.set(KEY_PARAM_TYPE, "fieldkey");
		row3.set(KEY_PARAM_SOURCE, "const");
		row3.set(KEY_PARAM_VALUE, fieldKey);

		DynamicObject row4 = rows.addNew();
		row4.set("seq", ++seq);
		row4.set(KEY_PARAM_KEY, "embedform_joinfieldvalue");
		row4.set(KEY_PARAM_TYPE, "fieldval");
		// Only this row is marked expr, and its value is the join field's name; the other three
		// carry constants.
		row4.set(KEY_PARAM_SOURCE, "expr");
		row4.set(KEY_PARAM_VALUE, fieldName);
	}
}
