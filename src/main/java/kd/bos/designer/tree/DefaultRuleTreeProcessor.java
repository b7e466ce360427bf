/*
 * Builds the field tree that a rule-condition editor offers for picking fields. initTree reads the
 * custom parameters of the view's show parameter, such as metaType, context, propertyName,
 * InContainer and the design flags. From them it decides whether only bill-head fields are offered
 * and whether the tree comes from form or entity metadata. It then configures an entity build
 * option and a form build option together and hands them to FormTreeBuilder. For list or card
 * trigger containers it merges the entity tree with the other tree. isFromHeadField walks a
 * field's parent chain in entity metadata and records the id where the walk stops.
 */
package kd.bos.designer.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.property.clientrules.RuleTriggerContainer;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
 * Holds no instance state, so each initTree call works only from the view passed in.
 */
public class DefaultRuleTreeProcessor implements IRuleTreeProcessor {

	private static final String BTN_OK = "btnok";
	private static final String BTN_CANCEL = "btncancel";
	private static final String IN_CONTAINER = "InContainer";
	private static final String TYPE = "_Type_";
	private static final String CONTEXT = "context";
	private static final String FORM_META = "formmeta";
	/**
	 * Used only to log failures while locating the parent entity of a must-input field.
	 */
	private static final Log log = LogFactory.getLog(DefaultRuleTreeProcessor.class);

