/*
 * Fills the un-audit operation's parameter editor from the field descriptors in the first
 * "MetaContext" list. Bill-status fields feed the status-field combo and text fields feed the
 * comment-field combo. Selections are restored from the stored "Parameter" map where present.
 * Per-field status items are cached in the page as JSON so that propertyChanged can refill the
 * status combo when the status field changes.
 */
package kd.bos.designer.property.parameter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class UnAuditParaEditPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter()
				.getCustomParams().get("MetaContext");
		Map<String, Object> parameter = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams().get("Parameter");
		this.updateComboItems(formContext.get(0), parameter);
	}

	/**
	 * The same pass over the fields builds both the status data and the comment list. The initial
	 * status field and status come from "StatusFieldId" and "Value", and otherwise from the first
	 * item.
	 */
	private void updateComboItems(List<Map<String, Object>> formContext, Map<String, Object> parameter) {
		List<ComboItem> statusFieldItems = new ArrayList<ComboItem>();
		Map<String, List<Map<String, Object>>> statusItems = new HashMap<String, List<Map<String, Object>>>();
		List<ComboItem> commentFieldItems = new ArrayList<ComboItem>();

		if (formContext != null) {
			for (Map<String, Object> field : formContext) {
				String fieldType = field.get("_Type_").toString();
				String fieldId = field.get("Id").toString();
				if (fieldType.equalsIgnoreCase("BillStatusField")) {
					statusFieldItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(), field.get("Name").toString()),
							fieldId));
					Object itemsObj = field.get("StatusItems");
					List<Map<String, Object>> items = (itemsObj instanceof List) ? (List<Map<String, Object>>) itemsObj
							: new ArrayList<Map<String, Object>>();
					statusItems.put(fieldId, items);
				}
				// This check is separate from the one above, so each field is tested against both
				// types.
				if (fieldType.equalsIgnoreCase("TextField")) {
					commentFieldItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(), field.get("Name").toString()),
							field.get("Id").toString()));
				}
			}
			this.getPageCache().put("statusItems", SerializationUtils.toJsonString(statusItems));

			// The controls are cast and used without null checks, so these combos must exist on
			// the form.
			ComboEdit combo = (ComboEdit)this.getView().getControl("UnAuditStatusField");
			combo.setComboItems(statusFieldItems);

			combo = (ComboEdit)this.getView().getControl("UnAuditCommentFiel");
			combo.setComboItems(commentFieldItems);
		}

		if (statusFieldItems.size() > 0) {
			String statusFieldId = parameter != null && parameter.containsKey("StatusFieldId") ? parameter.get("StatusFieldId").toString()
					: statusFieldItems.get(0).getValue();
			this.getModel().setValue("UnAuditStatusField", statusFieldId);
			ComboEdit statusCombo = (ComboEdit)this.getView().getControl("UnAuditStatus");
			// Unlike the submit editor, this throws if the "UnAuditStatus" control is absent.
			List<ComboItem> statusComboItems = getComboItemsFromMaps(statusItems.get(statusFieldId));
			statusCombo.setComboItems(statusComboItems);
			if (statusComboItems.size() > 0) {
				this.getModel().setValue("UnAuditStatus", parameter != null && parameter.containsKey("Value") ? parameter.get("Value"):statusComboItems.get(0).getValue());
			}
		}

		if (commentFieldItems.size() > 0) {
			// A comment field is selected only when a non-blank "CommentFieldId" is stored;
			// otherwise the combo is hidden. Example: with no parameter map the value is "", so
			// the combo is hidden even though text fields exist.
			Object auditFieldId = parameter != null && parameter.containsKey("CommentFieldId") ? parameter.get("CommentFieldId"):"";
			if (StringUtils.isNotBlank(auditFieldId)) {
				this.getModel().setValue("UnAuditCommentFiel", auditFieldId);
			} else {
				this.getView().setVisible(false, "unauditcommentfiel");
			}
		}

	}

	/**
	 * Builds captions with the default locale id; "statusname" and "statuskey" must both be
	 * present, or toString throws.
	 */
	public List<ComboItem> getComboItemsFromMaps(List<Map<String, Object>> list) {
		List<ComboItem> items = new ArrayList<ComboItem>();
		if (list != null) {
			for (Map<String, Object> map : list) {
				items.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(), map.get("statusname").toString()),
						map.get("statuskey").toString()));
			}
		}
		return items;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// Rebuilds the status combo from the cached map using the new field id, then selects that
		// field's first status.
		if ("unauditstatusfield".equalsIgnoreCase(propName)) {
			Object newValue = e.getChangeSet()[0].getNewValue();
			Map<String, List<Map<String, Object>>> statusItems = (Map<String, List<Map<String, Object>>>) SerializationUtils
					.fromJsonString(this.getPageCache().get("statusItems"), Map.class);
			List<ComboItem> statusComboItems = getComboItemsFromMaps(statusItems.get(newValue));
			ComboEdit combo = (ComboEdit)this.getView().getControl("unauditstatus");
			combo.setComboItems(statusComboItems);
			if (!statusComboItems.isEmpty()) {
				this.getModel().setValue("unauditstatus", statusComboItems.get(0).getValue());
			}
		}
	}

}
