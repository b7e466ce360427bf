/*
 * Lets the user pick which filter columns of a list form are hidden by default. afterCreateNewData
 * reads the list metadata from the context parameter and adds one entry row for each direct child
 * of the filtergridview item. It ticks the rows whose field name appears in the value parameter.
 * OK sends the ticked fields, the names of the unticked rows and the opening item identifiers back
 * to the parent page, then closes. Cancel only closes.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.filter.DefaultHiddenField;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
 * 默认隐藏过滤字段设置，插件类
 *
 */

public class DefaultHiddenFieldsPlugin extends AbstractFormPlugin{

	private static final String NAME = "name";

	private static final String CHECKED = "Checked";

	private static final String CONTEXT = "context";

	private static final String ENTRY_ENTITY = "entryentity";
	
	private static final String FIELD_NAME = "FieldName";
	
	private static final String VALUE = "value";

	@Override
	public void registerListener(EventObject e) {
		// Both buttons are handled in click below, which switches on the control key.
		addClickListeners(new String[] { "btnok" });
		addClickListeners(new String[] { "btncancel" });
		super.registerListener(e);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// The key is lower-cased with an English locale before matching, so a key such as "BtnOK"
		// still matches; any other key does nothing.
		switch (key.toLowerCase(Locale.ENGLISH)) {
		case "btnok":
			this.returnDataToParentAndClose();
			break;

		case "btncancel":

			this.getView().close();
			break;
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 获取所有可以设置为默认过滤条件的字段
		PropertyEditHelper helper = new PropertyEditHelper();
		Map<String, LocaleString> cansetFields = this.canSetFields(helper);
		// 查询是否存在已配置内容
		Object value = helper.getParamValue(this.getView(), "value");
		List<Map<String, Object>> defaultFields = null;
		// The current setting is a list of maps, each holding a FieldName entry; a missing or
		// non-List value leaves every row unticked.
		if (value instanceof List) {
			defaultFields = (List<Map<String, Object>>) value;
		}

		Set<String> defaultShowFields = new HashSet<String>();
		if (defaultFields != null) {
			for (Map<String, Object> defaultField : defaultFields) {
				defaultShowFields.add(defaultField.get(FIELD_NAME).toString());
			}
		}
		// The loop below addresses rows by index from 0, so blank rows are cleared before one row
		// per candidate field is created.
		getModel().clearNoDataRow();

		if (cansetFields.size() > 0) {
			this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, cansetFields.size());
		}

		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);
		int i = 0;
		// Row order follows HashMap iteration, not the column order in the filter metadata.
		for (Map.Entry<String, LocaleString> cansetField : cansetFields.entrySet()) {
			dynamicObjectCollection.get(i).set(FIELD_NAME, cansetField.getKey());
			dynamicObjectCollection.get(i).set(NAME, cansetField.getValue());
			if (defaultShowFields.contains(cansetField.getKey())) {
				dynamicObjectCollection.get(i).set(CHECKED, true);
			} else {
				dynamicObjectCollection.get(i).set(CHECKED, false);
			}
			i++;
		}

		super.afterCreateNewData(e);
	}

	/**
	 * Maps each filter column's field name to its display name. Items that are not
	 * CommonFilterColumnAp are skipped, and a field name seen twice keeps the later column's name.
	 */
	private Map<String, LocaleString> canSetFields(PropertyEditHelper helper) {
		List<ControlAp<?>> commonFilterColumnAps = this.getCommonFilterColumnAp(helper);

		Map<String, LocaleString> canSetField = new HashMap<String, LocaleString>();
		for (ControlAp<?> ap : commonFilterColumnAps) {
			if (ap instanceof CommonFilterColumnAp) {
				CommonFilterColumnAp commonFilterColumnAp = (CommonFilterColumnAp) ap;
				canSetField.put(commonFilterColumnAp.getFieldName(), commonFilterColumnAp.getName());
			}
		}

		return canSetField;
	}

	/**
	 * Rebuilds the form metadata from the context parameter and returns the items whose parent is
	 * the filtergridview item; with no context the list is empty and the dialog shows no rows.
	 */
	private List<ControlAp<?>> getCommonFilterColumnAp(PropertyEditHelper helper) {
		List<Map<String, Object>> context = (List<Map<String, Object>>) helper.getParamValue(this.getView(), CONTEXT);
		List<ControlAp<?>> commonFilterColumnAps = new ArrayList<ControlAp<?>>();
		if (context != null) {
			FormMetadata listMetadata = (FormMetadata) FormTreeBuilder.deserialzeFormMetadata(context);
			listMetadata.createIndex();
			ControlAp<?> filterGridViewAp = listMetadata.getItem("filtergridview");
			String gridviewId = filterGridViewAp.getId();
			for (ControlAp<?> item : listMetadata.getItems()) {
				if (gridviewId.equals(item.getParentId())) {
					commonFilterColumnAps.add(item);
				}
			}
		}
		return commonFilterColumnAps;
	}

	/**
	 * Ticked rows with a non-blank field name become entries of value; every other row appends its
	 * display name and a semicolon to alias. Example: A ticked, "Bn" and "Cn" unticked gives value
	 * [{FieldName: A, _Type_: DefaultHiddenField}] and alias "Bn;Cn;".
	 */
	private void returnDataToParentAndClose() {
		Map<String, Object> para = new HashMap<>(16);
		StringBuilder sortAlias = new StringBuilder();
		DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity(ENTRY_ENTITY);
		List<Map<String, Object>> value = new ArrayList<>();
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			boolean checked = dynamicObject.getBoolean(CHECKED);
			String field = dynamicObject.getString(FIELD_NAME);
			if (checked && StringUtils.isNotBlank(field)) {
				Map<String, Object> defaultShowFieldValue = new HashMap<>();
				defaultShowFieldValue.put(FIELD_NAME, field);
				defaultShowFieldValue.put("_Type_", DefaultHiddenField.class.getSimpleName());
				value.add(defaultShowFieldValue);
			} else {
				sortAlias.append(dynamicObject.get(NAME).toString());
				sortAlias.append(";");
			}
		}
		para.put(VALUE, value);
		// itemId, metaType and propertyName are passed back unchanged from the opening parameters
		// along with the result.
		para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
		para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
		para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
		para.put("alias", sortAlias.toString());
		this.getView().returnDataToParent(para);
		this.getView().close();
	}
}
