/*
 * Fills the designer's property editor for a submit-type operation and keeps its combos in step as
 * the user edits. On new data, afterCreateNewData reads the field descriptors ("MetaContext") and
 * the stored "Parameter" map from the show parameters. It fills the bill-status field and status
 * combos, sets up the save-before-submit option from the parent view's operation list, and shows
 * or hides the data-version check by operation type. Locking for "speciallock" runs last. The
 * status items per field and the save operation keys go into the page cache as JSON, so
 * propertyChanged can later rebuild the status combo or pick a save key without the original
 * context.
 */
package kd.bos.designer.property.parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.entity.operation.SaveParameter;

public class SubmitParamEditPlugin extends AbstractFormPlugin {
	private final static String AFTER_OPERATION = "AfterOperation";
	
	private final static String OPERATE_STATUS = "operatestatus";

	/* (non-Javadoc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#afterCreateNewData(java.util.EventObject)
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Only the first list in the meta context is used, and each entry is read as a field
		// descriptor map with "_Type_", "Id", "Name" and, for status fields, "StatusItems" keys.
		List<List<Map<String, Object>>> formContext = 
				(List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get("MetaContext");
		Map<String, Object> parameter = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams().get("Parameter");
		this.updateComboItems(formContext.get(0), parameter);
		setSaveAndSubmitCombo(parameter);
		setCheckDataCombo(parameter);

		// Locking runs after the calls above have written the model values, because
		// checkIsSaveLock reads this form's model.
		lockPropertyByBusExt();
	}

	/**
	 * For "speciallock", the status, relate-operate and data-version controls are always disabled.
	 * The save controls are disabled as well only when checkIsSaveLock returns true.
	 */
	private void lockPropertyByBusExt() {
		String lockType = (String) this.getView().getFormShowParameter().getCustomParam("lockType");

		if ("speciallock".equals(lockType)) {
			this.getView().setEnable(Boolean.FALSE, "operatestatusfield", OPERATE_STATUS, "relateoperate", "checkdataversion");
			if (checkIsSaveLock()) {
				this.getView().setEnable(Boolean.FALSE, "issave", "saveop");
			}
		}
	}

	/**
	 * Looks up the entity metadata, first from "entityId" and otherwise from the parent view's
	 * "formId" number, then finds the submit operation whose id matches "opId" (or the parent "op"
	 * map's "Id"). Returns true only when that operation's save setting has isSave true and this
	 * model's value is also true. Any missing metadata, operation list or match gives false.
	 */
	private Boolean checkIsSaveLock() {
		String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
		EntityMetadata masterEntityMetadata = null;
		if (StringUtils.isNotBlank(entityId)) {
			// Reads the metadata stored under the id returned by getMasterId, not under the given
			// id itself.
			masterEntityMetadata = (EntityMetadata) MetadataDao.readMeta(MetadataDao.getMasterId(entityId), MetaCategory.Entity);
		}

		if (masterEntityMetadata == null) {
			String formNumber = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("formId");
			if (StringUtils.isNotBlank(formNumber)) {
				String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
				masterEntityMetadata = (EntityMetadata) MetadataDao.readMeta(MetadataDao.getMasterId(formId), MetaCategory.Entity);
			}
		}

		if (masterEntityMetadata == null) {
			return false;
		}

		List<Operation> operations = masterEntityMetadata.getRootEntity().getOperations();
		if (operations == null) {
			return false;
		}

		String opId = (String) this.getView().getFormShowParameter().getCustomParam("opId");

		if (StringUtils.isBlank(opId)) {
			Map<String, Object> op = (Map<String, Object>) this.getView().getParentView().getFormShowParameter().getCustomParam("op");
			if (op != null) {
				opId = (String) op.get("Id");
			}
		}

		for (Operation operation : operations) {
			if ("submit".equals(operation.getOperationType())
					&& StringUtils.isNotBlank(operation.getId())
					&& StringUtils.equals(operation.getId(), opId)) {
				// The cast requires the matched submit operation's parameter to be a
				// SaveParameter; any other type throws ClassCastException.
				SaveParameter parameter = (SaveParameter) operation.getParameter();
				Map<String, Object> saveOpSetting = parameter.getSaveOpSetting();
				if (saveOpSetting != null) {
					Object masterIsSave = saveOpSetting.get("isSave");
					boolean selfIsSave = this.getModel().getValue("isSave") != null
							&& ((Boolean) this.getModel().getValue("isSave")).booleanValue();
					// Example: a stored isSave of true and a model value of true give true; a
					// stored null or false gives false, whatever the model holds.
					return masterIsSave != null && (Boolean) masterIsSave && selfIsSave;
				}
			}
		}
		return false;
	}

