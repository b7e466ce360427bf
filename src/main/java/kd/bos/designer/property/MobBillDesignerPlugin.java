/*
 * Builds and edits the mobile layout of a bill inside a sub-designer, starting from the PC bill's
 * entity metadata. loadData pulls the bill's Id, Key and entity items out of the incoming data and
 * passes them to createMobFormMetadata. That method either starts a fresh MobileBillFormModel
 * template or deserializes saved form metadata, then removes entity items a mobile bill cannot
 * show and binds the entity. It then assembles the map the designer opens, copying Inherit flags
 * back from the source maps. Clicking OK sends the edited formmeta and the caller's itemId,
 * metaType and propertyName back to the parent view.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.designer.AbstractFormDesignerPlugin;
import kd.bos.designer.FormDesignerPlugin;
import kd.bos.designer.ISubDesginer;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.AfterAddControlEvent;
import kd.bos.form.control.events.AfterAddControlListener;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.isv.ISVService;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 手机移动端界面插件
 */
@SdkPublic
@SuppressWarnings("unchecked")
public class MobBillDesignerPlugin extends AbstractFormDesignerPlugin implements ISubDesginer, AfterAddControlListener {

	/**
	 * Returned by getDesignerKey; returnData also reads the control with this same key.
	 */
	private static final String MOB_BILL_DESIGNER = "subformdesigner";

	private static final String ITEMS = "Items";

	/**
	 * Set only by loadData when it receives list data; key is later used by the preview button, so
	 * it stays null if loadData never took the list branch.
	 */
	private String id;
	private String key;

	/**
	 * Listens on the main "formdesigner" control, not the sub-designer, so afterAddControl runs
	 * for controls added there.
	 */
	public void registerListener(EventObject arg0) {
		final FormDesigner designer = (FormDesigner) getView().getControl("formdesigner");
		designer.addAfterAddControlListener(this);
	}

	@Override
	protected String getDesignerKey() {
		return MOB_BILL_DESIGNER;
	}

	/**
	 * Expects data to be a two-element list: element 0 is a list whose first map holds Id and Key,
	 * and element 1 is the entity Items list. Any other data yields an empty map and opens
	 * nothing. value counts as saved mobile form metadata only when it is a Map; otherwise
	 * createMobFormMetadata gets null and builds from the template.
	 */
	public Map<String, Object> loadData(FormDesigner subdesigner, Object data, String propertyname, Object value, String lang) {
		Map<String, Object> tempData = null;
		if (data instanceof List) {
			Map<String, Object> entitymeta = new HashMap<String, Object>();

			// Wraps the items in a map typed "EntityMetadata" so the template can deserialize it
			// like stored entity metadata.
			entitymeta.put(ITEMS, ((List<Object>) data).get(1));
			entitymeta.put("_Type_", "EntityMetadata");
			Map<String, Object> formmeta = null;
			if (value instanceof Map) {
				formmeta = (Map<String, Object>) value;
			}
			Map<String, Object> item = (Map<String, Object>) ((List) ((List) data).get(0)).get(0);
			this.id = (String) item.get("Id");
			// The mobile form key comes from the PC key, e.g. Key "bill01" becomes "bill01_mob",
			// while the Id is reused unchanged.
			this.key = ((String) item.get("Key")) + "_mob";
			subdesigner.resetSideBar(new String[] { "entitytree", "outline", "toolbox" });
			tempData = createMobFormMetadata(this.id, this.key, formmeta, entitymeta, lang);
			subdesigner.open("MobileBillFormModel", tempData);
			// localeItemProps is removed before the map is returned, so callers get only the
			// designer payload.
			subdesigner.sendMulLangProperty((Map) tempData.remove("localeItemProps"));
		} else {
			tempData = new HashMap<String, Object>();
		}
		return tempData;
	}