	@Override
	public TreeNode initTree(IFormView view) {
		Map<String, Object> params = view.getFormShowParameter().getCustomParams();
		Object triggerContainer = params.get("triggerContainer");
		// metaType is compared case-insensitively with "formmeta"; any other value, including
		// null, takes the entity-metadata path.
		String metaType = params.get("metaType") == null ? null : ((Object) params.get("metaType")).toString();
		TreeNode root = new TreeNode();
		boolean isProFormDesign = Boolean.parseBoolean((String) view.getFormShowParameter().getCustomParam("isproformdesign"));
		boolean isEntityDesign = Boolean.parseBoolean((String) view.getFormShowParameter().getCustomParam("isEntityDesign"));
		Object prop = params.get("propertyName");
		// 判断是否来源于必录设置
		boolean isFromMustInputCondition = false;
		// A propertyName of "MustInputCondition" hides flex fields and can make the entity holding
		// the edited field the current entity.
		if (prop instanceof String && "MustInputCondition".equals((String) prop)) {
			isFromMustInputCondition = true;
		}
		String mustInputParentId = "";
		// Any non-null InContainer value means the editor is embedded, so the buttons and
		// description panel are hidden and context is read as a flat list.
		boolean isInContainer = ((String) params.get("InContainer")) != null;
		if (isInContainer) {
			// 隐藏按钮栏
			String[] btnStr = { BTN_OK, BTN_CANCEL, "conditiondescript", "flexpanelap11" };
			view.setVisible(false, btnStr);

		}
		List<Map<String, Object>> context = null;
		boolean isOnlyHeader = true;
		boolean buildByForm = false;
		PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
		// Both options exclude multilingual text and basedata property fields; the entity option
		// feeds buildEntityFieldsTree and the form option feeds buildFormFieldTree.
		EntityFieldTreeBuildOption entityOption = new EntityFieldTreeBuildOption();
		entityOption.addInvalidClassTypes(MuliLangTextField.class);
		entityOption.addInvalidClassTypes(MuliLangTextProp.class);
		entityOption.addInvalidClassTypes(BasedataPropField.class);

		FormFieldTreeBuildOption formOption = new FormFieldTreeBuildOption();
		formOption.addInvalidClassTypes(MuliLangTextField.class);
		formOption.addInvalidClassTypes(MuliLangTextProp.class);
		formOption.addInvalidClassTypes(BasedataPropField.class);
		if (isProFormDesign) {
			formOption.addInvalidClassTypes(FlatFieldAp.class);
			entityOption.addInvalidClassTypes(FlatFieldAp.class);
		}
		// 必录处不要显示flexpanel字段
		if (isFromMustInputCondition) {
			entityOption.addInvalidClassTypes(FlexField.class);
			entityOption.addInvalidClassTypes(FlexProp.class);
			formOption.addInvalidClassTypes(FlexField.class);
			formOption.addInvalidClassTypes(FlexProp.class);
		}
		// Accumulator shared with isFromHeadField; when it is non-empty, its first entry overrides
		// the item id.
		ArrayList<String> currentItem = new ArrayList<>();

		String apType;
		EntryAp ap;
		// In form mode, context is a list of lists, and the first map of its third element
		// describes the selected control whose _Type_ decides the scope.
		if ("formmeta".equalsIgnoreCase(metaType)) {
			List<List<Map<String, Object>>> contextList = (List<List<Map<String, Object>>>) params.get("context");
			context = propertyEditHelper.getEntityMeta(view);
			if (contextList.size() >= 3 && contextList.get(2) != null) {
				apType = (String) ((List<Map<String, Object>>) contextList.get(2)).get(0).get("_Type_");
				if (StringUtils.isNotBlank(apType)) {
					// For example, "CardEntryRowAp" sets both flags, so the form tree is built,
					// while "EntryAp" sets both and is then reset by the next check, so the entity
					// tree with entry fields is built.
					if (apType.contains("EntryAp") || apType.contains("Mobile") || apType.startsWith("CardRow")
							|| apType.startsWith("CardEntryRow") || apType.contains("ReportListAp")
							|| apType.contains("ListGridViewAp")) {
						isOnlyHeader = false;
						buildByForm = true;
					}

					if (StringUtils.isNotBlank(apType)) {
						if (apType.contains("EntryAp") || apType.equals("MobileBillFormAp")) {
							buildByForm = false;
						}
					}
				}
			} else {
				// With fewer than three context elements, or a null third one, fields of all
				// entities are offered.
				isOnlyHeader = false;
			}
		} else {
			if (isInContainer) {
				// The embedded editor passes flat entity metadata directly and is never restricted
				// to the head.
				List<Map<String, Object>> contextEntitymeata = (List<Map<String, Object>>) params.get("context");
				context = contextEntitymeata;
				isOnlyHeader = false;
			} else {
				// The first element is the entity metadata and the second describes the selected
				// item; an item type ending in EntryEntity opens entry fields, except for
				// must-input conditions, which decide this below.
				List<List<Map<String, Object>>> contextEntitymeata = (List<List<Map<String, Object>>>) params.get("context");
				context = contextEntitymeata.get(0);

				apType = (String) contextEntitymeata.get(1).get(0).get("_Type_");
				if (StringUtils.isNotBlank(apType) && apType.endsWith("EntryEntity") && !isFromMustInputCondition) {
					isOnlyHeader = false;
				}
			}

			// A report form forces head-only scope here, though the must-input block that follows
			// can still clear it.
			if (Boolean.TRUE.equals(params.get("isReportForm"))) {
				isOnlyHeader = true;
			}

			try {
				// Two passes over the context find the field's ParentId and then that parent's
				// type; e.g. a parent map with _Type_ "EntryEntity" clears isOnlyHeader, and the
				// parent id later becomes the current entity.
				if (isFromMustInputCondition) {
					List<List<Map<String, Object>>> contextEntitymeata = (List<List<Map<String, Object>>>) params
							.get("context");

					apType = (String) contextEntitymeata.get(1).get(0).get("_Type_");
					String currentId = (String) contextEntitymeata.get(1).get(0).get("Id");
					if (StringUtils.isNotBlank(apType) && StringUtils.endsWith(apType, "Field")) {
						String parentType = "";
						Iterator contextIterator = context.iterator();
						while (contextIterator.hasNext()) {
							Map<String, Object> map = (Map<String, Object>) contextIterator.next();
							if (StringUtils.equals((String) map.get("Id"), currentId)) {
								mustInputParentId = (String) map.get("ParentId");
								break;
							}
						}
						contextIterator = context.iterator();
						while (contextIterator.hasNext()) {
							Map<String, Object> map = (Map<String, Object>) contextIterator.next();
							if (StringUtils.equals((String) map.get("Id"), mustInputParentId)) {
								parentType = (String) map.get("_Type_");
								if (StringUtils.isNotBlank(parentType) && StringUtils.endsWith(parentType, "EntryEntity")) {
									isOnlyHeader = false;
									break;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure from a wrongly shaped context is logged and ignored, keeping
				// whatever isOnlyHeader and mustInputParentId were set before it.
				log.error("isFromMustInputCondition error occurred.", e);
			}
		}

		// Scoping to a current entity happens only when the scope is not head-only and a designer
		// view exists or pro-form design is on; child entities are always excluded here.
		if (!isOnlyHeader && (propertyEditHelper.getDesignFormView(view) != null || isProFormDesign)) {
			boolean includeParentEntity = true;
			String itemId = propertyEditHelper.getItemId(view);
			if (isFromMustInputCondition && currentItem.size() != 0) {
				itemId = (String) currentItem.get(0);
			}
			// The selected control id is mapped: an EntryAp is replaced by its entry id so the
			// options name an entity, while card entry rows and card row panels drop parent-entity
			// fields.
			if ("formmeta".equalsIgnoreCase(metaType)) {
				List<Map<String, Object>> form = propertyEditHelper.getFormMeta(view);
				if (form != null) {
					FormMetadata formMeta = FormTreeBuilder.deserialzeFormMetadata(form);
					List<ControlAp<?>> aps = formMeta.getItems();
					Iterator apIterator = aps.iterator();
					while (apIterator.hasNext()) {
						ControlAp<?> controlAp = (ControlAp) apIterator.next();
						if (controlAp.getId().equals(itemId)) {
							if (controlAp instanceof EntryAp) {
								ap = (EntryAp) controlAp;
								itemId = ap.getEntryId();
							} else if (controlAp instanceof CardEntryRowAp || controlAp instanceof CardRowPanelAp) {
								includeParentEntity = false;
							}
							break;
						}
					}
				}
			}

			// 必录条件字段所在的实体作为当前实体
			if (StringUtils.isNotBlank(mustInputParentId)) {
				itemId = mustInputParentId;
			}

			entityOption.setCurrentEntity(itemId);
			entityOption.setIncludeChildEntity(false);
			entityOption.setIncludeParentEntity(includeParentEntity);
			formOption.setCurrentEntityId(itemId);
			formOption.setIncludeChildEntity(false);
			formOption.setIncludeParentEntity(includeParentEntity);

			// Pro-form design takes its scope straight from the entityItemId, itemId and
			// includeParentEntity parameters, overriding the values set just above; a missing
			// includeParentEntity parses as false.
			if (isProFormDesign) {
				entityOption.setCurrentEntity(
						(String) view.getFormShowParameter().getCustomParam("entityItemId"));
				entityOption.setIncludeParentEntity(Boolean
						.parseBoolean((String) view.getFormShowParameter().getCustomParam("includeParentEntity")));
				formOption.setCurrentEntityId((String) view.getFormShowParameter().getCustomParam("itemId"));
				formOption.setIncludeParentEntity(Boolean
						.parseBoolean((String) view.getFormShowParameter().getCustomParam("includeParentEntity")));
			}
		} else if (!isOnlyHeader && (propertyEditHelper.getDesignFormView(view) != null || isEntityDesign)) {
			// Reached only for entity design without a designer view; the itemId parameter becomes
			// the current entity.
			boolean includeParentEntity = true;
			String itemId = (String) view.getFormShowParameter().getCustomParam("itemId");
			entityOption.setCurrentEntity(itemId);
			entityOption.setIncludeChildEntity(false);
			entityOption.setIncludeParentEntity(includeParentEntity);
			formOption.setCurrentEntityId(itemId);
			formOption.setIncludeChildEntity(false);
			formOption.setIncludeParentEntity(includeParentEntity);
		}

		// Custom design may still lift this head-only restriction below.
		entityOption.setOnlyBillHead(isOnlyHeader);
		formOption.setOnlyBillHead(isOnlyHeader);
		if ("formmeta".equalsIgnoreCase(metaType)) {
			List<Map<String, Object>> formMetas = propertyEditHelper.getFormMeta(view);
			List<Map<String, Object>> entityMetas = propertyEditHelper.getEntityMeta(view);
			if (isProFormDesign) {
				// Pro-form design replaces the helper's metadata with lists parsed from the
				// proFormStr and proEntityStr JSON parameters.
				String formStr = (String) view.getFormShowParameter().getCustomParam("proFormStr");
				String entityStr = (String) view.getFormShowParameter().getCustomParam("proEntityStr");
				formMetas = (List<Map<String, Object>>) SerializationUtils.fromJsonStringToList(formStr, Map.class);
				entityMetas = (List<Map<String, Object>>) SerializationUtils.fromJsonStringToList(entityStr, Map.class);
			}

			boolean isCustomDesign = Boolean.parseBoolean((String) params.get("isCustomDesign"));
			// Custom design reads form metadata from the first context element and entity metadata
			// from entityMeta, which also becomes the context, and lifts the head-only restriction
			// on both options.
			if (isCustomDesign) {
				List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>) params.get("context");
				if (formContext != null) {
					formMetas = formContext.get(0);
				}

				entityMetas = (List<Map<String, Object>>) params.get("entityMeta");
				context = entityMetas;
				entityOption.setOnlyBillHead(false);
				entityOption.setIncludeChildEntity(false);
				entityOption.setCurrentEntity((String) view.getFormShowParameter().getCustomParam("itemId"));
				formOption.setOnlyBillHead(false);
				formOption.setIncludeChildEntity(false);
				formOption.setCurrentEntityId((String) view.getFormShowParameter().getCustomParam("itemId"));

			}

			TreeNode otherNode = null;
			// The entity tree is built from context, not entityMetas; a null entityMetas forces
			// the form tree instead.
			if (!buildByForm && entityMetas != null) {
				otherNode = FormTreeBuilder.buildEntityFieldsTree(context, entityOption);
			} else {
				otherNode = FormTreeBuilder.buildFormFieldTree(formMetas, entityMetas, formOption);
			}

			// For list or card containers, children of the other tree are appended to the entity
			// tree; e.g. root children A,B plus C give A,B,C, and an empty root adopts the other
			// list as is.
			if (RuleTriggerContainer.List.toString().equals(triggerContainer)
					|| RuleTriggerContainer.Card.toString().equals(triggerContainer)) {
				root = FormTreeBuilder.buildEntityFieldsTree(context, entityOption);
				if (otherNode != null && otherNode.getChildren() != null) {
					if (root.getChildren() == null) {
						root.setChildren(otherNode.getChildren());
					} else {
						((List<TreeNode>) root.getChildren()).addAll(otherNode.getChildren());
					}
				}
			} else {
				root = otherNode;
			}
		} else {
			// Entity-metadata mode uses only the entity option; the form option is left unused.
			root = FormTreeBuilder.buildEntityFieldsTree(context, entityOption);
		}

		return root;
	}

	/**
	 * 是否表头字段
	 */
	private boolean isFromHeadField(EntityMetadata entityMetadata, String item, ArrayList<String> currentItem) {
		Field field = entityMetadata.getFieldById(item);
		if (field != null) {
			return this.isFromHeadField(entityMetadata, field.getParentId(), currentItem);
		}

		EntryEntity entry = entityMetadata.getEntryById(item);
		currentItem.add(item);

		if (entry instanceof EntryEntity) {
			return false;
		}

		return true;

	}
}