	/**
	 * Applies only when the parent's "op" type or its "ftype" value is "submit"; otherwise the
	 * whole issave panel is hidden. The saveop combo lists each parent "Ops" entry of type "save",
	 * with "Name" as caption and "Key" as value.
	 */
	private void setSaveAndSubmitCombo(Map<String, Object> parameter) {
		IFormView parentView = this.getView().getParentView();
		FormShowParameter parentParam = parentView.getFormShowParameter();
		
		Map<String, Object> op = (Map<String, Object>) parentParam.getCustomParam("op");
		
		Object type = parentView.getModel().getValue("ftype");
		
		// Hidden by default; it is shown again only when issave is true and there is more than one
		// save operation to choose from.
		this.getView().setVisible(false, "saveop");
		if ((op != null && !op.isEmpty() && "submit".equals(op.get("OperationType"))) || "submit".equals(type)) {
			
			ComboEdit combo = (ComboEdit)this.getView().getControl("saveop");
			if (combo == null) {
				return;
			}

			List<ComboItem> items = new ArrayList<ComboItem>();
			List<String> saveKeys = new ArrayList<String>();
			
			List<Map<String, Object>> ops = (List<Map<String, Object>>) parentParam.getCustomParam("Ops");
			if (!CollectionUtils.isEmpty(ops)) {
				for (Map<String, Object> operate : ops) {
					Object opType = operate.get("OperationType");
					if ("save".equals(opType)) {
						LocaleString caption = new LocaleString(operate.get("Name").toString());
						String value = operate.get("Key").toString();
						items.add(new ComboItem(caption, value));
						saveKeys.add(value);
					}
				}

				combo.setComboItems(items);
				// Written only when "Ops" is non-empty. The issave handler in propertyChanged does
				// nothing when this cache entry is blank.
				this.getView().getPageCache().put("saveOpKeys", SerializationUtils.toJsonString(saveKeys));
			}
			
			if (parameter != null && parameter.get("SaveOpSetting") != null) {
				Map<String, Object> saveOpSetting = (Map<String, Object>) parameter.get("SaveOpSetting");
				// The stored setting must have a non-null "key" entry, or toString throws
				// NullPointerException.
				String saveOp = saveOpSetting.get("key").toString();
				if (saveOpSetting.get("isSave") == null) {
					// no 'isSave' value stored: treat a configured save operation as enabled
					if (StringUtils.isNotBlank(saveOp)) {
						this.getModel().setValue("issave", true);
					}
				} else {
					this.getModel().setValue("issave", saveOpSetting.get("isSave"));
				}
				
				// Keeps the selection within the offered keys. Example: with keys ["s1","s2"], a
				// stored "old" becomes "s1", and with no keys it becomes "".
				if(saveKeys.isEmpty()) {
					saveOp = "";
				} else if(!saveKeys.contains(saveOp)) {
					saveOp = saveKeys.get(0);
				}
				
				this.getModel().setValue("saveop", saveOp);
			}
			
			// Example: with a single save operation the combo stays hidden, although saveop still
			// holds that key.
			if (this.getModel().getValue("issave") != null && ((Boolean) this.getModel().getValue("issave")).booleanValue()
						&& items.size() > 1) {
				this.getView().setVisible(true, "saveop");
			}
		} else {
			this.getView().setVisible(false, "issavepanel");
		}
	}