	/**
	 * Returns the payload the sub-designer opens: entity tree, serialized entity and form
	 * metadata, built controls, and flags such as islayout=true and isPC=false.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> createMobFormMetadata(String id, String key, Map<String, Object> srcFormmeta,
			Map<String, Object> srcEntityMeta, String lang) {
		IFormTemplate template = FormTemplateFactory.createTemplate("MobileBillFormModel");
		FormMetadata formMeta = null;
		boolean needInitialJsPlugin = false;
		// No saved layout, so the template's form is used with a column-direction root, and it is
		// marked for an initial JS plugin.
		if (srcFormmeta == null) {
			formMeta = template.getFormMetadata();
			formMeta.setModelType("MobileBillFormModel");

			FormAp rootAp = (FormAp) formMeta.getRootAp();
			rootAp.setDirection("column");
			needInitialJsPlugin = true;
		} else {
			formMeta = (FormMetadata) template.deserializeFromMap(srcFormmeta, null);
		}
		// Id and key always replace whatever the saved metadata held.
		formMeta.setId(id);
		formMeta.setKey(key);
		((FormAp) formMeta.getRootAp()).setLanguage(lang);
		// The form name is filled in only when it is empty, from the first entity item's Name. A
		// String is wrapped for the current language, a LocaleString is used as is, and any other
		// type leaves the name null.
		if (null == ((FormAp) formMeta.getRootAp()).getName() && null != srcEntityMeta) {
			List<Map<String, Object>> items = (List<Map<String, Object>>) srcEntityMeta.get(ITEMS);
			if (null != items && !items.isEmpty()) {
				Map<String, Object> item0 = items.get(0);
				if (null != item0) {
					Object name0 = item0.get("Name");
					if (name0 instanceof String) {
						((FormAp) formMeta.getRootAp()).setName(new LocaleString(lang, name0));
					} else if (name0 instanceof LocaleString) {
						((FormAp) formMeta.getRootAp()).setName((LocaleString) name0);
					}
				}
			}
		}
		// Runs after the name is set, because addJsPlugin copies the root's name into the plugin's
		// SourceName.
		if (needInitialJsPlugin) {
			addJsPlugin(formMeta.getRootAp(), "_mob_");
		}
		// 去除移动单据不支持的实体项（树形分录及其下级、JsonSubEntryEntity）
		Map<String, Object> srcEntityMetaClone = new HashMap<String, Object>();
		// Copies the map and the Items list so removeNoSupportObject filters the copy and leaves
		// the caller's list untouched; the item maps themselves are shared.
		if (srcEntityMeta != null) {
			srcEntityMetaClone.putAll(srcEntityMeta);
		}
		if (srcEntityMeta != null && srcEntityMeta.get(ITEMS) != null) {
			ArrayList entityItemsClone = new ArrayList();
			ArrayList entityItems = (ArrayList) srcEntityMeta.get(ITEMS);
			entityItemsClone.addAll(entityItems);
			removeNoSupportObject(entityItemsClone);
			srcEntityMetaClone.put(ITEMS, entityItemsClone);
		}
		// Deserialized from the filtered copy, so unsupported entries never reach the mobile
		// entity.
		EntityMetadata entityMeta = (EntityMetadata) template.deserializeFromMap(srcEntityMetaClone, null);

		// The entity metadata id and the form's entity id are both set to the root entity's id,
		// which keeps the form bound to that entity.
		entityMeta.setId(entityMeta.getRootEntity().getId());

		formMeta.setEntityId((String) entityMeta.getRootEntity().getId());

		formMeta.bindEntityMetadata(entityMeta);

		Map<String, Object> tMap = new HashMap(8);
		tMap.put("entityreadonly", Boolean.valueOf(true));
		tMap.put("entitytree", entityMeta.buildDesgnerTree());
		tMap.put("id", formMeta.getId());

		// Inherit flags are restored against the filtered copy, so only items that survived
		// filtering are matched.
		tMap.put("entitymeta", fillBackInheritPropertyEntity(srcEntityMetaClone, template.serializeToMap(entityMeta)));
		tMap.put("ui", formMeta.builderDesgnerControls());

		tMap.put("billentityid", formMeta.getId());

		// Main designer content supplies devType and EnableGlobalExtLimits. The flag is copied
		// only when it is a Boolean, and devType only when it is non-blank.
		Map<String, Object> formDesigner = ((FormDesigner) getView().getControl("formdesigner")).getContent();

		Map<String, Object> newFormMeta = fillBackInheritProperty(srcFormmeta, template.serializeToMap(formMeta));
		if ((formDesigner != null) && (StringUtils.isNotBlank(formDesigner.get("devType")))) {
			newFormMeta.put("DevType", formDesigner.get("devType"));
		}
		if ((formDesigner != null)
				&& ((((Map) formDesigner.get("formmeta")).get("EnableGlobalExtLimits") instanceof Boolean))) {
			newFormMeta.put("EnableGlobalExtLimits", ((Map) formDesigner.get("formmeta")).get("EnableGlobalExtLimits"));
		}
		String pageIsv = "";
		// Owner ISV of the form is read from the cached bos_formmeta record with this id; when
		// there is no record, Isv is set to an empty string.
		DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(formMeta.getId(), "bos_formmeta",
				"isv");
		if (object != null) {
			pageIsv = object.getString("isv");
		}
		newFormMeta.put("Isv", pageIsv);
		tMap.put("formmeta", newFormMeta);
		tMap.put("islayout", Boolean.valueOf(true));
		tMap.put("isPC", Boolean.valueOf(false));
		// Unlike Isv in formmeta, which is the page owner, this is the ISV of the current
		// environment.
		tMap.put("isv", ISVService.getISVInfo().getId());

		// Locale items cached on the page as JSON. Only its "form" list is used: language values
		// are restored onto the form, and then each control's Height and Width are extracted for
		// loadData to send.
		String localeItemsStr = (String) getPageCache().get("localeItems");
		if (StringUtils.isNotBlank(localeItemsStr)) {
			Map<String, Object> localeItemMap = (Map<String, Object>) SerializationUtils.fromJsonString(localeItemsStr,
					Map.class);
			Object formLocaleItems = localeItemMap.get("form");
			if ((formLocaleItems instanceof List)) {
				restoreLang(formMeta, (List) formLocaleItems, lang);

				Map<String, Map<String, Object>> localeItemProps = extractControlAttribute(ControlAp.class,
						formMeta.getItems(), Arrays.asList(new String[] { "Height", "Width" }));
				tMap.put("localeItemProps", localeItemProps);
			}
		}

		return tMap;
	}

	/**
	 * Adds a JS plugin only when the page cache flag fromDesigner parses as true, and only when
	 * view and cache exist. RowKey is the current plugin count, so the first plugin gets 0. The
	 * class name is formmetaId + prefix + short UUID, e.g. "F1" + "_mob_" + "ab12" gives
	 * "F1_mob_ab12".
	 */
	private void addJsPlugin(FormAp formAp, String classNamePrefix) {
		if ((null == getView()) || (null == getPageCache())) {
			return;
		}
		String fromDesigner = (String) getPageCache().get("fromDesigner");
		if ((StringUtils.isNotBlank(fromDesigner)) && (Boolean.parseBoolean(fromDesigner))) {
			Plugin designJsPlugin = new Plugin();
			if (formAp.getJsPlugins() == null) {
				formAp.setJsPlugins(new ArrayList(1));
			}
			designJsPlugin.setRowKey(formAp.getJsPlugins().size());
			designJsPlugin.setEnabled(true);
			designJsPlugin.setFpk(Uuid8.generateShortUuid());
			String formId = (String) getView().getPageCache().get("formmetaId");
			String className = formId + classNamePrefix + designJsPlugin.getFpk();
			designJsPlugin.setClassName(className);
			designJsPlugin.setSourceNumber(formAp.getKey());
			designJsPlugin.setSourceName(formAp.getName());
			formAp.getJsPlugins().add(designJsPlugin);
		}
	}

