/*
 * Offers the fields a form control may reference and returns the chosen field's id to the
 * designer. The client passes a "context" of two lists, entity items first and form controls
 * second. These are deserialized into EntityMetadata and FormMetadata for the given model type.
 * The control's container chain decides which entity items are in scope, and the control's field
 * type narrows them further. The matching items fill the "fields" entry, and returnData sends the
 * focused row's id and a "name(key)" alias back to the parent view before closing.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 字段选择插件对话框插件
 */
public class ProFieldIdPlugin extends AbstractPropertyPlugin {

    private boolean fromNewFormDesigner() {
        Object r = this.getView().getFormShowParameter().getCustomParam("fromProFormDesigner");
        // A missing parameter counts as false, as does any value whose string is not "true" in
        // some letter case.
        return Boolean.parseBoolean(r == null ? "false" : r.toString());
    }

    /**
     * 获取指定的EntityItem
     *
     * @param context    从客户端传入的上下文，第二个字段是当前表单包含的所有控件的元数据，第一个是当前表单对应实体包含的所有字段的元数据
     * @param formItemId 表单的控件
     * @param modelType  模型类型
     */
    public static EntityItem<?> getBindEntityItem(List<List<Map<String, Object>>> context, String formItemId, String modelType) {
        // Both metadata objects are rebuilt from the client maps on each call, and createIndex
        // runs before the id lookups that follow. Returns null when the control is not a FieldAp.
        FormMetadata form = getFormMetadata(context.get(1), modelType);
        EntityMetadata entityMeta = getEntityMetadata(context.get(0), modelType);
        form.createIndex(true);
        entityMeta.createIndex(true);
        ControlAp<?> controlAp = form.getItem(formItemId);
        if (controlAp instanceof FieldAp) {
            String fieldId = ((FieldAp) controlAp).getFieldId();
            return entityMeta.getItemById(fieldId);
        }
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取表单控件和实体的元数据
        List<List<Map<String, Object>>> data = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get("context");
        String itemId = (String) this.getView().getFormShowParameter().getCustomParams().get("itemId");
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
        // Each field becomes one row in list order with its id, key and name. Missing rows are
        // created first; for example, 6 fields and 2 rows add 4.
        List<EntityItem<?>> fields = getFields(data, itemId, modelType);
        if (fields.size() > 0) {
            IDataModel model = this.getModel();
            int count = model.getEntryRowCount("fields");
            if (fields.size() > count) {
                model.batchCreateNewEntryRow("fields", fields.size() - count);
            }
            int i = 0;
            for (EntityItem<?> item : fields) {
                model.setValue("fid", item.getId(), i);
                model.setValue("fkey", item.getKey(), i);
                model.setValue("fname", item.getName().toString(), i);
                i++;
            }
        }
    }

    /**
     * The control maps become the "Items" of a map typed "FormMetadata", read by the template
     * FormTemplateFactory gives for the model type.
     */
    private static FormMetadata getFormMetadata(List<Map<String, Object>> formContext, String modelType) {
        Map<String, Object> formMeta = new HashMap<>();
        formMeta.put("Items", formContext);
        formMeta.put("_Type_", "FormMetadata");
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        FormMetadata formMetadata = (FormMetadata) template.deserializeFromMap(formMeta, null);
        return formMetadata;

    }

    /**
     * Removes "ReportFilterMeta" from the first map of the caller's list before deserializing. The
     * context is changed in place, so later calls see the map without that key; the list must hold
     * at least one map.
     */
    private static EntityMetadata getEntityMetadata(List<Map<String, Object>> formContext, String modelType) {
        Map<String, Object> formMeta = new HashMap<>();
        // 反序列化前移除ReportFilterMeta
        formContext.get(0).remove("ReportFilterMeta");
        formMeta.put("Items", formContext);
        formMeta.put("_Type_", "EntityMetadata");
        MetadataSerializer template = new MetadataSerializer(modelType);
        EntityMetadata formMetadata = (EntityMetadata) template.deserializeFromMap(formMeta, null);
        return formMetadata;
    }

