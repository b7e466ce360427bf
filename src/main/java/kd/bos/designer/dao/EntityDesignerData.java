/*
 * Prepares entity designer content for saving and loading. Before saving, it makes sure the
 * content holds a serialized form metadata map, built either from the previous content or from a
 * model-type template. It then copies the main entity's name, key, inherit flag and extend flag
 * onto the entity metadata, the form metadata, the form's first item and the caption, and only
 * then calls the base save. Loading reverses the flag copy, so the designer sees both flags on the
 * main entity. checkFieldKey runs after the base key checks and validates the key of every entity
 * item.
 */
package kd.bos.designer.dao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.devlang.IDevLangMetadataDao;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;

public class EntityDesignerData extends DesignerData {
	private static final String ENTITY_META = "entitymeta";

	private static final String ITEMS = "Items";

	private static final String NAME = "Name";

	private static final String KEY = "Key";

	private static final String CAPTION = "caption";

	private static final String ENABLE_INHERIT_PROPERTY = "EnableInheritProperty";

	private static final String ENABLE_EXTEND_PROPERTY = "EnableExtendProperty";

	/**
	 * Assumes content holds an entitymeta map whose Items list is non-empty and whose first
	 * element is the main entity; a missing or empty list throws before the base save is reached.
	 */
	@Override
	protected Map<String, Object> saveDesignMetadata(Map<String, Object> content,
			Map<String, Object> oldContent, boolean isDraft) {
		Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
		if (formMeta == null) {
			String modelType = (String) content.get("modelType");
			FormMetadata formMetaData = null;
			// With previous content, the stored metadata converted for modelType is reused as the
			// form; the cast requires convertTo to yield a FormMetadata.
			if (oldContent != null) {
				AbstractMetadata oldMetadata = convertTo(oldContent, modelType);
				formMetaData = (FormMetadata) oldMetadata;
			} else {
				// Without previous content, a fresh form comes from the template picked by
				// FormTemplateFactory, so an unlisted modelType gets the dynamic form template.
				IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
				formMetaData = template.getFormMetadata();
				// 更新formMetadata的name，id，entityId，key
				Map<String, Object> entityMeta = (Map<String, Object>) content.get(ENTITY_META);
				formMetaData.setName(new LocaleString(
						(String) entityMeta.get(EntityDesignerData.NAME)));
				// The entity's Id becomes both the form id and its entity id, which ties the new
				// form to this entity.
				String entityId = (String) entityMeta.get("Id");
				formMetaData.setId(entityId);
				formMetaData.setEntityId(entityId);
				// The form key is read from the first entity item; the casts require Items to be
				// an ArrayList of LinkedHashMap entries.
				String key = (String) ((LinkedHashMap<String, Object>) ((ArrayList<Object>) (entityMeta
						.get(EntityDesignerData.ITEMS))).get(0)).get(EntityDesignerData.KEY);
				formMetaData.setKey(key);
				// 更新formmetadata的isv
				String currentIsv = ISVService.getISVInfo().getId();
				formMetaData.setIsv(currentIsv);
				formMetaData.setBizappId((String) entityMeta.get("BizappId"));
			}
			// The form is turned into a plain map with a binder for the same model type, so it can
			// sit in content beside the map-based entitymeta.
			DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType));
			DcJsonSerializer ser = new DcJsonSerializer(binder);