	/**
	 * For entity metadata, runs the base Inherit fill and then also restores Inherit on operation
	 * validations.
	 */
	private Map<String, Object> fillBackInheritPropertyEntity(Map<String, Object> originMeta,
			Map<String, Object> needFillMeta) {
		Map<String, Object> meta = super.fillBackInheritProperty(originMeta, needFillMeta);
		meta = fillBackInheritOperationProperty(originMeta, meta);
		return meta;
	}

	/**
	 * 回填操作信息中校验项的继承属性
	 */
	private Map<String, Object> fillBackInheritOperationProperty(Map<String, Object> originMeta,
			Map<String, Object> needFillMeta) {
		if ((null == originMeta) || (originMeta.isEmpty())) {
			return needFillMeta;
		}
		if ((null == needFillMeta) || (needFillMeta.isEmpty())) {
			return needFillMeta;
		}
		if ((null == originMeta) || (originMeta.isEmpty()) || (null == needFillMeta) || (needFillMeta.isEmpty())) {
			return needFillMeta;
		}
		// Only the first item, the root entity, is searched for Operations.
		List<Map<String, Object>> originItems = (List<Map<String, Object>>) originMeta.get("Items");
		List<Map<String, Object>> needFillItems = (List<Map<String, Object>>) needFillMeta.get("Items");
		if ((null == originItems) || (originItems.isEmpty()) || (null == needFillItems) || (needFillItems.isEmpty())) {
			return needFillMeta;
		}
		if ((originItems.get(0) == null) || (needFillItems.get(0) == null)) {
			return needFillMeta;
		}
		// Keyed by validation Id, and stays empty when the source has no operations.
		Map<String, Boolean> inheritMap = new HashMap(16);
		Map<String, Object> content = (Map<String, Object>) originItems.get(0);
		List<Map<String, Object>> operations = (List<Map<String, Object>>) content.get("Operations");
		if ((operations != null) && (!operations.isEmpty()))
			inheritMap = getOpInheritMap(operations);
		fillOpInherit(needFillMeta, inheritMap);
		return needFillMeta;
	}

