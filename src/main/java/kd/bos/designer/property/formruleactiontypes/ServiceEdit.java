/*
 * Drives a dialog for editing one form-rule action. It fills the service type combo from
 * FormRuleActionTypeCache, keeping only types that match the caller's metaType and serviceType
 * mask. It sets the raise-event checkboxes and embeds the chosen type's own settings form in the
 * formrulepanel container. The embedded form's page id lives in the page cache under
 * formrulepanel_pageid, so showServiceForm must run before closeServiceForm or closeAndreturnData
 * can reach that child. Switching types closes the old child, saving its checked tree nodes per
 * action family, and opens the new one. OK validates the child's config and returns it to the
 * parent with the type metadata and event mask.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.entity.rule.CallFieldChangeAction;
import kd.bos.metadata.entity.rule.FillQtyAction;
import kd.bos.metadata.entity.rule.IBizRuleEditor;
import kd.bos.metadata.exception.CheckResultInfo;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;
import kd.bos.mvc.SessionManager;

public class ServiceEdit extends AbstractFormPlugin {
	private static final String KEY_RAISE_EVENT_TYPE_FIELD_CHANGED = "fieldchanged";
	private static final String KEY_RAISE_EVENT_TYPE_INITIALIZED = "load";
	private static final String KEY_RAISE_EVENT_TYPE_ITEM_ADDED = "add";
	private static final String KEY_RAISE_EVENT_TYPE_ITEM_RESET = "itemreset";
	private static final String KEY_RAISE_EVENT_TYPE_ITEM_REMOVED = "remove";
	private static final String KEY_RAISE_EVENT_TYPE_RESET = "reset";
	private static final String KEY_RAISE_EVENT_TYPE_SELECT_ROW_CHANGED = "selectedrowchange";
	private static final String KEY_RAISE_EVENT_TYPE_AFTER_ADD = "afteradd";
	private static final String KEY_RAISE_EVENT_TYPE_AFTER_FIELD_CHANGE = "afterfieldchanged";
	private static final String KEY_RULE_TYPE = "servicetype";
	private static final String KEY_RULE_DESCRIPTION = "servicedescription";
	private static final String KEY_EXPRESSION = "expression";
	/**
	 * Ten lowest bits set (1023 = 2^10 - 1); the event mask in getRaiseEventValue is built down
	 * from this value, written there as the literal.
	 */
	private static final int ALL_RAISE_EVENT_TYPE = 1023;
	private static final String META_TYPE = "metaType";
	private static final String SERVICE_TYPE = "serviceType";
	/**
	 * Page-cache key for the page id of the embedded settings form; it is present only while such
	 * a child is open.
	 */
	private static final String FORM_RULE_PANEL_PAGE_ID = "formrulepanel_pageid";
	/**
	 * This key and the next two name page-cache slots. Each slot holds, as JSON, the checked tree
	 * node ids of the last closed settings form of its action family, and that list is handed back
	 * as selectedStatus when the family is shown again.
	 */
	private static final String FIELD_ACTION = "FieldAction";
	private static final String CONTROL_ACTION = "ControlAction";
	private static final String FIELD_DISPLAY_FMT_ACTION = "FieldDisplayfmtAction";

	protected static final String BD_FIELD_CLICKABLE = "bdFieldClickAble";// 主数据字段在权限过滤处可点击
	
	@Override
	public void initialize() {
		// In formula-column mode the event panel and the type combo are hidden, so neither the
		// service type nor the events can be changed.
		Object formulaType = this.getView().getFormShowParameter().getCustomParams().get("formulaType");
		if ("formulaColumn".equals(formulaType)) {
			this.getView().setVisible(false, new String[] { "eventpanel", "servicetype" });
		}

		this.addClickListeners(new String[] { "btnok", "btncancel" });
	}

	public void afterCreateNewData(EventObject e) {
		String ruleId = null;
		String expression = null;
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// A locked rule disables only OK, so closeAndreturnData cannot run while Cancel still
		// closes the dialog.
		String isLock = (String) customParams.get("isLock");
		if ("true".equals(isLock)) {
			this.getView().setEnable(Boolean.FALSE, new String[] { "btnok" });
		}

		String metaType = customParams.get("metaType") == null ? "" : customParams.get("metaType").toString();
		// The mask defaults to 0 when absent, and 0 matches no type in initServiceTypeItems, so
		// the method then returns early with an empty combo; a non-numeric value makes parseInt
		// throw.
		int serviceType = customParams.get("serviceType") == null ? 0
				: Integer.parseInt(customParams.get("serviceType").toString());
		@SuppressWarnings("unchecked")
		Map<String, Object> ruleMap = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams()
				.get("value");
		// A non-empty stored rule must carry both RuleId and Expression, because toString is
		// called on them without a null check.
		if (ruleMap != null && ruleMap.size() > 0) {
			ruleId = ruleMap.get("RuleId").toString();
			expression = ruleMap.get("Expression").toString();
		}

		// An empty list means no type fits this metaType and mask, so nothing is selected and no
		// settings form is opened.
		List<FormRuleActionType> currentFormTypes = this.initServiceTypeItems(metaType, serviceType);
		if (currentFormTypes.isEmpty()) {
			return;
		}

		boolean isInitFormRuleAction = false;
		FormRuleActionType selectedMetaData = null;
		for (FormRuleActionType type : currentFormTypes) {
			if (StringUtils.equals(type.getId(), ruleId)) {
				selectedMetaData = type;
				break;
			}
		}

		// If the stored RuleId is not among the allowed types, or there is no stored rule, the
		// first allowed type is used and treated as a fresh choice. That clears afteradd and
		// afterfieldchanged in initRaiseEventValue.
		if (selectedMetaData == null) {
			selectedMetaData = (FormRuleActionType) currentFormTypes.get(0);
			isInitFormRuleAction = true;
		}

		String desc = "";
		int raiseEventType = 1023;
		// With a stored rule, RET gives the mask: a missing RET keeps 1023 and an empty one gives
		// 0, so nothing is ticked. A non-null but empty rule map keeps 1023 with an empty
		// description. Without a rule map, the type's default mask and description apply.
		if (ruleMap != null) {
			desc = ruleMap.get("RuleName") == null ? "" : ruleMap.get("RuleName").toString();
			if (ruleMap.get("RET") != null) {
				raiseEventType = ruleMap.get("RET") == null ? 0
						: (StringUtils.isEmpty(ruleMap.get("RET").toString()) ? 0
								: Integer.parseInt(ruleMap.get("RET").toString()));
			}
		} else {
			raiseEventType = selectedMetaData.getRaiseEventType();
			desc = selectedMetaData.getDesc();
		}

		this.getModel().setValue("servicetype", selectedMetaData.getId());
		this.getModel().setValue("servicedescription", desc);
		this.initRaiseEventValue(selectedMetaData, raiseEventType, isInitFormRuleAction);
		// Only here does the child receive the stored expression; later type switches open the
		// child with a null value.
		this.showServiceForm(selectedMetaData.getFormid(), selectedMetaData.getId(), (String) null, expression,
				selectedMetaData.getControlType());
	}

	/**
	 * Enablement is view state, so it is reapplied after binding from the type in the model; an
	 * unknown id leaves the checkboxes as they are.
	 */
	public void afterBindData(EventObject e) {
		String ruleId = (String) this.getModel().getValue("servicetype");
		FormRuleActionType ruleType = FormRuleActionTypeCache.geFormRuleActionType(ruleId);
		if (ruleType != null) {
			this.initRaiseEventEnable(ruleType);
		}

	}

	/**
	 * On a type switch, oldValue goes to closeServiceForm so the outgoing child's tree selection
	 * is saved. The new child opens with no expression, and the events are reset with the full
	 * mask 1023 as a fresh choice.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		if (e.getProperty().getName().equalsIgnoreCase("servicetype")) {
			String oldValue = (String) (e.getChangeSet()[0].getOldValue());
			String newValue = (String) (e.getChangeSet()[0].getNewValue());
			FormRuleActionType selectedMetaData = FormRuleActionTypeCache.geFormRuleActionType(newValue);
			if (selectedMetaData != null) {
				this.initRaiseEventEnable(selectedMetaData);
				this.getModel().setValue("servicedescription", selectedMetaData.getDesc());
				this.showServiceForm(selectedMetaData.getFormid(), newValue, oldValue, (String) null,
						selectedMetaData.getControlType());
				this.initRaiseEventValue(selectedMetaData, 1023, true);
			}
		}

	}

	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		if ("btnok".equalsIgnoreCase(btn.getKey())) {
			this.closeAndreturnData();
		} else if ("btncancel".equalsIgnoreCase(btn.getKey())) {
			this.getView().close();
		}

	}

	/**
	 * Return data from the embedded child, routed here by the register callback, is kept as JSON
	 * under expression. closeAndreturnData falls back to it when no live editor supplies a config.
	 */
	public void closedCallBack(ClosedCallBackEvent e) {
		if (e.getReturnData() == null) {
			return;
		}
		Map<String, Object> expression = (Map<String, Object>) e.getReturnData();
		this.getPageCache().put("expression", SerializationUtils.toJsonString(expression));

	}

	/**
	 * Validation comes first: a failed checkConfigAndReturn shows its error and leaves both forms
	 * open. The child is then closed, and any closeFailed text it left in its own page cache
	 * aborts the return.
	 */
	private void closeAndreturnData() {
		String pageId = this.getPageCache().get("formrulepanel_pageid");
		String expStr = null;
		IBizRuleEditor ruleEditor = null;
		if (pageId != null) {
			IFormView view = (IFormView) this.getView().getView(pageId);
			ruleEditor = this.getBizRuleEditor(view);
			if (ruleEditor != null) {
				CheckResultInfo resultInfo = ruleEditor.checkConfigAndReturn();
				if (resultInfo != null && !resultInfo.isSuccess()) {
					this.getView().showTipNotification(resultInfo.getInfo().getError());
					return;
				}

				expStr = ruleEditor.getOutConfig();
			}

			// The cached page id must resolve to a view, because the child is closed here whether
			// or not an editor plugin was found.
			view.close();
			IPageCache childViewPageCache = (IPageCache) view.getService(IPageCache.class);
			String closeFailed = childViewPageCache.get("closeFailed");
			if (StringUtils.isNotBlank(closeFailed)) {
				this.getView().showErrorNotification(closeFailed);
				return;
			}
		}

		// When the type id is not in the cache, nothing is returned to the parent and the dialog
		// simply closes.
		String ruleType = this.getModel().getValue("servicetype").toString();
		FormRuleActionType tempMetaData = FormRuleActionTypeCache.geFormRuleActionType(ruleType);
		Map<String, Object> returnData = new HashMap(16);
		if (tempMetaData != null) {
			Map<String, Object> para = new HashMap(16);
			// Without a live editor config, the data cached by closedCallBack is used. If that is
			// blank as well, the user is asked to add fields and the dialog stays open.
			if (expStr == null) {
				expStr = this.getPageCache().get("expression");
			}

			if (StringUtils.isBlank(expStr)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请添加字段。", "ServiceEdit_0", "bos-designer-plugin", new Object[0]));
				return;
			}

			Map<String, Object> expression = (Map) SerializationUtils.fromJsonString(expStr, Map.class);
			// Most action types store each expression entry as JSON list text and parse it into a
			// List. Formula, clear-value, fill-quantity and call-field-change actions keep every
			// entry as plain text. For example, the text [1,2] becomes a two-element List for most
			// types but stays the string [1,2] for FormulaAction.
			if (!"FormulaAction".equalsIgnoreCase(ruleType) && !"ClearValueAction".equalsIgnoreCase(ruleType)
					&& !FillQtyAction.class.getSimpleName().equalsIgnoreCase(ruleType)
					&& !CallFieldChangeAction.class.getSimpleName().equalsIgnoreCase(ruleType)) {
				for (Map.Entry<String, Object> exp : expression.entrySet()) {
					para.put(exp.getKey(), SerializationUtils.fromJsonString(exp.getValue().toString(), List.class));
				}
			} else {
				for (Map.Entry<String, Object> exp : expression.entrySet()) {
					para.put(exp.getKey(), exp.getValue().toString());
				}
			}

			// _Type_ and ActionType tag the serialized action with its meta class and type id, so
			// the parent can tell which action this expression builds.
			para.put("_Type_", tempMetaData.getMetaClass());
			para.put("ActionType", tempMetaData.getId());
			// The stored Id is kept only when the type is unchanged, so an edited rule keeps its
			// identity while a switched type yields an expression without Id.
			Object expressionId = this.parseExpressionId(tempMetaData);
			if (expressionId != null) {
				para.put("Id", expressionId);
			}

			returnData.put("Id", tempMetaData.getId());
			returnData.put("Name", tempMetaData.getName());
			returnData.put("Description", this.getModel().getValue("servicedescription"));
			returnData.put("RaiseEventType", this.getRaiseEventValue(tempMetaData));
			returnData.put("Expression", SerializationUtils.toJsonString(para));
			this.getView().returnDataToParent(returnData);
		}

		this.getView().close();
	}

	/**
	 * Returns the Id inside the originally passed expression JSON. It gives null when there was no
	 * stored rule, when the chosen type differs from RuleId, or when the stored expression is
	 * blank.
	 */
	private Object parseExpressionId(FormRuleActionType formRuleActionType) {
		@SuppressWarnings("unchecked")
		Map<String, Object> ruleMap = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams()
				.get("value");
		if (ruleMap == null || ruleMap.size() == 0) {
			return null;
		}
		String ruleId = (String) ruleMap.get("RuleId");
		if (!StringUtils.equals(ruleId, formRuleActionType.getId())) {
			return null;
		}

		String expression = (String) ruleMap.get("Expression");
		if (StringUtils.isBlank(expression)) {
			return null;
		}

		Map<String, Object> expressionMap = (Map) SerializationUtils.fromJsonString(expression, Map.class);
		return expressionMap.get("Id");
	}

	private void showServiceForm(String formId, String serviceTypeId, String oldserviceTypeId, String expression,
			int controlType) {
		// The previous child is always closed first, so only one settings form lives in
		// formrulepanel at a time.
		this.closeServiceForm(oldserviceTypeId);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey("formrulepanel");
		formShowParameter.setFormId(formId);
		// Only the formula action gets a fixed height of 360.
		if ("FormulaAction".equals(serviceTypeId)) {
			StyleCss css = new StyleCss();
			css.setHeight("360");
			formShowParameter.getOpenStyle().setInlineStyleCss(css);
		}

		// The remaining parameters pass the caller's design context through unchanged, so the
		// child sees the same entity, item and mode.
		formShowParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
		formShowParameter.getCustomParams().put("controlType", controlType);
		formShowParameter.getCustomParams().put("serviceTypeId", serviceTypeId);
		formShowParameter.getCustomParams().put("value", expression);
		formShowParameter.getCustomParams().put("isEntityDesign",
				this.getView().getFormShowParameter().getCustomParam("isEntityDesign"));
		formShowParameter.getCustomParams().put("isCustomDesign",
				this.getView().getFormShowParameter().getCustomParam("isCustomDesign"));
		formShowParameter.getCustomParams().put("entityMeta",
				this.getView().getFormShowParameter().getCustomParam("entityMeta"));
		formShowParameter.getCustomParams().put("itemId",
				this.getView().getFormShowParameter().getCustomParam("itemId"));
		formShowParameter.getCustomParams().put("fromTag",
				this.getView().getFormShowParameter().getCustomParam("fromTag"));
		String selectedStatus = null;
		// Restores the node list saved by closeServiceForm for the same family. Matching is by
		// substring and FieldAction is tested first, so an id containing both FieldAction and
		// ControlAction uses the FieldAction slot; other ids get null.
		if (serviceTypeId.contains("FieldAction")) {
			selectedStatus = this.getPageCache().get("FieldAction");
		} else if (serviceTypeId.contains("ControlAction")) {
			selectedStatus = this.getPageCache().get("ControlAction");
		} else if (serviceTypeId.contains("FieldDisplayfmtAction")) {
			selectedStatus = this.getPageCache().get("FieldDisplayfmtAction");
		}

		formShowParameter.getCustomParams().put("selectedStatus", selectedStatus);
		formShowParameter.getCustomParams().put("InContainer", ShowType.InContainer);
		// Routes the child's close back to this plugin's closedCallBack under the id register.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "register"));
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		formShowParameter.setCustomParam("context", customParams.get("context"));
		formShowParameter.setCustomParam("isReportForm", customParams.get("isReportForm"));
		formShowParameter.setCustomParam("metaType", customParams.get("metaType"));
		formShowParameter.setCustomParam("controlId", customParams.get("controlId"));
		int serviceType = customParams.get("serviceType") == null ? 0
				: Integer.parseInt(customParams.get("serviceType").toString());
		formShowParameter.setCustomParam("serviceType", serviceType);
		// Only the precondition design form receives the bdFieldClickAble flag.
		if ("ide_preconditiondesign".equalsIgnoreCase(formId)) {
			formShowParameter.setCustomParam("bdFieldClickAble", Boolean.TRUE);
		}

		this.getView().showForm(formShowParameter);
		// Caching the new page id is what lets closeServiceForm and closeAndreturnData find this
		// child later; it replaces the id just removed.
		this.getPageCache().put("formrulepanel_pageid", formShowParameter.getPageId());
	}

	/**
	 * Does nothing when no child is cached. For an outgoing type in one of the three tree-based
	 * families, it saves the checked node ids from the child's treeviewap tree under that family's
	 * key. It then queues a client closeWindow action for the page.
	 */
	private void closeServiceForm(String oldserviceTypeId) {
		String pageId = this.getPageCache().get("formrulepanel_pageid");
		if (pageId != null) {
			Map<String, Object> arg = new HashMap(16);
			arg.put("pageId", pageId);
			if (!StringUtils.isBlank(oldserviceTypeId)
					&& (oldserviceTypeId.contains("FieldAction") || oldserviceTypeId.contains("ControlAction")
							|| oldserviceTypeId.contains("FieldDisplayfmtAction"))) {
				// The child view is fetched from the session by page id, and its tree state is
				// read before the close action is queued.
				IFormView settingsFormView = SessionManager.getCurrent().getView(pageId);
				TreeView tree = (TreeView) settingsFormView.getControl("treeviewap");
				List<String> selectedStatus = tree.getTreeState().getCheckedNodeIds();
				if (oldserviceTypeId.contains("FieldAction")) {
					this.getPageCache().put("FieldAction", SerializationUtils.toJsonString(selectedStatus));
				} else {
					if (oldserviceTypeId.contains("ControlAction")) {
						this.getPageCache().put("ControlAction", SerializationUtils.toJsonString(selectedStatus));
					} else if (oldserviceTypeId.contains("FieldDisplayfmtAction")) {
						this.getPageCache().put("FieldDisplayfmtAction", SerializationUtils.toJsonString(selectedStatus));
					}
				}
			}

			((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("closeWindow", arg);
			// Removing the key marks that no child is embedded, so a repeated call is a no-op.
			this.getPageCache().remove("formrulepanel_pageid");
		}

	}

	/**
	 * A type is offered only when its serviceTypes mask shares a bit with the caller's mask and
	 * its metaType matches, ignoring case. Example: caller mask 6 and type mask 2 give 6 & 2 = 2,
	 * so the type is kept; a type mask of 1 gives 0, so it is skipped. Combo items and the
	 * returned list stay in the same order, so index 0 is both the first item and the default
	 * choice.
	 */
	private List<FormRuleActionType> initServiceTypeItems(String metaType, int serviceType) {
		List<FormRuleActionType> formRuleActionTypes = FormRuleActionTypeCache.getAllFormRuleActionTypes();
		ComboEdit comboField = (ComboEdit) this.getControl("servicetype");
		List<ComboItem> comboItems = new ArrayList(10);
		List<FormRuleActionType> currentFormTypes = new ArrayList(10);
		String controlAp = (String) this.getView().getFormShowParameter().getCustomParam("controlAp");

		for (FormRuleActionType metaData : formRuleActionTypes) {
			if ((serviceType & metaData.getServiceTypes()) == 0 || !metaType.equalsIgnoreCase(metaData.getMetaType())) {
				continue;
			}

			ComboItem comboItem;
			// Inside an EntryAp control every matching type is offered, including the four row and
			// field format actions.
			if ("EntryAp".equals(controlAp)) {
				comboItem = new ComboItem();
				comboItem.setCaption(new LocaleString(Lang.get().toString(), this.getFormRuleServiceType(metaData)));
				comboItem.setValue(metaData.getId());
				comboItems.add(comboItem);
				currentFormTypes.add(metaData);
			} else {
				// format actions are only offered for entry controls
				String id = metaData.getId();
				if (!"SetFieldFmtAction".equals(id) && !"DelFieldFmtAction".equals(id)
						&& !"SetRowFmtAction".equals(id) && !"DelRowFmtAction".equals(id)) {
					comboItem = new ComboItem();
					comboItem.setCaption(
							new LocaleString(Lang.get().toString(), this.getFormRuleServiceType(metaData)));
					comboItem.setValue(metaData.getId());
					comboItems.add(comboItem);
					currentFormTypes.add(metaData);
				}
			}
		}

		comboField.setComboItems(comboItems);
		return currentFormTypes;
	}

	/**
	 * The caption falls back from the service type text to the description and then to the id,
	 * skipping blank values.
	 */
	private String getFormRuleServiceType(FormRuleActionType type) {
		String serviceType = StringUtils.isNotBlank(type.getServiceType()) ? type.getServiceType() : type.getDesc();
		return StringUtils.isNotBlank(serviceType) ? serviceType : type.getId();
	}

	/**
	 * Only enablement is set here; checkbox values come from initRaiseEventValue, so after a type
	 * change both must run.
	 */
	private void initRaiseEventEnable(FormRuleActionType type) {
		this.getView().setEnable(type.isSupportFieldChanged(), new String[] { "fieldchanged" });
		this.getView().setEnable(type.isSupportInitialized(), new String[] { "load" });
		this.getView().setEnable(type.isSupportItemAdded(), new String[] { "add" });
		this.getView().setEnable(type.isSupportItemRemoved(), new String[] { "remove" });
		this.getView().setEnable(type.isSupportItemReset(), new String[] { "itemreset" });
		this.getView().setEnable(type.isSupportReset(), new String[] { "reset" });
		this.getView().setEnable(type.isSupportSelectRowChanged(), new String[] { "selectedrowchange" });
		this.getView().setEnable(type.isSupportAfterAdded(), new String[] { "afteradd" });
		this.getView().setEnable(type.isSupportAfterFieldChanged(), new String[] { "afterfieldchanged" });
	}

	/**
	 * A box is ticked only if the type supports the event and the mask shares that event's bits.
	 * With isInit true, afteradd and afterfieldchanged are forced off whatever the mask holds, so
	 * a freshly chosen type never starts with them ticked.
	 */
	private void initRaiseEventValue(FormRuleActionType type, int raiseEventType, boolean isInit) {
		this.getModel().setValue("fieldchanged", type.isSupportFieldChanged()
				&& (raiseEventType & RaiseEventType.FieldChanged.getValue()) != 0);
		this.getModel().setValue("load",
				type.isSupportInitialized() && (raiseEventType & RaiseEventType.Initialized.getValue()) != 0);
		this.getModel().setValue("add",
				type.isSupportItemAdded() && (raiseEventType & RaiseEventType.ItemAdded.getValue()) != 0);
		this.getModel().setValue("remove",
				type.isSupportItemRemoved() && (raiseEventType & RaiseEventType.ItemRemoved.getValue()) != 0);
		this.getModel().setValue("itemreset",
				type.isSupportItemReset() && (raiseEventType & RaiseEventType.ItemReset.getValue()) != 0);
		this.getModel().setValue("reset", type.isSupportReset() && (raiseEventType & RaiseEventType.Reset.getValue()) != 0);
		this.getModel().setValue("selectedrowchange",
				type.isSupportSelectRowChanged() && (raiseEventType & RaiseEventType.SelectRowChanged.getValue()) != 0);
		if (isInit) {
			this.getModel().setValue("afteradd", false);
			this.getModel().setValue("afterfieldchanged", false);
		} else {
			this.getModel().setValue("afteradd",
					type.isSupportAfterAdded() && (raiseEventType & RaiseEventType.AfterAdded.getValue()) != 0);
			this.getModel().setValue("afterfieldchanged", type.isSupportAfterFieldChanged() && (raiseEventType
					& RaiseEventType.AfterFieldChanged.getValue()) != 0);
		}

	}

	/**
	 * Builds the mask down from 1023, subtracting each event's value once when the type does not
	 * support it or its box is clear. For example, with only fieldchanged clear the result is 1023
	 * minus RaiseEventType.FieldChanged.getValue(). Each checkbox must hold a non-null Boolean,
	 * because the values are unboxed.
	 */
	private int getRaiseEventValue(FormRuleActionType type) {
		int raiseEventType = 1023;
		boolean isFieldChanged = (Boolean) this.getModel().getValue("fieldchanged");
		raiseEventType = !type.isSupportFieldChanged() || !isFieldChanged ? raiseEventType - RaiseEventType.FieldChanged.getValue()
				: raiseEventType;
		boolean isLoad = (Boolean) this.getModel().getValue("load");
		raiseEventType = !type.isSupportInitialized() || !isLoad
				? raiseEventType - RaiseEventType.Initialized.getValue()
				: raiseEventType;
		boolean isAdd = (Boolean) this.getModel().getValue("add");
		raiseEventType = !type.isSupportItemAdded() || !isAdd ? raiseEventType - RaiseEventType.ItemAdded.getValue()
				: raiseEventType;
		boolean isItemReset = (Boolean) this.getModel().getValue("itemreset");
		raiseEventType = !type.isSupportItemReset() || !isItemReset
				? raiseEventType - RaiseEventType.ItemReset.getValue()
				: raiseEventType;
		boolean isRemove = (Boolean) this.getModel().getValue("remove");
		raiseEventType = !type.isSupportItemRemoved() || !isRemove
				? raiseEventType - RaiseEventType.ItemRemoved.getValue()
				: raiseEventType;
		boolean isReset = (Boolean) this.getModel().getValue("reset");
		raiseEventType = !type.isSupportReset() || !isReset ? raiseEventType - RaiseEventType.Reset.getValue()
				: raiseEventType;
		boolean isSelectedRowChange = (Boolean) this.getModel().getValue("selectedrowchange");
		raiseEventType = !type.isSupportSelectRowChanged() || !isSelectedRowChange
				? raiseEventType - RaiseEventType.SelectRowChanged.getValue()
				: raiseEventType;
		boolean iaAfterAdd = (Boolean) this.getModel().getValue("afteradd");
		raiseEventType = !type.isSupportAfterAdded() || !iaAfterAdd ? raiseEventType - RaiseEventType.AfterAdded.getValue()
				: raiseEventType;
		boolean iaAfterFieldChange = (Boolean) this.getModel().getValue("afterfieldchanged");
		raiseEventType = !type.isSupportAfterFieldChanged() || !iaAfterFieldChange
				? raiseEventType - RaiseEventType.AfterFieldChanged.getValue()
				: raiseEventType;
		return raiseEventType;
	}

	/**
	 * Returns the first plugin of the child form that implements IBizRuleEditor, or null when none
	 * does; closeAndreturnData then skips validation and the editor config.
	 */
	private IBizRuleEditor getBizRuleEditor(IFormView editForm) {
		FormViewPluginProxy pluginProxy = (FormViewPluginProxy) editForm.getService(FormViewPluginProxy.class);
		IBizRuleEditor bizRuleEditor = null;
		for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
			if (plugin instanceof IBizRuleEditor) {
				bizRuleEditor = (IBizRuleEditor) plugin;
				break;
			}
		}

		return bizRuleEditor;
	}
}