	/**
	 * Collects every BillStatusField into the status-field combo and maps each field id to its raw
	 * status item maps. The RelateOperate combo always receives an empty list. The initial
	 * selections come from the stored "StatusFieldId" and "Value", and otherwise from the first
	 * available item.
	 */
	private void updateComboItems(List<Map<String, Object>> formContext, Map<String, Object> parameter) {
		List<ComboItem> statusFieldItems = new ArrayList<ComboItem>();
		Map<String, List<Map<String, Object>>> statusItems = new HashMap<String, List<Map<String, Object>>>();
		List<ComboItem> relateOperate = new ArrayList<ComboItem>();

		if(formContext!=null){
			for (Map<String, Object> field : formContext) {
				String fieldType = field.get("_Type_").toString();
				String fieldId = field.get("Id").toString();
				if (fieldType.equalsIgnoreCase("BillStatusField")) {
					statusFieldItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(), field.get("Name").toString()),
							fieldId));
					Object itemsObj = field.get("StatusItems");
					// A non-list "StatusItems" becomes an empty list, so every status field has an
					// entry in the map.
					List<Map<String, Object>> items = (itemsObj instanceof List) ? (List<Map<String, Object>>) itemsObj
							: new ArrayList<Map<String, Object>>();
					statusItems.put(fieldId, items);
				}
			}
			// Cached for propertyChanged, which rebuilds the status combo when the status field
			// changes.
			this.getPageCache().put("statusItems", SerializationUtils.toJsonString(statusItems));

			ComboEdit combo = (ComboEdit)this.getView().getControl("OperateStatusField");
			combo.setComboItems(statusFieldItems);

			combo = (ComboEdit)this.getView().getControl("RelateOperate");
			combo.setComboItems(relateOperate);
		}

		if (statusFieldItems.size() > 0) {
			String statusFieldId = parameter != null && parameter.containsKey("StatusFieldId") 
					? parameter.get("StatusFieldId").toString() : statusFieldItems.get(0).getValue();
			this.getModel().setValue("OperateStatusField", statusFieldId);
			ComboEdit statusCombo = (ComboEdit)this.getView().getControl("OperateStatus");
			if (statusCombo != null) {
				List<ComboItem> statusComboItems = getComboItemsFromMaps(statusItems.get(statusFieldId));
				statusCombo.setComboItems(statusComboItems);
				if (statusComboItems.size() > 0) {
					this.getModel().setValue("OperateStatus",
							parameter != null && parameter.containsKey("Value") ?
									parameter.get("Value") : statusComboItems.get(0).getValue());
				}
			}
		}

		// The stored AfterOperation value is copied to the model unchanged.
		if( parameter != null && parameter.containsKey(AFTER_OPERATION)) {
			this.getModel().setValue(AFTER_OPERATION, parameter.get(AFTER_OPERATION));
		}
	}
 
	/**
	 * Each map gives one item, with "statusname" as caption and "statuskey" as value. A null list
	 * yields an empty list, and a map missing either key throws NullPointerException.
	 */
	public List<ComboItem> getComboItemsFromMaps(List<Map<String, Object>> list) {
		List<ComboItem> items = new ArrayList<ComboItem>();
		if (list != null) {
			for (Map<String, Object> map : list) {
				items.add(new ComboItem(new LocaleString(map.get("statusname").toString()), map.get("statuskey").toString()));
			}
		}
		return items;
	}

	/* (non-Javadoc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs)
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (e.getProperty().getName().equalsIgnoreCase("operatestatusfield")) {
			// Only the first entry of the change set is read, and after a status field change the
			// first status of that field is always selected, replacing the old value.
			String value = e.getChangeSet()[0].getNewValue().toString();
			if (this.getView().getControl(OPERATE_STATUS) != null) {
				ComboEdit combo = (ComboEdit)this.getView().getControl(OPERATE_STATUS);
                Map<String, List<Map<String, Object>>> statusItems = 
                        (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(this.getPageCache().get("statusItems"), Map.class);
				List<ComboItem> statusComboItems = getComboItemsFromMaps(statusItems.get(value));
				combo.setComboItems(statusComboItems);
				if (statusComboItems.size() > 0) {
					this.getModel().setValue(OPERATE_STATUS, statusComboItems.get(0).getValue());
				}
			}
			
		} else if (e.getProperty().getName().equalsIgnoreCase(AFTER_OPERATION)) {
			String value = e.getChangeSet()[0].getNewValue().toString();
			this.getModel().setValue(AFTER_OPERATION.toLowerCase(), value);
		} else if (e.getProperty().getName().equalsIgnoreCase("issave")) {
			// When issave is turned on and save keys are cached, the combo is shown only if there
			// are two or more keys. The current saveop is kept if it is one of those keys;
			// otherwise the first key is used. A cached empty list sets saveop to "". Turning
			// issave off only hides the combo and leaves its value.
			Boolean isSave = (Boolean)e.getChangeSet()[0].getNewValue();
			if (isSave.booleanValue()) {
				String str = this.getView().getPageCache().get("saveOpKeys");
				if(StringUtils.isNotBlank(str)) {
					List<String> saveOpKeys = SerializationUtils.fromJsonStringToList(str, String.class);
					String saveOpValue = "";
					if (!saveOpKeys.isEmpty()) {
						if (saveOpKeys.size() > 1) {
							this.getView().setVisible(true, "saveop");
						}
						
						Object saveOp = this.getModel().getValue("saveop");
						if (saveOp != null) {
							String saveOpKey = saveOp.toString();
							if(StringUtils.isBlank(saveOpKey)) {
								saveOpValue = saveOpKeys.get(0);
							} else {
								if(!saveOpKeys.contains(saveOpKey)) {
									// 取保存下拉框的第一个
									saveOpValue = saveOpKeys.get(0);
								} else {
									saveOpValue = saveOpKey;
								}
							}
						} else {
							// 取保存下拉框的第一个
							saveOpValue = saveOpKeys.get(0);
						}
						
					}
					
					// Example: with keys ["s1","s2"] and saveop blank or unknown, this sets "s1";
					// with saveop "s2" it keeps "s2".
					this.getModel().setValue("saveop", saveOpValue);
				}
			} else {
				this.getView().setVisible(false, "saveop");
			}
		}
	}

	/**
	 * The data-version option is visible only when "OpType" is save, submit or audit. Its value
	 * then comes from the stored "CheckDataVersion", which defaults to false when absent or when
	 * there is no parameter map.
	 */
	private void setCheckDataCombo(Map<String, Object> parameter) {
		List<String> enableOps = Arrays.asList("save", "submit", "audit");
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		Object opType = params.getOrDefault("OpType", null);

		if (opType == null || !enableOps.contains(opType.toString())) {
			this.getView().setVisible(false, "checkdataversion");
		} else {
			Object checkDataVersion = parameter != null ?
					parameter.getOrDefault("CheckDataVersion", false)
					: false;
			this.getView().getModel().setValue("checkdataversion", checkDataVersion);
		}
	}

}