	/**
	 * Collects validation Id to Inherit across all operations; entries with a blank Id or no
	 * Inherit are skipped, and when an Id repeats the last one wins.
	 */
	private Map<String, Boolean> getOpInheritMap(List<Map<String, Object>> operations) {
		Map<String, Boolean> inheritMap = new HashMap();
		if (operations == null) {
			return inheritMap;
		}
		for (Map<String, Object> op : operations) {
			List<Map<String, Object>> validations = (List<Map<String, Object>>) op.get("Validations");
			if (validations != null) {
				for (Map<String, Object> validation : validations) {
					String id = (String) validation.get("Id");
					Boolean inherit = (Boolean) validation.get("Inherit");
					if ((StringUtils.isNotBlank(id)) && (null != inherit)) {
						inheritMap.put(id, inherit);
					}
				}
			}
		}
		return inheritMap;
	}

	/**
	 * Overwrites Inherit only on validations whose Id appears in the map; all other validations
	 * keep their serialized value.
	 */
	private void fillOpInherit(Map<String, Object> meta, Map<String, Boolean> inheritMap) {
		if (meta == null) {
			return;
		}
		List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get("Items");
		if (items == null) {
			return;
		}
		List<Map<String, Object>> operations = (List<Map<String, Object>>) ((Map) items.get(0)).get("Operations");
		if (operations == null) {
			return;
		}
		for (Map<String, Object> op : operations) {
			List<Map<String, Object>> validations = (List<Map<String, Object>>) op.get("Validations");
			if (validations != null) {
				for (Map<String, Object> validation : validations) {
					String id = (String) validation.get("Id");
					if ((StringUtils.isNotBlank(id)) && (inheritMap.containsKey(id))) {
						validation.put("Inherit", inheritMap.get(id));
					}
				}
			}
		}
	}

