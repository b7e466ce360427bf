/*
 * Guards a change to a field's base entity type. If other non-entry fields name this field as
 * their OrgFieldId and the new value is not BOS_ORG_ID, it shows an error listing those fields,
 * pushes BOS_ORG_ID back into the designer and returns it instead. Otherwise the value passes
 * through unchanged.
 */
package kd.bos.designer.property.updValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.FormDesigner;

/**
 * 基础资料类型 属性更新检查
 */
public class BaseEntityIdUpdateValue extends AbstractPropertyUpdValue {

	private static final String TYPE = "_Type_";

	private static final String ID = "Id";

	private static final String BOS_ORG_ID = "73f9bf0200001dac";

	@Override
	public Object updatePropsValue(Object value, IFormView formView) {
		// A BOS_ORG_ID value is accepted without inspecting the context.
		if (BOS_ORG_ID.equals(value)) {
			return value;
		}

		List<List<Map<String, Object>>> items = (List<List<Map<String, Object>>>) context;
		List<String> entryFields = new ArrayList<>(10);
		// Form items must be at index 0 and entity items at index 1; when context is missing or
		// short, the value is accepted.
		if (items == null || items.size() < 2) {
			return value;
		}
		List<Map<String, Object>> formMetas = items.get(0);
		for (Map<String, Object> item : formMetas) {
			// 查找所有单据体
			if ("EntryFieldAp".equals(item.get(TYPE))) {
				entryFields.add((String) item.get(ID));
			}
		}
		// 字段是单据体字段,忽略
		if (entryFields.contains(itemId)) {
			return value;
		}
		List<String> relationFields = new ArrayList<>(10);
		List<Map<String, Object>> entityMetas = items.get(1);
		for (Map<String, Object> item : entityMetas) {
			String orgFieldId = item.get("OrgFieldId") == null ? null : item.get("OrgFieldId").toString();
			String fieldId = (String) item.get(ID);
			if (entryFields.contains(fieldId)) {
				// 过滤单据体
				continue;
			}
			// Example: editing field A while field B has OrgFieldId A adds B's Name to the list,
			// or B's Key if Name is null.
			if (itemId.equals(orgFieldId)) {
				// id相等，说明当前基础资料字段被用做使用组织
				relationFields.add(item.get("Name") == null ? ((String) item.get("Key")) : (String) item.get("Name"));
			}
		}
		if (relationFields.size() > 0) {
			// 字段列表
			String fieldNames = relationFields.stream().collect(Collectors.joining("、"));
			formView.showErrorNotification(
					ResManager.loadKDString("%s，正在使用该字段作为使用组织，请先修改这些字段的“使用组织”属性再调整该字段的“基础资料类型”属性。",
							"BaseEntityIdUpdateValue_0", "bos-designer-plugin", new Object[] { fieldNames }));
			// Writes BOS_ORG_ID back through the formdesigner control, so the designer display is
			// reverted as well as the returned value.
			Map<String, Object> para = new HashMap<>();
			para.put("itemId", itemId);
			para.put("metaType", "entitymeta");
			para.put("propertyName", "BaseEntityId");
			para.put("value", BOS_ORG_ID);
			para.put("alias", "");
			FormDesigner designer = (FormDesigner) formView.getControl("formdesigner");
			designer.setProperty(para);
			return BOS_ORG_ID;
		}
		return value;
	}
}