			formMeta = (Map<String, Object>) ser.serializeToMap(formMetaData, null);
			content.put("formmeta", formMeta);
		}
		// 把主实体的标识、名称同步到实体元数据、表单元数据和标题
		Map<String, Object> entityMeta = (Map<String, Object>) content.get(ENTITY_META);
		List<Map<String, Object>> arrayList = (List<Map<String, Object>>) entityMeta
				.get(EntityDesignerData.ITEMS);
		// The first Items entry is the main entity, whose name and key win over the other copies
		// below.
		Map<String, Object> mainEntity = arrayList.get(0);
		{
			List<Map<String, Object>> formMetaItems = null;
			Map<String, Object> formAp = null;
			formMetaItems = (List<Map<String, Object>>) formMeta.get(EntityDesignerData.ITEMS);
			// formAp is the first form item; the null checks below only cover a null element, and
			// an empty list still throws here.
			formAp = formMetaItems.get(0);

			String mainEntityName = (String) mainEntity.get(EntityDesignerData.NAME);
			if (StringUtils.isNotBlank(mainEntityName)) {
				String entityMetaName = (String) entityMeta.get(EntityDesignerData.NAME);
				String formMetaName = (String) formMeta.get(EntityDesignerData.NAME);
				String caption = (String) content.get(CAPTION);

				// Comparisons ignore case, so a name that differs only in case, such as Order
				// against order, is left as it is rather than overwritten.
				if (!StringUtils.equalsIgnoreCase(mainEntityName, entityMetaName)) {
					entityMeta.put(EntityDesignerData.NAME, mainEntityName);
				}

				if (!StringUtils.equalsIgnoreCase(mainEntityName, formMetaName)) {
					formMeta.put(EntityDesignerData.NAME, mainEntityName);
					if (formAp != null) {
						formAp.put(EntityDesignerData.NAME, mainEntityName);
					}
				}
				
				// The caption follows the main entity name under the same case-insensitive rule.
				if(!StringUtils.equalsIgnoreCase(mainEntityName, caption)) {
					content.put(CAPTION, mainEntityName);
				}
				
			}

			String mainEntityKey = (String) mainEntity.get(EntityDesignerData.KEY);
			// A blank main entity key skips all key syncing, so the earlier keys stay in place.
			if (StringUtils.isNotBlank(mainEntityKey)) {
				String entityMetaKey = (String) entityMeta.get(EntityDesignerData.KEY);
				String formMetaKey = (String) formMeta.get(EntityDesignerData.KEY);

				if (!StringUtils.equalsIgnoreCase(mainEntityKey, entityMetaKey)) {
					entityMeta.put(EntityDesignerData.KEY, mainEntityKey);
				}

				if (!StringUtils.equalsIgnoreCase(mainEntityKey, formMetaKey)) {
					formMeta.put(EntityDesignerData.KEY, mainEntityKey);
					if (formAp != null) {
						formAp.put(EntityDesignerData.KEY, mainEntityKey);
					}
				}
			}

			// 把主实体的继承和扩展属性放入表单
			if (formAp != null) {
				Object inheritValue = mainEntity.get(ENABLE_INHERIT_PROPERTY);
				formAp.put(
						ENABLE_INHERIT_PROPERTY,
						inheritValue == null ? true : (Boolean) inheritValue);
				Object extendValue = mainEntity.get(ENABLE_EXTEND_PROPERTY);
				formAp.put(
						ENABLE_EXTEND_PROPERTY,
						extendValue == null ? true : (Boolean) extendValue);

			}
		}
		// The base save gets content with formmeta filled in and synchronized, so it must run
		// after the steps above.
		return super.saveDesignMetadata(content, oldContent, isDraft);
	}

	/**
	 * Check form field keys. Override check form field keys but for entity field keys.
	 * 
	 * @param metadata AbstractMetadata
	 */
	@Override
	protected void checkFieldKey(AbstractMetadata metadata) {
		super.checkFieldKey(metadata);

		if (metadata instanceof FormMetadata) {
			FormMetadata formMetadata = (FormMetadata) metadata;
			EntityMetadata entityMetadata = formMetadata.getEntityMetadata();
			Set<String> entryfieldKeys = new HashSet<String>();
			for (EntityItem<?> item : entityMetadata.getItems()) {
				String key = item.getKey();
				boolean isField = item instanceof Field;
				// A blank key is reported with a message naming the item as entity or field and is
				// not added to the set, so two blank keys never count as duplicates.
				if (StringUtils.isBlank(key)) {
					ResManager.loadKDString("%s标识不能为空", "DesignerData_79", "bos-designer-plugin", new Object[0]);
					if (item instanceof Entity) {
						addBuildError(2,
								KEY,
								String.format(
										ResManager.loadKDString("实体[%s]标识不能为空",
												"DesignerData_79", "bos-designer-plugin", new Object[0]),
										item.getName()),
								entityMetadata);
					} else {
						addBuildError(2,
								KEY,
								String.format(
										ResManager.loadKDString("字段[%s]标识不能为空",
												"DesignerData_80", "bos-designer-plugin", new Object[0]),
										item.getName()),
								entityMetadata);
					}

				} else {
					String entryfieldKey = item.getParentId() + key;
					if (entryfieldKeys.contains(entryfieldKey)) {
						addBuildError(
								2,
								"FieldKey",
								String.format(
										ResManager.loadKDString("%s 标识重复。",
												"DesignerData_11", "bos-designer-plugin", new Object[0]), key),
								formMetadata.getEntityMetadata());
					} else {
						// Only the first rule that fails is reported: a key ending in _id in any
						// case, such as order_ID, gets a level 1 error and skips the later checks,
						// while the other rules report at level 2.
						if (StringUtils.endsWithIgnoreCase(key, "_id")) {
							addBuildError(1, "FieldKey",
									String.format(
											ResManager.loadKDString(
													"“%s”不应使用特殊字符“_id”结尾。",
													"DesignerData_40", "bos-designer-plugin", new Object[0]), key),
									formMetadata.getEntityMetadata());
						} else if (isField && startWithNumber(key)) {
							addBuildError(2, "FieldKey",
									String.format(
											ResManager.loadKDString("字段标识：“%s”不能以数字开头。",
													"DesignerData_81", "bos-designer-plugin", new Object[0]),
											key),
									formMetadata.getEntityMetadata());
						} else {
							// Pattern.matches requires the whole key to consist of ASCII letters,
							// digits or underscores, so order-no or a key containing a space
							// fails.
							String regex = "[a-z0-9A-Z_]+";
							if (!Pattern.matches(regex, key)) {
								addBuildError(
										2,
										KEY,
										ResManager.loadKDString(
												"标识必须由字母、数字或下划线组成。",
												"DesignerData_38", "bos-designer-plugin", new Object[0]),
										entityMetadata);
							}
						}
						// Every non-blank key that is not a duplicate is recorded, even one that
						// just failed a format rule, so a later repeat of it is still flagged as a
						// duplicate.
						entryfieldKeys.add(entryfieldKey);
					}
				}
			}
		}
	}

	/**
	 * Requires the loaded content to hold formmeta and entitymeta, each with a non-empty Items
	 * list, and the first form item must be non-null because it is read directly.
	 */
	public Map<String, Object> loadDesignerMetadata(String entityId, String lang) {
		IDevLangMetadataDao dao = IDevLangMetadataDao.create(entityId);
		// 加载实体和表单的设计元数据
		Map<String, Object> content = dao.loadDesignerMetadata2(entityId, lang);
		Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
		Map<String, Object> entityMeta = (Map<String, Object>) content.get(ENTITY_META);
		List<Map<String, Object>> arrayList = (List<Map<String, Object>>) entityMeta
				.get(EntityDesignerData.ITEMS);
		Map<String, Object> mainEntity = arrayList.get(0);
		{
			List<Map<String, Object>> formMetaItems = null;
			Map<String, Object> formAp = null;
			formMetaItems = (List<Map<String, Object>>) formMeta.get(EntityDesignerData.ITEMS);
			formAp = formMetaItems.get(0);
			// 把表单的继承和扩展属性放入主实体
			{
				// A flag missing on the form item defaults to true, the same default the save path
				// uses, so a round trip with no flags set leaves both flags true.
				Object inheritValue = formAp.get(ENABLE_INHERIT_PROPERTY);
				mainEntity.put(ENABLE_INHERIT_PROPERTY, inheritValue == null ? true : (Boolean) inheritValue);
				Object extendValue = formAp.get(ENABLE_EXTEND_PROPERTY);
				mainEntity.put(ENABLE_EXTEND_PROPERTY, extendValue == null ? true : (Boolean) extendValue);
			}
		}
		return content;
	}
}