	/**
	 * 去除移动端不支持的实体项（树形分录及其下级、JsonSubEntryEntity）
	 */
	private void removeNoSupportObject(ArrayList entityItems) {
		// Removal runs in three passes over the same list. First, tree entries (type compared
		// case-insensitively) and JsonSubEntryEntity items (exact case). Second, non-subentry
		// items whose ParentId is a tree entry, plus SubEntryEntity items whose ParentEntryId is a
		// tree entry, whose Ids are collected. Third, items whose ParentId is one of those
		// subentries. Example: tree entry T, field F with ParentId T, subentry S with
		// ParentEntryId T, field G with ParentId S: all four are removed.
		if (CollectionUtils.isEmpty(entityItems)) {
			return;
		}
		List<Object> needRemoveObjectList = new ArrayList<Object>();
		Set<String> treeEntryKeySet = new HashSet<String>();// 定义存放树形分录ID信息的集合
		Set<String> subEntryKeySet = new HashSet<String>();
		for (Object object : entityItems) {
			if (object instanceof Map) {
				String type = (String) ((Map) object).get("_Type_");
				if ("TreeEntryEntity".equalsIgnoreCase(type)) {
					needRemoveObjectList.add(object);
					treeEntryKeySet.add((String) ((Map) object).get("Id"));
				}
				if ("JsonSubEntryEntity".equals(type)) {
					needRemoveObjectList.add(object);
				}
			}
		}
		// 如果存在树形分录集合
		if (CollectionUtils.isNotEmpty(treeEntryKeySet)) {
			for (Object object : entityItems) {
				if (object instanceof Map) {
					String type = (String) ((Map) object).get("_Type_");
					if (!"SubEntryEntity".equalsIgnoreCase(type)) {
						if (treeEntryKeySet.contains((String) ((Map) object).get("ParentId"))) {
							needRemoveObjectList.add(object);
						}
					}
					if ("SubEntryEntity".equalsIgnoreCase(type)) {
						if (treeEntryKeySet.contains((String) ((Map) object).get("ParentEntryId"))) {
							needRemoveObjectList.add(object);
							subEntryKeySet.add((String) ((Map) object).get("Id"));
						}
					}
				}
			}
		}
		if (CollectionUtils.isNotEmpty(subEntryKeySet)) {
			for (Object object : entityItems) {
				if ((object instanceof Map) && (subEntryKeySet.contains((String) ((Map) object).get("ParentId")))) {
					needRemoveObjectList.add(object);
				}
			}
		}
		// Removal is deferred until all passes finish, so the for-each loops never modify the list
		// they iterate. An item listed twice is simply removed once.
		entityItems.removeAll(needRemoveObjectList);
	}

	/**
	 * For form metadata, runs the base Inherit fill and then restores Inherit on form plugins and
	 * JS plugins.
	 */
	protected Map<String, Object> fillBackInheritProperty(Map<String, Object> originMeta,
			Map<String, Object> needFillMeta) {
		Map<String, Object> meta = super.fillBackInheritProperty(originMeta, needFillMeta);
		meta = fillBackFormPluginInherit(originMeta, meta);
		return meta;
	}

	private Map<String, Object> fillBackFormPluginInherit(Map<String, Object> originMeta,
			Map<String, Object> needFillMeta) {
		if ((null == originMeta) || (originMeta.isEmpty())) {
			return needFillMeta;
		}
		if ((null == needFillMeta) || (needFillMeta.isEmpty())) {
			return needFillMeta;
		}
		Map<String, Boolean> inheritPlugins = new HashMap();
		if ((null == originMeta) || (originMeta.isEmpty())) {
			return needFillMeta;
		}
		if ((null == needFillMeta) || (needFillMeta.isEmpty())) {
			return needFillMeta;
		}
		List<Map<String, Object>> originItems = (List<Map<String, Object>>) originMeta.get("Items");
		List<Map<String, Object>> needFillItems = (List<Map<String, Object>>) needFillMeta.get("Items");
		if ((null == originItems) || (originItems.isEmpty()) || (null == needFillItems) || (needFillItems.isEmpty())) {
			return needFillMeta;
		}
		if ((originItems.get(0) == null) || (needFillItems.get(0) == null)) {
			return needFillMeta;
		}
		// The first item is the root form ap that carries Plugins and JsPlugins.
		Map<String, Object> originAp = (Map<String, Object>) originItems.get(0);
		Map<String, Object> needFillAp = (Map<String, Object>) needFillItems.get(0);
		if ((originAp.get("Plugins") == null) || (needFillAp.get("Plugins") == null)) {
			return needFillMeta;
		}
		// Server plugins are matched by ClassName. Inherit counts when it is Boolean true or the
		// string "true"; a missing value becomes "null", which parses as false.
		for (Map<String, Object> originplugin : (List<Map<String, Object>>) originAp.get("Plugins")) {
			if (Boolean.parseBoolean(String.valueOf(originplugin.get("Inherit")))) {
				inheritPlugins.put(String.valueOf(originplugin.get("ClassName")), Boolean.valueOf(true));
			}
		}
		for (Map<String, Object> needFillPlugin : (List<Map<String, Object>>) needFillAp.get("Plugins")) {
			String className = String.valueOf(needFillPlugin.get("ClassName"));
			if ((inheritPlugins.containsKey(className)) && ((Boolean) inheritPlugins.get(className)).booleanValue()) {
				needFillPlugin.put("Inherit", Boolean.valueOf(true));
			}
		}
		// JS plugins are matched by FPK instead of class name, because generated JS plugins each
		// have their own short UUID.
		Map<String, Boolean> inheritJsPlugins = new HashMap(8);
		if ((originAp.get("JsPlugins") == null) || (needFillAp.get("JsPlugins") == null)) {
			return needFillMeta;
		}
		for (Map<String, Object> originjsPlugin : (List<Map<String, Object>>) originAp.get("JsPlugins")) {
			if (Boolean.parseBoolean(String.valueOf(originjsPlugin.get("Inherit")))) {
				inheritJsPlugins.put(String.valueOf(originjsPlugin.get("FPK")), Boolean.valueOf(true));
			}
		}
		for (Map<String, Object> needFillJsPlugin : (List<Map<String, Object>>) needFillAp.get("JsPlugins")) {
			String jsFPK = String.valueOf(needFillJsPlugin.get("FPK"));
			if ((inheritJsPlugins.containsKey(jsFPK)) && ((Boolean) inheritJsPlugins.get(jsFPK)).booleanValue()) {
				needFillJsPlugin.put("Inherit", Boolean.valueOf(true));
			}
		}
		return needFillMeta;
	}