    /**
     * 返回当前容器下可用的字段，例如，在表体中的控件，只能是表体中的字段
     *
     * @param ctlId  控件id
     * @param form   表单
     * @param entity 实体
     */
    private List<EntityItem<?>> getAvailableFields(String ctlId, FormMetadata form, EntityMetadata entity) {
        // Climbs the parent chain until a container decides the scope. A FormAp parent yields the
        // first entity's items. An EntryAp parent yields that entry's items, or an empty list if
        // no entry has that id. Any other parent repeats the search from it: for a control in a
        // panel inside an entry, the panel is checked next and the entry's items are returned. An
        // unknown control, or one without a parent id, yields an empty list.
        ControlAp<?> control = form.getItem(ctlId);
        if (control == null) {
            return Collections.emptyList();
        }
        String pid = control.getParentId();
        if (StringUtils.isBlank(pid)) {
            return Collections.emptyList();
        }

        ControlAp<?> parent = form.getItem(pid);
        if (parent instanceof FormAp) {
            ((Entity) entity.getEntitys().get(0)).getItems();
            return ((Entity) entity.getEntitys().get(0)).getItems();
        } else if (parent instanceof EntryAp) {
            return entity.getEntryById(((EntryAp) parent).getEntryId()) == null ? Collections.emptyList()
                    : entity.getEntryById(((EntryAp) parent).getEntryId()).getItems();
        } else {
            return getAvailableFields(parent.getId(), form, entity);
        }
    }

    /**
     * @param context 从客户端传入的上下文，第二个字段是当前表单包含的所有控件的元数据，第一个是当前表单对应实体包含的所有字段的元数据
     * @param itemId  当前控件ID（或UUID）
     */
    private List<EntityItem<?>> getFields(List<List<Map<String, Object>>> context, String itemId, String modelType) {
        // With fewer than two lists, either the entity part or the control part is absent, so
        // nothing is offered.
        if (context == null || context.size() < 2) { // 无上下文，返回空列表
            return Collections.emptyList();
        } else {
            // The "FieldType" in the control's own map is the preferred filter; the loop stops at
            // the first map whose "Id" equals itemId.
            String fieldType = "";
            for (Map<String, Object> it : context.get(1)) {
                if (itemId.equals(it.get("Id"))) {
                    Object type = it.get("FieldType");
                    fieldType = type == null ? "" : type.toString();
                    break;
                }
            }

            FormMetadata form = getFormMetadata(context.get(1), modelType);
            EntityMetadata entityMeta = getEntityMetadata(context.get(0), modelType);
            form.createIndex(true);
            entityMeta.createIndex(true);
            ControlAp<?> controlAp = form.getItem(itemId);
            // 未指定字段类型时，取控件绑定字段自身的类型
            if (StringUtils.isBlank(fieldType) && controlAp instanceof FieldAp) {
                // With no explicit type, the simple class name of the field bound to the control
                // is used, so only fields of that same class are offered.
                String fieldId = ((FieldAp) controlAp).getFieldId();
                EntityItem<?> entityItem = entityMeta.getItemById(fieldId);
                if (entityItem != null) {
                    fieldType = entityItem.getClass().getSimpleName();
                }
            }
            final String filterType = fieldType;
            // 当前控件所对应的能引用到字段列表
            List<EntityItem<?>> entityItems = getAvailableFields(itemId, form, entityMeta);
            if (entityItems.isEmpty()) {
                return entityItems;
            }
            // 有字段类型时按类型过滤，否则只保留Field
            if (StringUtils.isNotBlank(fieldType)) {
                // Matching uses the exact simple class name, so subclasses of the type are
                // excluded. Without any type, only items that are Field instances are kept.
                return entityItems.stream()
                        .filter(e -> e.getClass().getSimpleName().equals(filterType))
                        .collect(Collectors.toList());
            }
            return entityItems.stream()
                    .filter(e -> e instanceof Field)
                    .collect(Collectors.toList());
        }
    }


    @Override
    protected void returnData() {
        // The parent receives a list holding one map. The alias joins name and key: name "Amount"
        // with key "amount" gives "Amount(amount)". The dialog closes even when no row is
        // selected, returning nothing.
        Map<String, Object> row = this.getCurrentSelector();
        if (row != null) {
            List<Map<String, Object>> paras = new ArrayList<>();
            Map<String, Object> para = new HashMap<>();
            para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
            para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
            para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
            para.put("value", row.get("id"));
            String alias = String.format("%s(%s)", row.get("name"), row.get("key"));
            para.put("alias", alias);
            paras.add(para);
            this.getView().returnDataToParent(paras);
        }
        this.getView().close();
    }

    private Map<String, Object> getCurrentSelector() {
        Map<String, Object> ret = new HashMap<>();
        EntryGrid grid = this.getView().getControl("fields");
        // Uses grid focus rather than the model's current row. Returns null when the entry is
        // empty or no row is focused.
        int row = grid.getEntryState().getFocusRow();
        if (this.getModel().getEntryRowCount("fields") > 0 && row >= 0) {
            ret.put("id", (String) this.getModel().getValue("fid", row));
            ret.put("name", (String) this.getModel().getValue("fname", row));
            ret.put("key", (String) this.getModel().getValue("fkey", row));
            return ret;
        }

        return null;
    }
}