	/**
	 * OK returns the edited metadata; preview uses the key set in loadData with the mobile model
	 * type.
	 */
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		if ("btnok".equals(c.getKey()))
			returnData();
		else if ("btnpreview".equals(c.getKey()))
			preview(this.key, "MobileBillFormModel");
	}

	/**
	 * Language cannot be set in the mobile designer: the user gets a tip and the base handler is
	 * skipped; every other property goes to the base handler.
	 */
	public void click(PropertyEvent e) {
		if ("Language".equals(e.getPropertName())) {
			getView().showTipNotification(ResManager.loadKDString("请到PC表单页面下进行语言设置。", "MobBillDesignerPlugin_1",
					"bos-designer-plugin", new Object[0]));
			return;
		}
		super.click(e);
	}

	/**
	 * Tells property editors opened here that they serve a mobile form.
	 */
	protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
		showParameter.setCustomParam("isPC", Boolean.valueOf(false));
	}

	/**
	 * A String result is shown as a tip and the form stays open; any other result, including
	 * Boolean false, goes to the parent and the form closes.
	 */
	private void returnData() {
		FormDesigner designer = (FormDesigner) getView().getControl("subformdesigner");
		Object v = getReturnData(designer, getView().getFormShowParameter().getCustomParams());

		if ((v instanceof String)) {
			getView().showTipNotification((String) v);
		} else {
			getView().returnDataToParent(v);
			getView().close();
		}
	}

	private String validateItem(Map<String, Object> map) {
		return "";
	}

	/**
	 * Returns Boolean false when the designer has no content. Otherwise the formmeta is serialized
	 * to JSON and parsed back, so the value sent is a new map built from the JSON, together with
	 * the caller's itemId, metaType and propertyName.
	 */
	public Object getReturnData(FormDesigner subdesigner, Map<String, Object> params) {
		if (subdesigner.getContent() == null)
			return Boolean.valueOf(false);
		Map<String, Object> map = (Map<String, Object>) ((Map) subdesigner.getContent()).get("formmeta");
		String metastr = SerializationUtils.toJsonString(map);

		String validate = validateItem(map);
		if (!validate.equals("")) {
			return validate;
		}
		Map<String, Object> para = new HashMap();
		para.put("itemId", params.get("itemId"));
		para.put("metaType", params.get("metaType"));
		para.put("propertyName", params.get("propertyName"));
		para.put("value", SerializationUtils.fromJsonString(metastr, Map.class));
		return para;
	}

	/**
	 * A new FormDesignerPlugin is created for each event, so the shared add-control handling runs
	 * with no state carried between calls.
	 */
	public void afterAddControl(AfterAddControlEvent event) {
		FormDesignerPlugin plugin = new FormDesignerPlugin();
		plugin.setViewNoModelListener(getView());
		plugin.afterAddControl(event);
	}
}
